package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rensavik.mobile.hospital.library.activity.HospitalDetailInformationFragment;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.HospitalReserveAddActivity;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.MunjinActivity;
import rensavik.mobile.hospital.library.activity.RemoteConfigWebActivity;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.control.CheckupCautionDialog;
import stubs.server.StandInServer;

/** Hospital details, reservations, questionnaire, waiting room, step guide, customer center and branch switch, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class HospitalTest {

    private final AppRun run = new AppRun();
    private DBManager db;

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /** Runs the app to MainActivity and signs 홍길동 up as the certification screen does (user row, certified). */
    private Activity startAsMember() {
        run.launchToMain();
        db = AppRun.signUp();
        return run.top();
    }

    /** Clicks the view and returns the screen it opens. */
    private Activity open(View view) {
        view.performClick();
        Activity next = run.follow();
        AppRun.settle(1500);
        return next;
    }

    private static Dialog latestDialog() {
        AppRun.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Calls the page's JavaScript bridge method, as the page's script would. */
    private static void callBridge(WebView page, String name) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Healthwallet");
        Method method = bridge.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /** From MainActivity to the simple-reservation tab of the reservation screen. */
    private Activity openSimpleReservations(Activity main) {
        Activity reserve = open(main.findViewById(R.id.layout_main_btn_hospital_reserve));
        ((HospitalReserveActivity) reserve).getViewPagerHospitalReserve().setCurrentItem(1);
        AppRun.settle(1500);
        return reserve;
    }

    /** The first day at least two days ahead that falls on the given weekday (Calendar.MONDAY ...). */
    private static Calendar nextDay(int weekday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    /** Picks the date in the add screen's date picker, as the user does. */
    private static void pickDate(Activity add, Calendar day) {
        add.findViewById(R.id.layout_btn_reserve_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(200);
    }

    /** Opens the add screen's time picker (the screen keeps one picker and shows it again). */
    private static TimePickerDialog openTimePicker(Activity add, TimePickerDialog shown) {
        add.findViewById(R.id.layout_btn_reserve_time).performClick();
        AppRun.settle(300);
        return shown != null ? shown : (TimePickerDialog) add.getFragmentManager().findFragmentByTag("TimePickerDialog");
    }

    /** Opens the side menu of a FlyOutContainer screen and taps the row with the tag. */
    private Activity sideMenu(Activity screen, String tag) {
        View row = screen.getWindow().getDecorView().findViewWithTag(tag);
        return open(row);
    }

    private static String requested(String pathPart) {
        for (Map<String, Object> call : StandInServer.requests()) {
            if (String.valueOf(call.get("path")).contains(pathPart)) {
                return call.get("path") + "?" + call.get("query");
            }
        }
        return null;
    }

    @Test
    public void hospitalDetailsShowInfoSnsImageCallHomepageAndMap() {
        Activity main = startAsMember();
        Activity info = open(main.findViewById(R.id.layout_main_btn_hospital_info));

        assertEquals("렌사빅병원", ((TextView) info.findViewById(R.id.tv_hospital_name)).getText().toString());
        assertTrue(AppRun.describe(info).contains("평일 08:30~17:30 토요일 08:30~12:30"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_sns_facebook).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_sns_naver).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.iv_sns_twitter).getVisibility());
        assertEquals(720, ((ImageView) info.findViewById(R.id.iv_hospital_image)).getDrawable().getIntrinsicWidth());

        info.findViewById(R.id.layout_btn_hospital_call).performClick();
        assertEquals("tel:0212345678", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.layout_btn_hospital_homepage).performClick();
        assertEquals("https://www.rensavik-hospital.example", shadowOf(info).getNextStartedActivity().getDataString());

        // The map: Play services hands the fragment its GoogleMap through onMapReady; here the run plays
        // Play services' part with a map delegate that keeps the marker and camera it is given.
        List<Object> mapCalls = new ArrayList<>();
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(args)));
        IGoogleMapDelegate mapDelegate = (IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) {
                        mapCalls.add(args[0]);
                    } else if (method.getName().equals("moveCamera")) {
                        mapCalls.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    }
                    return null;
                });
        for (Fragment fragment : ((FragmentActivity) info).getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("tabPosition") == 0) {
                ((HospitalDetailInformationFragment) fragment).onMapReady(new GoogleMap(mapDelegate));
            }
        }
        MarkerOptions marker = (MarkerOptions) mapCalls.get(0);
        assertEquals("렌사빅병원", marker.getTitle());
        assertEquals(new LatLng(37.5665, 126.9780), marker.getPosition());
        Object[] camera = (Object[]) mapCalls.get(1);
        assertEquals(new LatLng(37.5665, 126.9780), camera[0]);
        assertEquals(15f, camera[1]);
    }

    @Test
    public void noticesTabLoadsTheHospitalsNoticePageAndThePageClosesIt() throws Exception {
        Activity main = startAsMember();
        Activity info = open(main.findViewById(R.id.btn_main_notice_more));

        WebView page = info.findViewById(R.id.wv_notice);
        assertEquals("https://ws.hospital-app.example/pages/notices.html?appCode=100", shadowOf(page).getLastLoadedUrl());
        // the page's close button calls the bridge
        callBridge(page, "closeNotice");
        assertTrue(info.isFinishing());
    }

    @Test
    public void checkupReservationsAreListedWithRowActions() {
        // a second coming checkup in the same reply, and the first one today (live status asked)
        StandInServer.checkup("800101").put("CStatus", "10");
        StandInServer.checkup("800101").put("dayOffset", 10);
        StandInServer.checkup("900101").put("dayOffset", 0);
        Activity main = startAsMember();
        Activity reserve = open(main.findViewById(R.id.layout_main_btn_hospital_reserve));

        ListView list = reserve.findViewById(R.id.listView_hospital_reserve_item);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(requested("/hospitals/10001/Get_CheckupStatus"));
        assertTrue(requested("/hospitals/10001/Get_CheckupStatus").contains("HWCheckupId=900101"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("TODAY", ((TextView) row.findViewById(R.id.tv_hospital_reserve_item_due_day)).getText().toString());

        row.findViewById(R.id.layout_hospital_reserve_item_todo).performClick();
        LinearLayout tests = latestDialog().findViewById(R.id.layout_checkup_reserve_test_list);
        assertEquals(3, tests.getChildCount());
        assertEquals("- 기초검사", ((TextView) tests.getChildAt(0)).getText().toString());
        assertEquals("- 위내시경", ((TextView) tests.getChildAt(2)).getText().toString());
        latestDialog().findViewById(R.id.btn_ok).performClick();

        row.findViewById(R.id.layout_hospital_reserve_item_call).performClick();
        assertEquals("tel:0212345678", shadowOf(reserve).getNextStartedActivity().getDataString());

        row.findViewById(R.id.layout_hospital_reserve_item_precautions).performClick();
        AppRun.settle(300);
        assertNotNull(((FragmentActivity) reserve).getSupportFragmentManager().findFragmentByTag("CheckupCautionDialog"));
        ((CheckupCautionDialog) ((FragmentActivity) reserve).getSupportFragmentManager().findFragmentByTag("CheckupCautionDialog")).dismiss();

        Activity munjin = open(row.findViewById(R.id.layout_hospital_reserve_item_munjin));
        assertTrue(munjin instanceof MunjinActivity);
        assertEquals("10001_900101", munjin.getIntent().getStringExtra("HWCheckupId"));
        String url = shadowOf((WebView) munjin.findViewById(R.id.wv_munjin)).getLastLoadedUrl();
        assertTrue(url, url.contains("hospitalNo=10001&qType=1&gender=M&patAge=46"));
    }

    @Test
    public void reservationsOfABranchWithoutCheckupServiceShowTheEmptyLayout() throws Exception {
        // a branch with no checkup service: the stand-in answers its checkup-service call with []
        StandInServer.stop();
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        File noService = File.createTempFile("seed", ".json");
        Files.write(noService.toPath(), seed.replaceFirst("\"checkupService\": \\{[^}]*\\},", "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stand.in.seed", noService.getPath());
        try {
            StandInServer.start();
            Activity reserve = open(startAsMember().findViewById(R.id.layout_main_btn_hospital_reserve));
            assertEquals(View.VISIBLE, reserve.findViewById(R.id.layout_hospital_reserve_none).getVisibility());
            assertEquals(View.GONE, reserve.findViewById(R.id.layout_hospital_reserve_progressBar).getVisibility());
        } finally {
            System.clearProperty("stand.in.seed");
        }
    }

    @Test
    public void questionnaireFromMainLoadsThePageForTheUserAndClosesAfterConfirm() throws Exception {
        Activity main = startAsMember();
        Activity munjin = open(main.findViewById(R.id.btn_checkup_munjin));

        WebView page = munjin.findViewById(R.id.wv_munjin);
        String url = shadowOf(page).getLastLoadedUrl();
        String key = StandInServer.uniqueKey("홍길동", "19800515", "01012345678");
        assertTrue(url, url.startsWith("https://ws.app-service.example/pages/munjin.html?isAndroid=1&uniqueKey=" + key + "&userName=%ED%99%8D%EA%B8%B8%EB%8F%99"));
        assertTrue(url, url.contains("&birthDay=19800515&phoneNumber=01012345678"));

        // closing asks first; cancel keeps the page
        munjin.onBackPressed();
        latestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(munjin.isFinishing());
        // the page's submit calls the bridge
        callBridge(page, "closeMunjin");
        assertTrue(munjin.isFinishing());
    }

    @Test
    public void simpleReservationsAreListedAndAPendingOneIsCancelled() {
        Activity main = startAsMember();
        Map<String, Object> pending = new LinkedHashMap<>(StandInServer.appointments().get(0));
        pending.put("reserveId", "5009");
        pending.put("reserveStatus", "예약신청");
        StandInServer.appointments().add(pending);
        Activity reserve = openSimpleReservations(main);

        ListView list = reserve.findViewById(R.id.listView_hospital_reserve_simple_item);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        View confirmed = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, confirmed.findViewById(R.id.tv_hospital_reserve_simple_item_cancel).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.tv_hospital_reserve_simple_item_cancel).performClick();
        latestDialog().findViewById(R.id.btn_ok).performClick();
        AppRun.settle(1500);

        assertEquals("예약취소", StandInServer.appointments().get(1).get("reserveStatus"));
        assertEquals("예약을 취소했습니다.", ShadowToast.getTextOfLatestToast());
        list = reserve.findViewById(R.id.listView_hospital_reserve_simple_item);
        row = list.getAdapter().getView(1, null, list);
        assertEquals("예약취소", ((TextView) row.findViewById(R.id.tv_hospital_reserve_simple_item_status)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tv_hospital_reserve_simple_item_cancel).getVisibility());
    }

    @Test
    public void reservationRequestOffersTheOpeningHoursOfTheTypeAndIsSent() {
        Activity main = startAsMember();
        Activity reserve = openSimpleReservations(main);
        Activity add = open(reserve.findViewById(R.id.fab_reserve_simple_add));
        assertTrue(add instanceof HospitalReserveAddActivity);
        assertEquals("홍길동", ((TextView) add.findViewById(R.id.tv_reserve_user_name)).getText().toString());

        Calendar monday = nextDay(Calendar.MONDAY);
        pickDate(add, monday);
        // 외래진료 on a weekday: 09:00~17:30 (InfoHospitalDetail.BusinessHourDay)
        TimePickerDialog picker = openTimePicker(add, null);
        assertTrue(picker.isOutOfRange(new Timepoint(8, 30)));
        assertFalse(picker.isOutOfRange(new Timepoint(9, 0)));
        assertFalse(picker.isOutOfRange(new Timepoint(17, 30)));
        assertTrue(picker.isOutOfRange(new Timepoint(18, 0)));
        picker.getOnTimeSetListener().onTimeSet(picker, 16, 30, 0);
        picker.dismiss();
        // 종합검진: 07:30~11:00
        add.findViewById(R.id.btn_hospital_reserve_type_03).performClick();
        picker = openTimePicker(add, picker);
        assertFalse(picker.isOutOfRange(new Timepoint(7, 30)));
        assertTrue(picker.isOutOfRange(new Timepoint(11, 30)));
        picker.getOnTimeSetListener().onTimeSet(picker, 10, 30, 0);
        picker.dismiss();

        add.findViewById(R.id.btn_reserve_add).performClick();
        latestDialog().findViewById(R.id.btn_ok).performClick();
        AppRun.settle(1500);

        assertTrue(add.isFinishing());
        Map<String, Object> sent = StandInServer.appointments().get(StandInServer.appointments().size() - 1);
        assertEquals("종합검진", sent.get("reserveClassName"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(monday.getTime()), sent.get("reserveDate"));
        assertEquals("10:30", sent.get("reserveTime"));
        assertEquals(StandInServer.uniqueKey("홍길동", "19800515", "01012345678"), sent.get("uniqueKey"));
        run.follow();
        AppRun.settle(1500);
        ListView list = reserve.findViewById(R.id.listView_hospital_reserve_simple_item);
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_hospital_reserve_simple_item_type)).getText().toString().contains("종합검진"));
    }

    @Test
    public void reservationRequestIsRefusedWithoutPhoneOrOnSundayAndUsesWeekendHoursOnSaturday() {
        Activity main = startAsMember();
        Activity add = open(openSimpleReservations(main).findViewById(R.id.fab_reserve_simple_add));
        int before = StandInServer.appointments().size();

        pickDate(add, nextDay(Calendar.SATURDAY));
        TimePickerDialog picker = openTimePicker(add, null);
        assertFalse(picker.isOutOfRange(new Timepoint(12, 30)));
        assertTrue(picker.isOutOfRange(new Timepoint(13, 0)));
        picker.dismiss();

        ((TextView) add.findViewById(R.id.ed_reserve_user_phone_number)).setText("");
        add.findViewById(R.id.btn_reserve_add).performClick();
        assertEquals("연락받을 휴대전화 번호를 입력해 주세요.", ((TextView) add.findViewById(R.id.ed_reserve_user_phone_number)).getHint().toString());

        ((TextView) add.findViewById(R.id.ed_reserve_user_phone_number)).setText("01012345678");
        pickDate(add, nextDay(Calendar.SUNDAY));
        add.findViewById(R.id.btn_reserve_add).performClick();
        assertTrue(texts(latestDialog()).contains("검진 예약 안내"));
        latestDialog().findViewById(R.id.btn_ok).performClick();
        AppRun.settle(500);
        assertEquals(before, StandInServer.appointments().size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void waitingRoomShowsTheRoomsOfTheOpenQueueWithWaitingListAndNotices() {
        Activity main = startAsMember();
        // stored as the Q02 push stores it: a reception today at 09:05, not yet called, shows its time in the helper dialog
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        db.insertReceptionQ("Q100", "10001", "렌사빅병원", today, "09:05:00", "2", 0);
        ((MainActivity) main).RefreshAll();
        AppRun.settle(300);
        main.findViewById(R.id.layout_main_btn_helper).performClick();
        assertEquals(today.replace('-', '.') + " 오전9:05",
                ((TextView) latestDialog().findViewById(R.id.tv_helper_waiting_manager_date_time)).getText().toString());
        latestDialog().dismiss();
        db.insertReceptionQRoom("R1", "Q100", "내과 1진료실", "1", "진료 지연 10분", "호출예정", "곧 호출됩니다.");
        db.insertReceptionQRoom("R2", "Q100", "채혈실", "0", "", "완료", "채혈을 마쳤습니다.");
        db.insertReceptionQNoti("N1", "Q100", "R1", "진료 전 문진표를 작성해 주세요.");
        db.insertReceptionQNoti("N2", "Q100", "R1", "보호자는 1명만 동반해 주세요.");
        db.insertReceptionQWait("W1", "Q100", "R1", "김*수", "진료중", "#1FA89B", "1", "1");
        db.insertReceptionQWait("W2", "Q100", "R1", "홍*동", "대기", "#888888", "2", "1");
        db.insertReceptionQWait("W3", "Q100", "R1", "이*영", "대기", "#888888", "3", "1");
        Activity waiting = sideMenu(main, "waiting_manager");

        ListView list = waiting.findViewById(R.id.lv_waiting_manager);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        View room = list.getAdapter().getView(0, null, list);
        assertEquals("내과 1진료실", ((TextView) room.findViewById(R.id.tv_waiting_manager_room_name_collapsed)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_waiting_manager_notice_new_collapsed).getVisibility());
        // the newest notice first
        assertEquals("보호자는 1명만 동반해 주세요.", ((TextView) room.findViewById(R.id.tv_waiting_manager_information_expanded)).getText().toString());
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.layout_btn_waiting_manager_expand_collapsed).isEnabled());

        room.findViewById(R.id.btn_waiting_manager_status_expanded).performClick();
        String status = texts(latestDialog());
        assertTrue(status, status.contains("김*수") && status.contains("홍*동") && status.contains("이*영"));
        latestDialog().dismiss();
        room.findViewById(R.id.btn_waiting_manager_information_more).performClick();
        String notices = texts(latestDialog());
        assertTrue(notices, notices.contains("진료 전 문진표를 작성해 주세요."));
    }

    @Test
    public void checkupStepGuideShowsSixPages() {
        Activity main = startAsMember();
        Activity guide = sideMenu(main, "checkup_step_guide");

        ViewPager pager = guide.findViewById(R.id.view_pager_checkup_step);
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        AppRun.settle(300);
        guide.findViewById(R.id.btn_back).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void customerCenterOpensTheTermsAndMailsAnInquiry() throws Exception {
        Activity main = startAsMember();
        Activity center = sideMenu(main, "customer_center");

        Activity terms = open(center.findViewById(R.id.layout_customer_center_personal_agreement));
        assertEquals("개인정보 처리방침", ((TextView) terms.findViewById(R.id.tv_terms_title)).getText().toString());
        terms.onBackPressed();
        run.follow();

        Activity inquiry = open(center.findViewById(R.id.layout_customer_center_service_qna));
        assertEquals("010-1234-5678", ((TextView) inquiry.findViewById(R.id.ed_phonenumber)).getText().toString());
        ((TextView) inquiry.findViewById(R.id.ed_email)).setText("hong@mail.example");
        ((TextView) inquiry.findViewById(R.id.ed_content)).setText("검진 결과는 언제 볼 수 있나요?");
        inquiry.findViewById(R.id.btn_complete).performClick();

        assertEquals(1, StandInServer.mails().size());
        StandInServer.Mail mail = StandInServer.mails().get(0);
        assertEquals("inquiry-sender@mailhost.example", mail.user);
        assertEquals(List.of("support@mailhost.example"), mail.to);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.data.getBytes(StandardCharsets.UTF_8)));
        assertEquals("[헬스월렛 문의] 01012345678 님의 문의", message.getSubject());
        String body = message.getContent().toString();
        assertTrue(body, body.startsWith("검진 결과는 언제 볼 수 있나요?") && body.contains("회신 받을 이메일: hong@mail.example"));
        latestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(inquiry.isFinishing());
    }

    @Test
    public void inquiryWithABadAddressOrNoContentIsNotSent() {
        Activity main = startAsMember();
        Activity inquiry = open(sideMenu(main, "customer_center").findViewById(R.id.layout_customer_center_service_qna));

        ((TextView) inquiry.findViewById(R.id.ed_email)).setText("hong@");
        ((TextView) inquiry.findViewById(R.id.ed_content)).setText("문의");
        inquiry.findViewById(R.id.btn_complete).performClick();
        assertTrue(texts(latestDialog()).contains("이메일"));
        latestDialog().findViewById(R.id.btn_ok).performClick();

        ((TextView) inquiry.findViewById(R.id.ed_email)).setText("hong@mail.example");
        ((TextView) inquiry.findViewById(R.id.ed_content)).setText("  ");
        inquiry.findViewById(R.id.btn_complete).performClick();
        assertNotNull(latestDialog().findViewById(R.id.dialog_no_contents_alert));
        latestDialog().findViewById(R.id.btn_ok).performClick();

        assertEquals(0, StandInServer.mails().size());
        assertFalse(inquiry.isFinishing());
    }

    @Test
    public void remoteConfigPageLoadsTheConfiguredAddressAndAsksBeforeClosing() throws Exception {
        // Started as MainActivity's remote-config popup starts it (type 2/4); the remote-config defaults hold no popup entry.
        Activity web = run.start(new Intent(RuntimeEnvironment.getApplication(), RemoteConfigWebActivity.class)
                .putExtra("webURL", "https://ws.hospital-app.example/pages/notices.html?appCode=100").putExtra("title", "설문 조사")
                .putExtra("dialogMessage", "설문을 마치시겠습니까?").putExtra("btn01Text", "계속하기").putExtra("btn02Text", "마치기"));

        WebView page = web.findViewById(R.id.wv_remote_config);
        assertEquals("https://ws.hospital-app.example/pages/notices.html?appCode=100", shadowOf(page).getLastLoadedUrl());
        assertEquals("설문 조사", ((TextView) web.findViewById(R.id.tv_main_title)).getText().toString());
        web.onBackPressed();
        Dialog ask = latestDialog();
        assertTrue(texts(ask).contains("설문을 마치시겠습니까?"));
        assertEquals("계속하기", ((TextView) ask.findViewById(R.id.btn_cancel)).getText().toString());
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(web.isFinishing());
        callBridge(page, "closeSurvey");
        assertTrue(web.isFinishing());
    }

    @Test
    public void branchSwitchCarriesTheUserAndSettingsToTheOtherBranch() throws Exception {
        // On a phone Firebase sets up its default app from the app's Google services values (the switch registers the
        // push token); the run supplies it here with made-up values.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:100000000000:android:0000000000000000").setProjectId("stand-in")
                .setApiKey("AIzaSyStandInStandInStandInStandIn00000").setGcmSenderId("100000000000").build());
        // a holding with two branches: the seed with a second branch (own DB) beside the first
        StandInServer.stop();
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        int from = seed.indexOf("\"branches\": [") + 13;
        int to = seed.indexOf("\n  ],\n  \"testCategories\"");
        String branch101 = seed.substring(from, to).replace("\"appCode\": 100,", "\"appCode\": 101,")
                .replace("\"branchName\": \"렌사빅병원\"", "\"branchName\": \"렌사빅병원 분원\"").replace("healthwalletDB.db", "healthwalletDB101.db");
        File twoBranches = File.createTempFile("seed", ".json");
        Files.write(twoBranches.toPath(), (seed.substring(0, to) + "," + branch101 + seed.substring(to)).getBytes(StandardCharsets.UTF_8));
        System.setProperty("stand.in.seed", twoBranches.getPath());
        try {
            StandInServer.start();
            run.launch(screen -> { });
            // the first run asks for the branch: the user picks the first one
            Activity branches = run.top();
            assertFalse("nothing picked yet", branches.findViewById(R.id.btn_hospital_branch_select).isEnabled());
            GridView grid = branches.findViewById(R.id.gv_hospital_branch_list);
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_hospital_branch_list_image).performClick();
            branches.findViewById(R.id.btn_hospital_branch_select).performClick();
            run.followToMain(screen -> { });
            Activity main = run.top();
            assertTrue(AppRun.describe(main), main instanceof MainActivity);
            DBCommonManager common = DBCommonManager.open(RuntimeEnvironment.getApplication(), "HWCommon.db");
            AppRun.signUp().SetSettingsValue("UseAutoBackup", true);

            branches = sideMenu(main, "branch_change");
            grid = branches.findViewById(R.id.gv_hospital_branch_list);
            grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_hospital_branch_list_image).performClick();
            branches.findViewById(R.id.btn_hospital_branch_select).performClick();
            // the app restarts from the splash on the other branch
            run.followToMain(screen -> { });
            assertTrue(AppRun.describe(run.top()), run.top() instanceof MainActivity);
            assertEquals(101, common.getActiveHospitalAppCode());
            DBManager second = DBManager.open(RuntimeEnvironment.getApplication(), common.getActiveHospitalDBName());
            assertTrue(AppRun.describe(run.top()), AppRun.describe(run.top()).contains("홍길동"));
            assertEquals(StandInServer.uniqueKey("홍길동", "19800515", "01012345678"), JobManager.getInstance().GetUniqueKey(second));
            assertEquals("false", second.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")));
            Cursor settings = second.GetSettingsValue();
            settings.moveToFirst();
            assertEquals(1, settings.getInt(settings.getColumnIndex("UseAutoBackup")));
            settings.close();
        } finally {
            System.clearProperty("stand.in.seed");
        }
    }
}
