/*
 * Runs the app's home screen for the active hospital. It loads up to five banner images over HTTP
 * before building its views, attaches the menu buttons to the screens and dialogs they open, and
 * rotates the banner pager on a timer. On each resume it rereads notices, messages, user info and
 * helper state from the local database, then requests the checkup hospital list; that reply starts
 * a reservation request and rechecks the helper state. WCFCallback2, WCFCallback3 and WCFCallback4
 * turn web replies into database writes and icon updates, and they share the reception fields that
 * the helper dialogs read. A Firebase Remote Config fetch decides which promotional dialogs and
 * side menu entries appear.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.GetLegacyAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.ReserveItemListItemData;

/**
 * Extends FragmentActivity so that getSupportFragmentManager can back the banner pager's
 * FragmentStatePagerAdapter, which is declared as an inner class near the end.
 */
public class MainActivity extends FragmentActivity {
    //region Member Variable
    private static final String TAG = "MainActivity";
    /**
     * Width of the default display in pixels, read once in onCreate. Because it is public and
     * static, any class can read it without holding a reference to this activity.
     */
    public static int displaySizeX; // 화면 가로 크기
    /**
     * Set to the newest instance at the start of onCreate. Dialogs, intents and JobManager calls
     * in this class use it as their context, so it must be assigned before any of them run.
     */
    public static MainActivity mMainActivity; // Main Activity Reference
    /**
     * Inflated root of activity_main. Both the menu button and the side menu's close button call
     * ShowSiteMenu on it, and JobManager.selectSideMenu receives it when a side menu item is
     * picked.
     */
    private	FlyOutContainer root;

    // DB Manager
    private DBManager dbManager;
    /**
     * Opened during field initialisation, before onCreate runs, using the application context.
     * onCreate reads the active hospital's database name and app code from it, so it has to exist
     * before dbManager can be opened.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * Shared JobManager instance. This screen hands it fonts, side menu setup, web service
     * addresses, unique keys and reservation storage.
     */
    private final JobManager jobManager = JobManager.getInstance();
    private ApplicationContextProvider globalApplication;
    private Integer clickCopyRightCount = 0; // 온라인 데모 로그인
    private AccountSelectDialog mAccountSelectDialog;

    private ImageView m_ivHospitalLogo; // 병원로고
    private RelativeLayout m_layoutBtnMenu; // 더보기 버튼 레이아웃
    private RelativeLayout m_layoutBtnMessage; // 메신져 버튼 레이아웃
    private ImageView m_ivMessage; // 메신져 아이콘
    private RelativeLayout m_layoutBtnHelper; // 스마트 어시스턴트 레이아웃
    private ImageView m_ivHelper; // 스마트 어시스턴트 아이콘
    private TextView m_tvMyInfoName; // 나의 정보 - 사용자 이름
    private TextView m_tvNoticeTitle; // 나의 정보 - 공지사항 타이틀
    private TextView m_tvNoticeNew; // 나의 정보 - 공지사항 new Layout
    private TextView m_tvHospitalTelNumber; // 나의 정보 - 병원 전화번호
    private Button m_btnCertification; // 나의 정보(로그인 전) - 간편 회원가입
    private Button m_btnNoticeMore; // 공지사항 더보기 버튼
    private RelativeLayout m_layoutMyInfo; // 나의 정보 레이아웃
    private RelativeLayout m_layoutMyInfoNone; // 나의 정보 레이아웃 (로그인 전)
    private LinearLayout m_layoutNoticeTitle; // 공지사항 타이틀
    private RelativeLayout m_layoutOutClinicSurface; // 외래 결과/건강수첩 Layout
    private RelativeLayout m_layoutCheckupSurface; // 검진 결과/문진 Layout
    private SwipeLayout m_layoutSwipeOutClinic; // 외래 결과/건강수첩 상위 메뉴 스와이프 Layout
    private SwipeLayout m_layoutSwipeCheckup; // 검진 결과/문진 상위 메뉴 스와이프 Layout
    private Button m_btnOutClinicResult; // 외래결과 좌측 메뉴 버튼
    private Button m_btnOutClinicHealthNote; // 개인건강수첩 좌측 메뉴 버튼
    private Button m_btnCheckupResult; // 검진결과 좌측 메뉴 버튼
    private Button m_btnCheckupMunjin; // 문진 좌측 메뉴 버튼
    private LinearLayout m_layoutMenuTotal; // 전체 메뉴 Layout
    private LinearLayout m_layoutMenuClinic; // 외래 메뉴 Layout
    private LinearLayout m_layoutMenuCheckup; // 검진 메뉴 Layout
    private LinearLayout m_layoutBtnMyResult; // 외래결과 메뉴
    private LinearLayout m_layoutBtnMyResult_195; // 외래결과 메뉴
    private LinearLayout m_layoutBtnHealthNote; // 개인건강수첩 메뉴
    private LinearLayout m_layoutBtnMunjin; // 문진 메뉴
    private LinearLayout m_layoutBtnCheckupResult; // 검진결과 메뉴
    private LinearLayout m_layoutBtnHospitalInfo; // 병원정보 메뉴
    private LinearLayout m_layoutBtnReserve; // 진료예약 메뉴
    private LinearLayout m_layoutBtnVisitHistory; // 내진료이력 메뉴
    private LinearLayout m_layoutOutClinicLeftArrow; // 외래결과 좌측 화살표 Layout
    private LinearLayout m_layoutCheckupLeftArrow; // 검진결과 좌측 화살표 Layout
    private RelativeLayout m_layoutBtnHospitalCall; // 대표번호 레이아웃
    private ImageView m_ivCopyRight; // 카피라이트

    private ViewPager m_viewPagerHospitalImage; // 병원이미지 ViewPager
    private TabLayout m_tabLayoutHospitalImage; // 병원이미지 Indicator Tab Layout

    /**
     * Filled by the banner thread in onCreate, which first swaps in a new empty list. The pager's
     * page count and the auto-scroll wrap point both come from its size.
     */
    public static ArrayList<Bitmap> mHospitalImageList = new ArrayList<>(); // 병원이미지 List
    /**
     * Index the auto-scroll timer last moved the pager to. It is recomputed from the pager's
     * current item on every tick, so a manual swipe is picked up on the next tick.
     */
    private int currentPage = 0; // 병원이미지 현재 페이지
    private Timer m_timerHospitalImage; // 병원이미지 자동 스크롤 타이머

    /**
     * The first %s takes the unique key from JobManager and the second takes the server checkup
     * number. The result is appended to JobManager's web service address in getHelperStatus.
     */
    private final String SERVICE_NAME_GET_CHECKUP_STATUS = "Get_CheckupStatus?uniqueKey=%s&HWCheckupId=%s"; // WebService Get_CheckupStatus 함수 사용
    /**
     * Relative path whose %s takes the active hospital's app code. onResume and getHelperStatus
     * append it to the fixed service base URL.
     */
    private final String SERVICE_NAME_GET_CHECKUP_HOSPITAL_LIST = "api/hospitals/%s/checkup"; // 검진서비스 병원번호 조회 함수
    /**
     * Takes the unique key and is appended to the address chosen in WCFCallback3. If that address
     * stays empty, the request string is only this relative text.
     */
    private final String SERVICE_NAME_GET_RESERVE_INFORMATION = "Get_ReserveInformation?uniqueKey=%s"; // WebService Get_ReserveInformation 함수 사용

    /**
     * Back presses counted since the last move to the home screen; see onBackPressed.
     */
    private int backButtonCount = 0;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Written by getHelperStatus and read by showMainHelperDialog. Together with
     * isWaitingMangerCheckIn it decides what the helper button opens: with both true it opens the
     * waiting manager screen directly.
     */
    private boolean isWaitingMangerReserved = false; // 대기도우미 예약여부
    private boolean isWaitingMangerCheckIn = false; // 대기도우미 체크인 여부
    /**
     * Per-instance guard so the helper guide opens at most once while this activity object lives.
     * A new instance starts with false again.
     */
    private boolean isHelperFirstDialogView = false; // 헬퍼 첫실행 다이얼로그 한번만 노출
    /**
     * Checkup reception status code as text. The shown code treats "10" and "20" as reserved, "30"
     * as checked in and "40" as finished. getHelperStatus sets it from the database, and
     * WCFCallback2 sets it from the server reply.
     */
    private String strReceptionStatus = ""; // 내검진 예약 접수상태
    /**
     * strReserveDay and strReserveDate come from ReserveItemListItemData and fill the
     * reserved-checkup dialog. The two Q fields below fill the waiting manager dialog's date text.
     */
    private String strReserveDay = ""; // 진료예약 접수시간
    private String strReserveDate = ""; // 진료예약 접수시간
    private String strReserveQDate = ""; // 대기도우미 접수시간
    private String strReserveQTime = ""; // 대기도우미 접수시간
    /**
     * Checkup number passed to MunjinActivity. It is an empty string when the chosen user has no
     * reception row.
     */
    private String HWCheckupId = ""; // 문진 검진번호

    /**
     * Request code for the certification screen. Its value 1 is also the literal request code that
     * clickBtnMyResult uses, so both results reach the same case in onActivityResult.
     */
    private final int RESULT_USER_CERTIFICATION = 1; // 요청 - 사용자 인증
    //endregion

    //region On Create Event
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hospital database name comes from the common database. This line must run before any
        // dbManager use below, including the phone number text and getHelperStatus.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        // The cast succeeds only when the application object is an ApplicationContextProvider;
        // otherwise it throws ClassCastException. onResume and onPause report to this object.
        globalApplication = (ApplicationContextProvider) getApplication();

        // MainActivity 할당
        mMainActivity = this;

        // information about the display
        Point dispSize = new Point();
        Display disp = getWindowManager().getDefaultDisplay();

        // Get the size of the display
        disp.getSize(dispSize);
        // getSize fills the point with the display size in pixels; only the width is kept.
        displaySizeX = dispSize.x;

        // View Layout 설정
        root = (FlyOutContainer) this.getLayoutInflater()
                .inflate(R.layout.activity_main, null);
        // Inflated with a null parent and then set as the content view. Every findViewById call
        // below depends on this having run first.
        setContentView(root);

        // Get Main Activity ViewGroup
        ViewGroup vgMainLayout = findViewById(R.id.activity_main);

        // 폰트 설정
        jobManager.SetFont(vgMainLayout);

        // The banner fetch runs on a worker thread because Android rejects network calls on the
        // main thread. onCreate still waits for it with the join below.
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                // Replaces the static list with a new one, so the banners of the current run are
                // the only ones the pager sees.
                mHospitalImageList = new ArrayList<>();

                // Requests banners 1 to 5 in order, so when all succeed list index k holds banner
                // k+1. A response other than 200 skips that banner and the loop continues. Any
                // exception stops the loop and keeps only the banners already added.
                for (int i = 1; i <= 5; i++) {
                    try {
                        StringBuilder json = new StringBuilder();
                        // The path carries the active hospital's app code and the banner index;
                        // for example, index 3 ends in /banners/3.
                        URL serviceUrl = new URL("https://ws.appserver.example/hhadmin/api/hospitals/" + dbCommonManager.getActiveHospitalAppCode() +
                                "/banners/" + i);

                        con = (HttpURLConnection) serviceUrl.openConnection();

                        if (con != null) {
                            // A timeout throws and lands in the catch, which breaks the loop. A
                            // stalled server therefore costs one timed-out request, not five.
                            con.setConnectTimeout(5000);  /*연결 최대시간 설정*/
                            con.setReadTimeout(5000);
                            con.setRequestProperty("Accept", "application/json");  /** 어떤 형식으로 활용할 건지 */
                            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                            String id = "Supervisor";
                            String password = "YOUR_PASSWORD";

                            // The id and password are joined as id:password and Base64-encoded for
                            // an HTTP Basic Authorization header. NO_WRAP keeps the encoded text
                            // on one line, because a header value cannot contain line breaks.
                            String strAuth = String.format("%s:%s", id, password);
                            byte[] arrayData = strAuth.getBytes("UTF-8");

                            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(arrayData, Base64.NO_WRAP));
                            con.setUseCaches(false); //요청 검증시 서버에서 필요한 데이터를 불러오기 위함이다. true - 재활성화 false면 항상 서버에 요청을 시도.
                            con.setRequestMethod("GET");

                            // Only HTTP 200 reads and parses the body. Other status codes skip
                            // parsing but still reach the disconnect below.
                            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {   /** 연결 되었을시 */
                                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                                try {
                                    while (true) {
                                        String line = reader.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        // Lines are joined again with newlines because readLine
                                        // strips them. The added whitespace does not change how
                                        // the JSON parses.
                                        json.append(line).append("\n");
                                    }
                                    //응답받은 JSON 문자열을 JSONObject로 변환
                                    JSONObject jsonObject = new JSONObject(json.toString());
                                    // The reply must be a JSON object with an imageBase64String
                                    // field. A missing field throws JSONException, and the outer
                                    // catch ends the loop.
                                    String imageBase64String = jsonObject.getString("imageBase64String");

                                    // Flag 0 is Base64.DEFAULT, which accepts encoded text that
                                    // contains line breaks.
                                    byte[] bytes = Base64.decode(imageBase64String, 0);
                                    Bitmap bmpMain = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                    mHospitalImageList.add(bmpMain);
                                } finally {
                                    // Closing in finally releases the stream even when JSON
                                    // parsing or decoding throws.
                                    reader.close();
                                }

                            }
                            con.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception skipped the disconnect inside the try, so the connection
                        // is released here before the loop breaks.
                        if (con != null) {
                            con.disconnect();
                        }
                        break;
                    }
                }
            }
        };

        thread.start(); //쓰레드 시작
        try {
            // Blocks onCreate until the banner thread ends, so mHospitalImageList is complete
            // before setControlsEvent builds the pager adapter, whose page count is the list size.
            // Without the join the pager could start with fewer pages than there are banners. The
            // connect and read timeouts end the loop on a server that stalls, which bounds the wait.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // initMainControls must come first, since setControlsEvent and setAppClassification use
        // the view fields it assigns. setControlsEvent also installs the pager adapter that the
        // timer below calls getAdapter on.
        initMainControls();
        setControlsEvent();
        setAppClassification();

        // Firebase 원격구성
        initializeRemoteConfig();

        // Applies the hospital's classification layout to this screen after the menu views and
        // their listeners exist.
        jobManager.setAppClassificationLayout(mMainActivity, dbManager);

        // 병원 전화번호
        m_tvHospitalTelNumber.setText(dbManager.getHospitalTelNumber());

        // 메인 이미지 자동 스크롤
        final Timer timer = new Timer();
        // Kept in a field so that onDestroy can cancel it; a Timer keeps its thread running until
        // it is cancelled.
        m_timerHospitalImage = timer;
        //스케줄러를 등록한다.
        //5초후에 5초마다 반복된다.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the pager is changed inside a
                // runnable posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is refreshed first so that the pager's page count matches
                        // the current list size before the index moves.
                        m_viewPagerHospitalImage.getAdapter().notifyDataSetChanged();

                        // Wraps at the last banner: with three banners the pages go 0, 1, 2 and
                        // then back to 0. Any other position advances by one with a smooth scroll.
                        if (m_viewPagerHospitalImage.getCurrentItem() == mHospitalImageList.size() - 1) {
                            currentPage = 0;
                            m_viewPagerHospitalImage.setCurrentItem(currentPage, true);
                        }
                        else {
                            currentPage = m_viewPagerHospitalImage.getCurrentItem() + 1;
                            m_viewPagerHospitalImage.setCurrentItem(currentPage, true);
                        }

                    };
                });
            }
        }, 5000, 5000);

        // The default "true" means a fresh install sees the marketing consent dialog. firstExecute
        // writes "false" immediately.
        if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstExecute", "true")).equals("true")) {
            Handler handler = new Handler();
            // Posted with a 500 ms delay, so firstExecute runs only after onCreate has returned.
            handler.postDelayed(this::firstExecute, 500);
        }

        // 알림 권한 요청 (Android 13부터 별도 권한 처리 필요)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request. onRequestPermissionsResult has no branch for this request code.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, Constants.DIALOG_PERMISSION_REQUEST_FCM);
            }
        }
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the resume to the application object; onPause makes the matching
        // onActivityPaused call.
        globalApplication.onActivityResumed();

        // 새글알림 데이터 가져오기
        getNewNoticeTitle();
        // These reads run on every resume, so changes made in screens opened from here show up on
        // return. getHelperStatus can also open dialogs and start web requests.
        getMessageState();
        setUserInfoLayout();
        setNoticeReadState();
        getHelperStatus();

        // 측면 메뉴 원격구성 설정
        jobManager.setSideMenuVersion(mMainActivity);

        jobManager.setUserInformation(mMainActivity, dbManager);
        jobManager.setHospitalTelNumber(mMainActivity, dbManager);
        jobManager.setMessengerIconState(mMainActivity, dbManager);
        jobManager.setHospitalBranchName(mMainActivity, dbCommonManager);

        // 검진 병원 리스트 가져오기
        new WCFAsyncTask(new WCFCallback3(dbManager.getHospitalNo()))
                .execute("https://ws.appserver.example/service/" + String.format(Locale.getDefault(), SERVICE_NAME_GET_CHECKUP_HOSPITAL_LIST, dbCommonManager.getActiveHospitalAppCode()),
                        "Supervisor",
                        "YOUR_PASSWORD");
    }

    @Override
    protected void onPause() {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        // Cancels the banner timer before teardown, so no further ticks post page changes to this
        // activity.
        if (m_timerHospitalImage != null) {
            m_timerHospitalImage.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and counts. A later press sends the home intent,
        // which brings up the launcher without finishing this activity. Only that second press
        // resets the count, so after one toast the next back press always goes home, no matter how
        // much later it comes.
        if (backButtonCount >= 1) {
            backButtonCount = 0;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.toast_finish_program_one_more_time), Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the call permission request code is handled here. Results for other codes, such as
        // the notification request from onCreate, change nothing.
        if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_CALL) {
            // An empty grantResults array means the request was interrupted, and it gets the same
            // toast as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials whatever number is currently shown in the hospital phone text view.
                jobManager.CallTo(mMainActivity, m_tvHospitalTelNumber.getText().toString());
            } else {
                Toast toast = Toast.makeText(mMainActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_call_title)), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    // 새로고침
    public void RefreshAll() {
        // The thread only posts a runnable back to the UI thread, so every refresh step, database
        // reads included, still runs on the UI thread. The steps repeat onResume, apart from the
        // hospital list request.
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // 새글알림 데이터 가져오기
                    getNewNoticeTitle();
                    getMessageState();
                    setUserInfoLayout();
                    setNoticeReadState();
                    getHelperStatus();

                    // 측면 메뉴 원격구성 설정
                    jobManager.setSideMenuVersion(mMainActivity);

                    jobManager.setUserInformation(mMainActivity, dbManager);
                    jobManager.setHospitalTelNumber(mMainActivity, dbManager);
                    jobManager.setMessengerIconState(mMainActivity, dbManager);
                    jobManager.setHospitalBranchName(mMainActivity, dbCommonManager);
                });
            }
        };
        thread.start();
    }

    private void firstExecute() {
        // Marks the first run as done before the dialog appears, so the dialog is not offered
        // again even if the user leaves without answering.
        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstExecute", "false"));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.format_date_year_month_day_test_result_selected), Locale.getDefault());
        // Formatted once when the dialog opens. Both answers store this same date in their caption
        // and show it in the guide dialog.
        String date = simpleDateFormat.format(new Date());

        Dialog dialog = new Dialog(mMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_marketing_information);
        dialog.setCanceledOnTouchOutside(false);
        ViewGroup v = dialog.findViewById(R.id.dialog_marketing_information);
        jobManager.SetFont(v);

        TextView txtContent = dialog.findViewById(R.id.tv_marketing_information_content);
        txtContent.setText(String.format(getString(R.string.dialog_marketing_information_content), dbManager.getHospitalName()));

        Button btnNo = dialog.findViewById(R.id.btn_no);
        // Refusal stores "false" and a dated refusal caption, then unsubscribes from the
        // hospital's advertising topic, whose name is the app code followed by "_AD".
        btnNo.setOnClickListener(v15 -> {
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "false"));
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", String.format(getString(R.string.caption_marketing_receive_refusing_with_date), date)));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(dbCommonManager.getActiveHospitalAppCode() + "_AD");

            dialog.dismiss();

            // The follow-up guide shows the hospital name, the refusal caption and the date. It
            // uses the same layout as the consent branch, with the refusal captions.
            Dialog dialog1 = new Dialog(mMainActivity);
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setContentView(R.layout.dialog_marketing_information_guide);
            dialog1.setCanceledOnTouchOutside(false);
            ViewGroup v1 = dialog1.findViewById(R.id.dialog_marketing_information_guide);
            jobManager.SetFont(v1);

            TextView txtContent1 = dialog1.findViewById(R.id.tv_marketing_information_guide_content);
            txtContent1.setText(String.format(getString(R.string.dialog_marketing_information_guide_content), dbManager.getHospitalName(), getString(R.string.caption_marketing_receive_refusing), date, getString(R.string.caption_marketing_receive_refusing)));

            Button btnOk = dialog1.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v16 -> dialog1.dismiss());

            dialog1.show();
        });

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        // Consent mirrors the refusal branch: it stores "true" with the consent captions and
        // subscribes to the same topic.
        btnYes.setOnClickListener(v14 -> {
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "true"));
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", String.format(getString(R.string.caption_marketing_receive_consent_with_date), date)));
            FirebaseMessaging.getInstance().subscribeToTopic(dbCommonManager.getActiveHospitalAppCode() + "_AD");

            dialog.dismiss();

            Dialog dialog1 = new Dialog(mMainActivity);
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setContentView(R.layout.dialog_marketing_information_guide);
            dialog1.setCanceledOnTouchOutside(false);
            ViewGroup v1 = dialog1.findViewById(R.id.dialog_marketing_information_guide);
            jobManager.SetFont(v1);

            TextView txtContent1 = dialog1.findViewById(R.id.tv_marketing_information_guide_content);
            txtContent1.setText(String.format(getString(R.string.dialog_marketing_information_guide_content), dbManager.getHospitalName(), getString(R.string.caption_marketing_receive_consent), date, getString(R.string.caption_marketing_receive_consent)));

            Button btnOk = dialog1.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v16 -> dialog1.dismiss());

            dialog1.show();
        });

        dialog.show();
    }

    // 액티비티 결과 리턴
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // When the Play services recovery screen is cancelled, this shows a toast and finishes
            // the activity. Every result for this code returns without reaching super.
            case Constants.REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            // Request code 1 is shared by the certification screen and clickBtnMyResult. RESULT_OK
            // returns early; any other result falls through to super.
            case RESULT_USER_CERTIFICATION:
                if (resultCode == RESULT_OK) {
                    return;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only looks up views by id. It must finish before setControlsEvent, because each listener
     * there is attached to a field assigned here.
     */
    private void initMainControls() {
        // 병원 로고
        m_ivHospitalLogo = findViewById(R.id.iv_main_btn_hospital_logo);

        m_viewPagerHospitalImage = findViewById(R.id.view_pager_main_image);
        m_tabLayoutHospitalImage =  findViewById(R.id.layout_tab_main_image_indicator);

        // 더보기 버튼
        m_layoutBtnMenu = findViewById(R.id.layout_main_btn_menu);

        // 메신저 버튼
        m_layoutBtnMessage = findViewById(R.id.layout_main_btn_message);
        m_ivMessage = findViewById(R.id.iv_main_message);

        // 스마트 어시스턴스
        m_layoutBtnHelper = findViewById(R.id.layout_main_btn_helper);
        m_ivHelper = findViewById(R.id.iv_main_helper);

        // 사용자 이름
        m_tvMyInfoName = findViewById(R.id.tv_main_my_info_name);

        // 공지사항 타이틀
        m_tvNoticeTitle = findViewById(R.id.tv_main_notice_title);

        // 공지사항 new 표시
        m_tvNoticeNew = findViewById(R.id.tv_main_notice_title_new);

        // 병원 전화번호
        m_tvHospitalTelNumber = findViewById(R.id.tv_main_hospital_tel_number);

        // 간편 회원 가입 버튼
        m_btnCertification = findViewById(R.id.btn_main_certification);

        // 공지사항 더보기 버튼
        m_btnNoticeMore = findViewById(R.id.btn_main_notice_more);

        // 나의 정보 레이아웃
        m_layoutMyInfo = findViewById(R.id.layout_main_my_info);

        // 간편 가입 시 나의 정보 레이아웃
        m_layoutMyInfoNone = findViewById(R.id.layout_main_my_info_none);

        // 공지사항 타이틀 레이아웃
        m_layoutNoticeTitle = findViewById(R.id.layout_main_notice_title);

        // 외래결과/건강수첩 클릭 시작 레이아웃
        m_layoutOutClinicSurface = findViewById(R.id.layout_outclinic_surface);

        // 검진결과/문진 클릭 시작 레이아웃
        m_layoutCheckupSurface = findViewById(R.id.layout_checkup_surface);

        // 외래결과/건강수첩 상위 메뉴 레이아웃
        m_layoutSwipeOutClinic = findViewById(R.id.layout_main_outclinic);

        // 검진결과/문진 상위 메뉴 레이아웃
        m_layoutSwipeCheckup = findViewById(R.id.layout_main_checkup);

        // 외래결과에 대한 좌측 메뉴 버튼
        m_btnOutClinicResult = findViewById(R.id.btn_outclinic_result);

        // 개인건강수첩에 대한 좌측 메뉴 버튼
        m_btnOutClinicHealthNote = findViewById(R.id.btn_outclinic_healthnote);

        // 검진결과에 대한 좌측 메뉴 버튼
        m_btnCheckupResult = findViewById(R.id.btn_checkup_result);

        // 문진에 대한 좌측 메뉴 버튼
        m_btnCheckupMunjin = findViewById(R.id.btn_checkup_munjin);

        // 전체메뉴 Layout
        m_layoutMenuTotal = findViewById(R.id.layout_main_hospital_detail_content_03_total);

        // 외래메뉴 Layout
        m_layoutMenuClinic = findViewById(R.id.layout_main_hospital_detail_content_03_clinic);

        // 검진메뉴 Layout
        m_layoutMenuCheckup = findViewById(R.id.layout_main_hospital_detail_content_03_checkup);

        // 외래결과 버튼 레이아웃
        m_layoutBtnMyResult = findViewById(R.id.layout_main_btn_my_result);

        // 195 외래결과 버튼 레이아웃
        m_layoutBtnMyResult_195 = findViewById(R.id.layout_main_btn_my_result_195);

        // 개인 건강 수첩 레이아웃
        m_layoutBtnHealthNote = findViewById(R.id.layout_main_btn_health_note);

        // 문진 레이아웃
        m_layoutBtnMunjin = findViewById(R.id.layout_main_btn_munjin);

        // 검진결과 버튼 레이아웃
        m_layoutBtnCheckupResult = findViewById(R.id.layout_main_btn_checkup_result);

        // 병원정보 버튼 레이아웃
        m_layoutBtnHospitalInfo = findViewById(R.id.layout_main_btn_hospital_info);

        // 진료예약 버튼 레이아웃
        m_layoutBtnReserve = findViewById(R.id.layout_main_btn_hospital_reserve);

        // 내진료이력 버튼 레이아웃
        m_layoutBtnVisitHistory = findViewById(R.id.layout_main_btn_visit_history);

        // 외래결과 좌측 화살표 레이아웃
        m_layoutOutClinicLeftArrow = findViewById(R.id.layout_outclinic_left_arrow);

        // 검진결과 좌측 화살표 레이아웃
        m_layoutCheckupLeftArrow = findViewById(R.id.layout_checkup_left_arrow);

        // 대표번호 레이아웃
        m_layoutBtnHospitalCall = findViewById(R.id.layout_main_btn_hospital_call);

        // 카피라이트
        m_ivCopyRight = findViewById(R.id.iv_copyright);
    }

    /**
     * Attaches listeners to the main screen controls and sets up the banner pager. The listeners
     * read dbManager and shared preferences when clicked, not when they are attached.
     */
    private void setControlsEvent() {
        // 병원 로고
        m_ivHospitalLogo.setOnClickListener(v -> RefreshAll());

        m_layoutBtnMenu.setOnClickListener(v -> root.ShowSiteMenu());

        m_layoutBtnMessage.setOnClickListener(v -> {
            startActivity(new Intent(mMainActivity, DocTocListActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_layoutBtnHelper.setOnClickListener(v -> showMainHelperDialog());

        m_layoutNoticeTitle.setOnClickListener(v -> {
            Intent intent = new Intent(mMainActivity, HospitalDetailInformationActivity.class);
            intent.putExtra("isSecondTab", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Writing "false" to isReadNotice hides the new badge the next time setNoticeReadState
            // runs.
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReadNotice", "false"));
        });

        // Does the same as the notice title: opens the second tab of the hospital information
        // screen and clears the new badge flag.
        m_btnNoticeMore.setOnClickListener(v -> {
            Intent intent = new Intent(mMainActivity, HospitalDetailInformationActivity.class);
            intent.putExtra("isSecondTab", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReadNotice", "false"));
        });

        m_layoutBtnHospitalInfo.setOnClickListener(v -> {
            startActivity(new Intent(mMainActivity, HospitalDetailInformationActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_layoutBtnReserve.setOnClickListener(v -> {
            // getUseReservation returns text. Exactly "false" shows the not-supported dialog, and
            // any other value opens the reservation screen.
            if (dbManager.getUseReservation().equals("false")) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup vg = dialog.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(vg);

                TextView tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
                tvGuideMsg.setText(getString(R.string.dialog_hospital_reservation_not_supported));

                Button ok = dialog.findViewById(R.id.btn_ok);
                ok.setOnClickListener(v1 -> dialog.dismiss());

                dialog.show();
            } else {
                startActivity(new Intent(mMainActivity, HospitalReserveActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        m_layoutBtnVisitHistory.setOnClickListener(v -> {
            startActivity(new Intent(mMainActivity, Menu01VisitHistoryActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_layoutBtnHospitalCall.setOnClickListener(v -> {
            // Asks for the call and phone number permissions under the call request code. The
            // lambda runs when they are refused and only shows a toast.
            int iRet = new PermissionRequest.Builder(mMainActivity)
                    .setTitle(getString(R.string.dialog_permission_title))
                    .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_call_message), getString(R.string.permission_call_title)))
                    .create()
                    .requestPermission(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS, Constants.DIALOG_PERMISSION_REQUEST_CALL,
                            activity -> {
                                Toast toast = Toast.makeText(mMainActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_call_title)), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                    );

            // A nonzero return dials at once. With zero, dialing depends on
            // onRequestPermissionsResult reporting a grant.
            if ( iRet != 0 ) {
                jobManager.CallTo(mMainActivity, m_tvHospitalTelNumber.getText().toString());
            }
        });

        // The surface opens the swipe layout to show its side buttons, and the arrow closes it.
        // The checkup pair below works the same way.
        m_layoutOutClinicSurface.setOnClickListener(v -> m_layoutSwipeOutClinic.open(true));

        m_layoutOutClinicLeftArrow.setOnClickListener(v -> m_layoutSwipeOutClinic.close(true));

        m_layoutCheckupSurface.setOnClickListener(v -> m_layoutSwipeCheckup.open(true));

        m_layoutCheckupLeftArrow.setOnClickListener(v -> m_layoutSwipeCheckup.close(true));

        m_btnOutClinicResult.setOnClickListener(v -> clickBtnMyResult());

        m_btnOutClinicHealthNote.setOnClickListener(v -> {
            startActivity(new Intent(mMainActivity, HealthWalletListActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_btnCheckupResult.setOnClickListener(v -> {
            // Opens the checkup report for the main user id only; there is no account choice here.
            Intent intent = new Intent(MainActivity.this, Menu02HealthRecordsCheckupReportActivity.class);

            // 데이터 전달
            Bundle extras = new Bundle();
            extras.putInt("selectedUserId", dbManager.getUserIdMain());
            intent.putExtras(extras);

            // 액티비티 시작
            MainActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_btnCheckupMunjin.setOnClickListener(v -> {
            // isMobileCertification reads "true" by default, and "true" leads to the certification
            // guide. Only "false", which demo login writes after inserting a user, lets the
            // questionnaire open.
            String sMobileCertification = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
            if (sMobileCertification.equals("true")) {
                Dialog dialog = new Dialog(mMainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide_certification_result);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup vg = dialog.findViewById(R.id.dialog_guide_certification_result);
                jobManager.SetFont(vg);

                Button btnOk = dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    Intent intent = new Intent(mMainActivity, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    // Started for a result with RESULT_USER_CERTIFICATION, so onActivityResult
                    // receives request code 1.
                    startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });

                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(v1 -> dialog.dismiss());

                dialog.show();
            } else {
                Cursor cursor = dbManager.GetUserInformation();
                cursor.moveToFirst();

                // More than one user row means other users were added, so an account is chosen
                // first, and showAccountSelectDialog looks up that user's reception.
                if (cursor.getCount() > 1) { // 사용자가 나 이외에 추가된 경우
                    cursor.close();
                    showAccountSelectDialog();
                } else { // 사용자가 나만 있을 경우
                    cursor.close();
                    // Reception lookup for the main user. Column 0 of the first row becomes the
                    // checkup number, or an empty string when there are no rows.
                    Cursor cur = dbManager.GetReceptionC(0, dbManager.getUserIdMain());
                    cur.moveToFirst();

                    if (cur.getCount() > 0) {
                        HWCheckupId = cur.getString(0);
                    } else {
                        HWCheckupId = "";
                    }
                    cur.close();

                    Intent intent = new Intent(mMainActivity, MunjinActivity.class);

                    // 데이터 전달
                    Bundle extras = new Bundle();
                    extras.putString("HWCheckupId", HWCheckupId);
                    extras.putInt("selectedUserId", dbManager.getUserIdMain());
                    intent.putExtras(extras);

                    // 액티비티 시작
                    startActivity(intent);

                    // Slides in from the bottom, unlike the side slide that most other screens
                    // here use.
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }
            }
        });

        // Opens account selection without the splash and without a result, unlike the
        // certification guide path, which waits for a result.
        m_btnCertification.setOnClickListener(v -> {
            Intent intent = new Intent(mMainActivity, UserAccountSelectionActivity.class);
            intent.putExtra("isExecuteSplash", false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        m_layoutBtnMyResult.setOnClickListener(v -> clickBtnMyResult());

        m_layoutBtnMyResult_195.setOnClickListener(v -> clickBtnMyResult());

        m_layoutBtnHealthNote.setOnClickListener(v -> {
            startActivity(new Intent(mMainActivity, HealthWalletListActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Same flow as the questionnaire button in the swipe menu: the certification guide while
        // the flag is "true", otherwise account choice or the main user's questionnaire.
        m_layoutBtnMunjin.setOnClickListener(v -> {
            String sMobileCertification = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
            if (sMobileCertification.equals("true")) {
                Dialog dialog = new Dialog(mMainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide_certification_result);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup vg = dialog.findViewById(R.id.dialog_guide_certification_result);
                jobManager.SetFont(vg);

                Button btnOk = dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    Intent intent = new Intent(mMainActivity, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });

                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(v1 -> dialog.dismiss());

                dialog.show();
            } else {
                Cursor cursor = dbManager.GetUserInformation();
                cursor.moveToFirst();

                if (cursor.getCount() > 1) { // 사용자가 나 이외에 추가된 경우
                    cursor.close();
                    showAccountSelectDialog();
                } else { // 사용자가 나만 있을 경우
                    cursor.close();
                    Cursor cur = dbManager.GetReceptionC(0, dbManager.getUserIdMain());
                    cur.moveToFirst();

                    if (cur.getCount() > 0) {
                        HWCheckupId = cur.getString(0);
                    } else {
                        HWCheckupId = "";
                    }
                    cur.close();

                    Intent intent = new Intent(mMainActivity, MunjinActivity.class);

                    // 데이터 전달
                    Bundle extras = new Bundle();
                    extras.putString("HWCheckupId", HWCheckupId);
                    extras.putInt("selectedUserId", dbManager.getUserIdMain());
                    intent.putExtras(extras);

                    // 액티비티 시작
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }
            }
        });

        m_layoutBtnCheckupResult.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, Menu02HealthRecordsCheckupReportActivity.class);

            // 데이터 전달
            Bundle extras = new Bundle();
            extras.putInt("selectedUserId", dbManager.getUserIdMain());
            intent.putExtras(extras);

            // 액티비티 시작
            MainActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // ViewPager 초기 설정
        PagerAdapter myPageAdapter = new PagerAdapter(getSupportFragmentManager());
        // The adapter's page count is read from the list that onCreate filled. Up to three pages
        // on each side of the current one are kept alive, so with five banners every page stays
        // created.
        m_viewPagerHospitalImage.setAdapter(myPageAdapter); // Adapter 설정
        m_viewPagerHospitalImage.setOffscreenPageLimit(3); // 비활성 active page 개수 설정
        // Passing true makes the indicator tabs rebuild whenever the adapter changes, which the
        // timer's notifyDataSetChanged triggers.
        m_tabLayoutHospitalImage.setupWithViewPager(m_viewPagerHospitalImage, true); // ViewPager와 indicator 연동

        // 온라인 데모 로그인
        m_ivCopyRight.setOnClickListener(v -> {
            clickCopyRightCount++;

            // Only the tenth tap opens the demo login dialog. The counter resets right after, so
            // the next dialog needs ten more taps.
            if (clickCopyRightCount == 10) {
                Dialog dialog = new Dialog(mMainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_demo_login);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup v1 = dialog.findViewById(R.id.dialog_demo_login);
                jobManager.SetFont(v1);

                // YES, NO 처리
                Button btnOk = dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v14 -> {
                    // The fields are read from the dialog's layout when OK is tapped, so the text
                    // just entered is used.
                    EditText edDemoLoginId = v1.findViewById(R.id.ed_demo_login_id);
                    EditText edDemoLoginPw = v1.findViewById(R.id.ed_demo_login_pw);

                    // If both fields match the fixed demo login values, a demo user row is
                    // inserted and certification is marked done; any other input shows a failure
                    // toast. The login dialog is dismissed either way.
                    if (edDemoLoginId.getText().toString().equals("DEMO_LOGIN_ID") &&
                            edDemoLoginPw.getText().toString().equals("DEMO_LOGIN_PASSWORD")) {
                        dbManager.insertInfoUser("김헬스", "20220101", "01000000000", "M", "KMC_CI", "KMC_DI", 1, 1, 1, "");
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));

                        Dialog certificationDialog = new Dialog(mMainActivity);
                        certificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        certificationDialog.setContentView(R.layout.dialog_certification);
                        certificationDialog.setCanceledOnTouchOutside(false);
                        ViewGroup dialogLayout = certificationDialog.findViewById(R.id.dialog_certification);
                        jobManager.SetFont(dialogLayout);

                        Button btnCertificationOk = certificationDialog.findViewById(R.id.btn_ok);
                        btnCertificationOk.setOnClickListener(view -> {
                            // Starts the splash screen and finishes this activity, so the app
                            // loads again with the demo user in place.
                            startActivity(new Intent(mMainActivity, SplashScreenActivity.class));
                            finish();

                            certificationDialog.dismiss();
                        });

                        certificationDialog.show();
                    } else {
                        Toast.makeText(mMainActivity, R.string.toast_demo_login_fail, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                });

                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(v13 -> dialog.dismiss());

                dialog.show();

                clickCopyRightCount = 0;
            }
        });
    }

    /**
     * Opens the outpatient result detail for the main user's most recent OutClinic reception. When
     * there is none, the id is an empty string and the detail screen still opens.
     */
    private void clickBtnMyResult() {
        String sHWResultId;

        // 진료이력 최근 데이터 가져오기
        Cursor cur = dbManager.getReceptionHMainRecent(dbManager.getUserIdMain(), "OutClinic");

        // 데이터가 없을경우
        if (cur.getCount() == 0) {
            sHWResultId = "";
        } else {
            cur.moveToFirst();

            // The column is looked up by name, so the query's column order does not matter here.
            sHWResultId = cur.getString(cur.getColumnIndex("HWResultId"));
        }

        if (!cur.isClosed()) {
            cur.close();
        }

        Intent intent = new Intent(mMainActivity, Menu02HealthRecordsDetailActivity.class);

        // 데이터 전달
        Bundle extras = new Bundle();
        extras.putString("HWResultId", sHWResultId);
        // ResultType "1" together with the outpatient title marks this as an outpatient result.
        extras.putString("ResultType", "1");
        extras.putString("ResultTitle", getString(R.string.menu_title_out_clinic_result));
        extras.putInt("selectedUserId", dbManager.getUserIdMain());
        intent.putExtras(extras);

        // 액티비티 시작
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // 새글알림 데이터 가져오기
    private void getNewNoticeTitle() {
        // Shows the title and date of the newest notice through a two-slot format string. With no
        // rows the earlier text stays.
        Cursor cur = dbManager.GetNewNoticeTitle();
        cur.moveToFirst();

        if (cur.getCount() > 0) {
            m_tvNoticeTitle.setText(String.format(getString(R.string.format_common_string_string)
                    , cur.getString(cur.getColumnIndex("NoticeTitle"))
                    , cur.getString(cur.getColumnIndex("NoticeDate"))
            ));

            // A marquee only scrolls while the view is selected and on a single line. A repeat
            // limit of -1 makes it scroll without end.
            m_tvNoticeTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            m_tvNoticeTitle.setSelected(true);
            m_tvNoticeTitle.setSingleLine(true);
            m_tvNoticeTitle.setMarqueeRepeatLimit(-1);
        }

        if (!cur.isClosed()) {
            cur.close();
        }
    }

    // 메인화면 메신저 아이콘 새 메시지 있음/없음
    private void getMessageState() {
        // Picks the messenger icon with or without the new-message mark, based on the local
        // message table.
        if(dbManager.ExistNewHWMessage()) {
            m_ivMessage.setBackgroundResource(R.drawable.icon_main_messenger_new);
        } else {
            m_ivMessage.setBackgroundResource(R.drawable.icon_main_messenger);
        }
    }

    // 헬퍼 버튼 보이기 / 숨기기, 헬퍼 상태
    private void getHelperStatus() {
        // 현재 날짜 yyyy-mm-dd
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Today is zero-padded yyyy-MM-dd, so compareTo orders dates correctly when InfoDate and
        // ReceptionCDate use the same layout; a date one day later compares greater. The latest
        // waiting manager reservation comes first, and the checkup reservation is checked only
        // when that one is missing or past.
        Cursor cur = dbManager.getRecentReserveWaitingManager();
        cur.moveToFirst();

        // 대기도우미 우선
        // 금일보다 크거나 같은 날
        if (cur.getCount() > 0 && cur.getString(cur.getColumnIndex("InfoDate")).compareTo(date) >= 0) {
            // A reservation dated today or later shows the helper button. A QRoom row for its
            // HWSQMSId means it is checked in.
            isWaitingMangerReserved = true;
            m_layoutBtnHelper.setVisibility(View.VISIBLE);
            
            // 접수 상태 변경
            Cursor cur1 = dbManager.getReceptionQRoom(cur.getString(cur.getColumnIndex("HWSQMSId")));
            cur1.moveToFirst();
            
            if (cur1.getCount() > 0) { // 호출되어졌을 경우 체크인 상태 변경
                m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanger__status_checkedin);
                isWaitingMangerCheckIn = true;

                // 대기도우미 체크인 첫 다이얼로그
                if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "true")).equals("true")) {
                    // Like the checkup branches, this first-dialog check reads
                    // isFirstHelperDialog, which is the key the guide dialog's toggle writes.
                    // isHelperFirstDialogView limits the dialog to once per activity instance,
                    // since getHelperStatus runs on every resume.
                    if (!isHelperFirstDialogView) {
                        isHelperFirstDialogView = true;
                        showMainHelperDialogFirst();
                    }
                }
            } else {
                m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanager__status_reservated);
                isWaitingMangerCheckIn = false;
            }
            
            // 대기도우미 접수시간
            strReserveQDate = cur.getString(cur.getColumnIndex("InfoDate"));
            // The date and time are kept for the waiting manager dialog text that
            // showMainHelperDialog builds.
            strReserveQTime = cur.getString(cur.getColumnIndex("InfoTime"));

            // 예약 되어 있는 내검진 없을경우 예약 상태 Set
            Cursor curRA = dbManager.getRecentReserveCheckup(dbManager.getUserIdMain());
            curRA.moveToFirst();

            // When a checkup reservation exists alongside a waiting manager reservation, the
            // add-reservation notice shows once. isReserveCheckup turns "false" when the notice
            // shows and back to "true" once no checkup reservation exists, so a later reservation
            // shows it again.
            if (curRA.getCount() > 0) {
                // 예약 되어있는 내검진 있고, 내검진 측정 최초 진입일 경우 예약 상태 업데이트
                if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReserveCheckup", "true")).equals("true")) {
                    dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReserveCheckup", "false"));
                    showAddReservationDialog();
                }
            } else {
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReserveCheckup", "true"));
            }

            if (!curRA.isClosed()) {
                curRA.close();
            }

            if (!cur1.isClosed()) {
                cur1.close();
            }
        } else {
            // No current waiting manager reservation resets isReserveCheckup, so the
            // add-reservation notice can appear for the next one.
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReserveCheckup", "true"));
            isWaitingMangerReserved = false;

            // 대기도우미 CDate 경과
            if (cur.getCount() > 0 && cur.getString(cur.getColumnIndex("InfoDate")).compareTo(date) < 0) {
                // A reservation dated before today hides the button and ends its reception. The
                // checkup reservation below may then show the button again.
                m_layoutBtnHelper.setVisibility(View.GONE);

                // 접수 종료 상태로 업데이트
                dbManager.endReceptionQ(cur.getString(cur.getColumnIndex("HWSQMSId")));
            }

            // 내검진 예약
            Cursor curR = dbManager.getRecentReserveCheckup(dbManager.getUserIdMain());
            curR.moveToFirst();

            if (curR.getCount() > 0) {
                // 접수 상태 및 보여줌 여부
                // 검진일이 금일 이전인 경우 검진 종료
                if (curR.getString(curR.getColumnIndex("ReceptionCDate")).compareTo(date) < 0) {
                    m_layoutBtnHelper.setVisibility(View.GONE);
                    dbManager.EndCheckup(curR.getString(curR.getColumnIndex("HWCheckUpId")));
                    curR.moveToNext();
                }

                // 내검진 측정 시작 - 금일인데 서버에서 값을 가져와야함
                else if (curR.getString(curR.getColumnIndex("ReceptionCDate")).compareTo(date) == 0) {
                    // 검진 정보 동기화
                    if (!dbManager.getHospitalNo().equals(jobManager.GetServiceHospitalNo())) {
                        // 검진 번호 통한 서버 정보 업데이트 하기
                        String strHopsitalNo = curR.getString(curR.getColumnIndex("HospitalNo"));

                        // When the local hospital number differs from JobManager's service
                        // hospital number, the service entry is looked up first. WCFCallback3 sets
                        // it and then calls getHelperStatus again.
                        new WCFAsyncTask(new WCFCallback3(strHopsitalNo))
                                .execute("https://ws.appserver.example/service/" + String.format(Locale.getDefault(), SERVICE_NAME_GET_CHECKUP_HOSPITAL_LIST, dbCommonManager.getActiveHospitalAppCode()),
                                        "Supervisor",
                                        "YOUR_PASSWORD");
                    }
                    else {
                        // 접수상태
                        strReceptionStatus = curR.getString(curR.getColumnIndex("ReceptionStatus"));
                        // A checkup on today shows the button, then the status picks the icon:
                        // "10" or "20" reserved, "30" checked in, and "40" hides the button again.
                        m_layoutBtnHelper.setVisibility(View.VISIBLE);

                        switch (strReceptionStatus) {
                            case "10":
                            case "20": { // 예약
                                // Converts ReceptionCDate into the day and date strings that the
                                // reserved-checkup dialog shows.
                                ReserveItemListItemData reserveItemListItemData = new ReserveItemListItemData(curR.getString(curR.getColumnIndex("ReceptionCDate")));
                                strReserveDay = reserveItemListItemData.GetDueDate();
                                strReserveDate = reserveItemListItemData.GetReserveDate();

                                // 예약 상태 아이콘 표시
                                m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanager__status_reservated);
                                // Same once-per-instance guide rule as the waiting manager branch
                                // above.
                                if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "true")).equals("true")) {
                                    if (!isHelperFirstDialogView) {
                                        isHelperFirstDialogView = true;
                                        showMainHelperDialogFirst();
                                    }
                                }
                                break;
                            }
                            case "30":
                                // 체크인
                                m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanger__status_checkedin);
                                break;
                            case "40":
                                // 측정완료
                                m_layoutBtnHelper.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }

                        // 서비스 연결여부
                        if (SystemUtil.isInternetCheck()) {
                            // 내검진 측정 상태 WebService
                            String[] strArray = curR.getString(curR.getColumnIndex("HWCheckUpId")).split("_");
                            // Ids that WCFCallback2 writes join the hospital number and checkup
                            // number with an underscore, so element 1 of the split is the server's
                            // checkup number; for example, "12_345" sends 345.
                            GetLegacyAsyncTask task = new GetLegacyAsyncTask(new WCFCallback2());
                            task.execute(jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GET_CHECKUP_STATUS, jobManager.GetUniqueKey(dbManager), strArray[1]), jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword());
                        }
                    }
                } else {
                    // 접수상태
                    strReceptionStatus = curR.getString(curR.getColumnIndex("ReceptionStatus"));

                    // A checkup on a later day shows the button. Only status "10" sets the
                    // reserved icon and the day text; other statuses leave the current icon.
                    m_layoutBtnHelper.setVisibility(View.VISIBLE);

                    if (strReceptionStatus.equals("10")) { // 예약
                        ReserveItemListItemData reserveItemListItemData = new ReserveItemListItemData(curR.getString(curR.getColumnIndex("ReceptionCDate")));
                        strReserveDay = reserveItemListItemData.GetDueDate();
                        strReserveDate = reserveItemListItemData.GetReserveDate();

                        // 예약 상태 아이콘 표시
                        m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanager__status_reservated);
                        if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "true")).equals("true")) {
                            if (!isHelperFirstDialogView) {
                                isHelperFirstDialogView = true;
                                showMainHelperDialogFirst();
                            }
                        }
                    }
                }
            } else { // 접수된 데이터가 없을 경우 헬퍼 버튼 감춤
                // There is neither a current waiting manager reservation nor a checkup
                // reservation, so the button is hidden.
                m_layoutBtnHelper.setVisibility(View.GONE);
            }

            if (!curR.isClosed()) {
                curR.close();
            }
        }

        // The waiting manager cursor is closed last because both branches above read it.
        if (!cur.isClosed()) {
            cur.close();
        }
    }

    private void setAppClassification() {
        // 메인 메뉴와 측면 메뉴가 같은 규칙을 쓴다 (JobManager.setAppClassification)
        jobManager.setAppClassification(dbManager, dbCommonManager, m_layoutMenuTotal, m_layoutMenuClinic, m_layoutMenuCheckup, m_layoutSwipeOutClinic, m_layoutBtnMyResult_195);
    }

    // 측면 메뉴 버튼
    public void selectSideMenuButton(View v) {
        // The tapped view's tag names the side menu target. false is the fourth argument here,
        // while the String overload passes true.
        jobManager.selectSideMenu(root, v.getTag().toString(), mMainActivity, false, dbManager);
    }

    // 설정 메뉴 버튼
    public void selectSettingsButton(View v){
        // Opens the side menu settings screen with the usual side slide.
        startActivity(new Intent(mMainActivity, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // 측면 메뉴 닫기 버튼
    public void selectCloseButton(View v) {
        // Calls the same ShowSiteMenu as the menu button.
        root.ShowSiteMenu();
    }

    /**
     * Used by remote config dialogs to open the activity named in a config entry.
     */
    private void selectSideMenuButton(String tag) {
        jobManager.selectSideMenu(root, tag, mMainActivity, true, dbManager);
    }

    // 나의 정보 데이터 가져오기
    // 사용자가 추가되었을경우 Layout 표시
    private void setUserInfoLayout() {
        // 본인 정보 가져오기
        Cursor cur = dbManager.getUserInformationMain();

        // 데이터가 없을경우
        if (cur.getCount() == 0) {
            // With no main user row, the sign-up layout replaces the user info layout.
            m_layoutMyInfo.setVisibility(View.GONE);
            m_layoutMyInfoNone.setVisibility(View.VISIBLE);
        } else {
            m_layoutMyInfo.setVisibility(View.VISIBLE);
            m_layoutMyInfoNone.setVisibility(View.GONE);

            cur.moveToFirst();

            // 사용자 이름
            m_tvMyInfoName.setText(cur.getString(cur.getColumnIndex("Name")));
        }

        if (!cur.isClosed()) {
            cur.close();
        }
    }

    // 대기도우미 최초 가이드 다이얼로그
    private void showMainHelperDialogFirst() {
        // Full-screen guide over a transparent window; tapping any area closes it. The no-repeat
        // toggle decides whether later instances of this activity show it again.
        Dialog dialog = new Dialog(mMainActivity);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Transparent background and a MATCH_PARENT size let the layout cover the whole screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_helper_first);
        dialog.setCanceledOnTouchOutside(false);
        ViewGroup viewGroup = dialog.findViewById(R.id.dialog_guide_helper_first);
        jobManager.SetFont(viewGroup);

        ToggleButton toggleButton = dialog.findViewById(R.id.btn_no_repeat);
        LinearLayout layoutBtnClose = dialog.findViewById(R.id.layout_btn_helper_close);

        // 원형 아이콘 클릭 시 다이얼로그 종료
        RelativeLayout layoutHelperCircle = dialog.findViewById(R.id.layout_helper_circle);

        // 원형 아이콘 이외 닫기
        RelativeLayout layoutHelperRemainingSpace = dialog.findViewById(R.id.layout_helper_remaining_space);

         // Toggle Button Text 클릭
        TextView tvHelperNoRepeat = dialog.findViewById(R.id.tv_helper_no_repeat);

        layoutBtnClose.setOnClickListener(v -> dialog.dismiss());

        layoutHelperCircle.setOnClickListener(v -> dialog.dismiss());

        layoutHelperRemainingSpace.setOnClickListener(v -> dialog.dismiss());

        // Tapping the label flips the toggle by hand, and setChecked does not fire the toggle's
        // click listener, so the preference is written here too. Checked stores "false", which
        // stops the guide from showing.
        tvHelperNoRepeat.setOnClickListener(v -> {
            if (toggleButton.isChecked()) { // on
                toggleButton.setChecked(false);
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "true"));
            } else { // off
                toggleButton.setChecked(true);
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "false"));
            }
        });

        // A direct tap has already changed isChecked, so checked stores "false" and unchecked
        // stores "true".
        toggleButton.setOnClickListener(v -> {
            if (toggleButton.isChecked()) { // on
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "false"));
            } else { // off
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstHelperDialog", "true"));
            }
        });

        dialog.show();
    }

    // 메인화면 헬퍼 아이콘 다이얼로그
    private void showMainHelperDialog( ) {
        // A waiting manager reservation takes priority over the checkup status. When checked in,
        // the waiting manager screen opens; otherwise a dialog shows the reserved date and time.
        if (isWaitingMangerReserved) {
            if (isWaitingMangerCheckIn) {
                startActivity(new Intent(mMainActivity, HospitalWaitingManagerActivity.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            } else {
                Dialog dialog = new Dialog(mMainActivity);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide_helper_waiting_manager);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup viewGroup = dialog.findViewById(R.id.dialog_guide_helper_waiting_manager);
                jobManager.SetFont(viewGroup);

                // 원형 아이콘 클릭 시 다이얼로그 종료
                RelativeLayout layoutHelperCircle = dialog.findViewById(R.id.layout_helper_circle);

                // 원형 아이콘 이외 닫기
                RelativeLayout layoutHelperRemainingSpace = dialog.findViewById(R.id.layout_remaining_space);

                TextView txtDate = dialog.findViewById(R.id.tv_helper_waiting_manager_date_time);
                Button btnClose = dialog.findViewById(R.id.btn_helper_close);
                
                // Formats the stored waiting manager date and time strings for display.
                txtDate.setText(DataUtil.convertDateTimeFormatWaitingManager(strReserveQDate, strReserveQTime));

                layoutHelperCircle.setOnClickListener(v -> dialog.dismiss());

                layoutHelperRemainingSpace.setOnClickListener(v -> dialog.dismiss());

                btnClose.setOnClickListener(v -> dialog.dismiss());

                dialog.show();
            }
        } else if (strReceptionStatus.equals("10") || strReceptionStatus.equals("20")) { // 예약
            // Statuses "10" and "20" show the reserved-checkup dialog with the day and date that
            // getHelperStatus set. Its more-information button opens the reservation screen
            // without closing the dialog.
            Dialog dialog = new Dialog(mMainActivity);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guide_helper_reservred);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup viewGroup = dialog.findViewById(R.id.dialog_guide_helper_reserved);
            jobManager.SetFont(viewGroup);

            // 원형 아이콘 클릭 시 다이얼로그 종료
            RelativeLayout layoutHelperCircle = dialog.findViewById(R.id.layout_helper_circle);

            // 원형 아이콘 이외 닫기
            RelativeLayout layoutHelperRemainingSpace = dialog.findViewById(R.id.layout_remaining_space);

            TextView tvHelperDay = dialog.findViewById(R.id.tv_helper_day);
            TextView tvHelperDate = dialog.findViewById(R.id.tv_helper_date);
            Button btnMoreInfo = dialog.findViewById(R.id.btn_helper_more_information);
            Button btnClose = dialog.findViewById(R.id.btn_helper_close);

            tvHelperDay.setText(strReserveDay);
            tvHelperDate.setText(strReserveDate);

            layoutHelperCircle.setOnClickListener(v -> dialog.dismiss());

            layoutHelperRemainingSpace.setOnClickListener(v -> dialog.dismiss());

            btnMoreInfo.setOnClickListener(v -> {
                startActivity(new Intent(mMainActivity, HospitalReserveActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            btnClose.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        } else {
            // Any other status, including the empty starting value, opens the smart checkup
            // screen.
            startActivity(new Intent(mMainActivity, Menu03SmartCheckUpActivity.class));
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }
    }

    // 내검진 예약 불러올 경우 안내 메시지
    private void showAddReservationDialog() {
        // Single-button notice that getHelperStatus shows once for each checkup reservation found
        // next to a waiting manager reservation.
        Dialog dialog = new Dialog(mMainActivity);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waiting_manager_add_reservation);
        dialog.setCanceledOnTouchOutside(false);
        ViewGroup v = dialog.findViewById(R.id.dialog_waiting_manager_add_reservation);
        jobManager.SetFont(v);

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v14 -> dialog.dismiss());

        dialog.show();
    }

    // 외래 - 공지사항
    private void setNoticeReadState() {
        // Defaults to "false", and the badge shows only for "true". Opening the notices writes
        // "false".
        String sIsReadNotice = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReadNotice", "false"));
        if (sIsReadNotice.equals("true")) {
            m_tvNoticeNew.setVisibility(View.VISIBLE);
        } else {
            m_tvNoticeNew.setVisibility(View.GONE);
        }
    }

    /// 검진상태 Check
    protected class WCFCallback2 implements GetLegacyAsyncTask.OnWCFTaskCompleted {
        /**
         * Handles the checkup status reply that getHelperStatus requested. It updates the shared
         * reception status, stores or ends the reception, and sets the helper icon.
         */
        @Override
        public void onWCFTaskCompleted(String json) {
            // JSONParsing //
            json = json.replace("\"[", "[");
            // A quote before [ and a quote after ] are removed, and so is every backslash, so an
            // array sent as an escaped string becomes a plain JSON array. Any other escapes in the
            // reply are stripped as well.
            json = json.replace("\"]", "]");
            json = json.replace("\\", "");

            try {
                JSONObject reader = new JSONObject(json);
                // getString gives back the array's JSON text, which is parsed again. Only the
                // first element is used, and an empty array throws JSONException.
                JSONArray jsonInfo = new JSONArray(reader.getString("Info"));

                JSONObject objectInfo = jsonInfo.getJSONObject(0);

                String strHospitalNo = objectInfo.getString("HNo");
                String strHospitalName = objectInfo.getString("HName");
                String strHospitalTelNumber = objectInfo.getString("HTelNum");
                String strCheckupId = objectInfo.getString("HWCheckupId");
                String strReceptionStatus = objectInfo.getString("CStatus");
                String strGender = objectInfo.getString("Gender");
                String strPatAge = objectInfo.getString("PatAge");
                String strQType = objectInfo.getString("QType");

                // The stored id joins the hospital number and checkup number with an underscore,
                // which is the form getHelperStatus splits.
                String sCheckupId = strHospitalNo + "_" + strCheckupId;
                int nUserId = dbManager.getUserIdMain();

                int nRet = 0;
                String strDate = "";
                String strTime = "";

                // Assigns the outer field by qualified name, because the local variable of the
                // same name hides it.
                MainActivity.this.strReceptionStatus = strReceptionStatus;

                // 현재시간 데이터 생성
                SimpleDateFormat fm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String today = fm.format(new Date());

                // Characters 0-3, 4-5 and 6-7 of the yyyyMMddHHmmss text build yyyy-MM-dd, and
                // characters 8-13 build HH:mm:ss. The date matches the layout getHelperStatus
                // compares against.
                strDate = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6, 8);
                strTime = today.substring(8, 10) + ":" + today.substring(10, 12) + ":" + today.substring(12, 14);

                // Status text maps to a step: "20" gives 0, "30" gives 1, "40" gives 2, and
                // anything else gives -1.
                switch (strReceptionStatus) {
                    case "20": // 접수상태
                        nRet = 0;
                        break;
                    case "30": // 체크인
                        nRet = 1;
                        break;
                    case "40": // 검진 종료
                        nRet = 2;
                        break;
                    default:
                        nRet = -1;
                        break;
                }

                switch (nRet) {
                    case 0:
                        // Statuses 20 and 30 both insert a reception stamped with the current date
                        // and time; they differ only in the icon.
                        dbManager.insertReceptionC(sCheckupId, strHospitalNo, strHospitalName, strHospitalTelNumber, strDate, strTime, getString(R.string.caption_checkup), 0, strGender, strPatAge, strQType, strReceptionStatus, nUserId);

                        m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanager__status_reservated);
                        break;
                    case 1:
                        dbManager.insertReceptionC(sCheckupId, strHospitalNo, strHospitalName, strHospitalTelNumber, strDate, strTime, getString(R.string.caption_checkup), 0, strGender, strPatAge, strQType, strReceptionStatus, nUserId);
                        m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanger__status_checkedin);
                        break;
                    case 2:
                        // Status 40 ends the checkup under the joined id and hides the helper
                        // button.
                        dbManager.EndCheckup(sCheckupId);
                        m_layoutBtnHelper.setVisibility(View.GONE);
                        break;
                    default:
                        // Any other status keeps the reserved icon and leaves the database
                        // unchanged.
                        m_ivHelper.setBackgroundResource(R.drawable.icon_waitingmanager__status_reservated);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }
        }
    }

    /// 검진 병원리스트 Check
    protected class WCFCallback3 implements WCFAsyncTask.OnWCFTaskCompleted {
        /**
         * Hospital number whose service entry should become current: the local hospital number
         * when called from onResume, or a reservation's number when called from getHelperStatus.
         */
        private final String m_strServiceHospitalNo;

        WCFCallback3(String strServiceHospitalNo) {
            m_strServiceHospitalNo = strServiceHospitalNo;
        }

        @Override
        public void onWCFTaskCompleted(String json) {
            // JSONParsing //
            json = json.replace("\"[", "[");
            // Same cleanup as WCFCallback2. Here the reply must be a top-level JSON array.
            json = json.replace("\"]", "]");
            json = json.replace("\\", "");

            // These stay empty unless a list entry matches, and are then used for the reservation
            // request below.
            String sWsAddress = "";
            String sWsUserId = "";
            String sWsUserPwd = "";

            try {
                // 검진 병원 리스트 가져오기
                JSONArray jsonInfo = new JSONArray(json);

                if (jsonInfo.length() > 0) {
                    for (int i = 0; i < jsonInfo.length(); i++) {
                        JSONObject objectInfo = jsonInfo.getJSONObject(i);

                        String sHospitalNo = objectInfo.getString("hospitalNo");
                        String sHospitalName = objectInfo.getString("hospitalName");
                        String sWsReportAddress = objectInfo.getString("wsReportAddress");

                        // The web service address and credentials come from the entry whose
                        // hospitalNo matches. They keep the last match's values and stay empty
                        // strings if no entry matches. SetCurrentServiceInformation is called only
                        // for the matching entry.
                        if (m_strServiceHospitalNo.equals(sHospitalNo)) {
                            sWsAddress = objectInfo.getString("wsAddress");
                            sWsUserId = objectInfo.getString("wsUserId");
                            sWsUserPwd = objectInfo.getString("wsUserPwd");

                            // 검진 정보 변경
                            jobManager.SetCurrentServiceInformation(sHospitalNo, sHospitalName, sWsAddress, sWsUserId, sWsUserPwd, sWsReportAddress);
                        }
                    }
                }

                // 내검진 예약정보 가져오기
                GetLegacyAsyncTask task = new GetLegacyAsyncTask(new WCFCallback4(jobManager.GetUniqueKey(dbManager), dbManager.getUserIdMain(), true));
                // Requests reservation information with the chosen address and credentials, and
                // WCFCallback4 stores the reply. The request is sent even when no entry matched.
                task.execute(sWsAddress + String.format(SERVICE_NAME_GET_RESERVE_INFORMATION, jobManager.GetUniqueKey(dbManager)), sWsUserId, sWsUserPwd);

                // Runs right after the reservation request starts, so it sees the service
                // information just set but not the reservation reply. WCFCallback4 refreshes again
                // once data is stored.
                getHelperStatus(); // 병원정보 가져온 이후 다시한번 상태 확인
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /// 내검진 예약정보 Check
    protected class WCFCallback4 implements GetLegacyAsyncTask.OnWCFTaskCompleted {
        private final String uniqueKey;
        /**
         * User that the stored reservations belong to; here this is always the main user id.
         */
        private int userId;
        private final boolean isFirst;

        WCFCallback4(String uniqueKey, int userId, boolean isFirst) {
            this.uniqueKey = uniqueKey;
            this.userId = userId;
            this.isFirst = isFirst;
        }

        @Override
        public void onWCFTaskCompleted(String json) {
            // StoreReserveInformation returns a count, and the loop runs RefreshAll once per unit:
            // 3 runs three refreshes, while zero or a negative count runs none.
            for (int stored = jobManager.StoreReserveInformation(json, userId, dbManager); stored > 0; stored--) {
                RefreshAll();
            }
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages outside the offscreen range and
     * creates their fragments again through getItem.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        // Constructor to the class
        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Each page gets a new MainHospitalImageFragment that carries only its position, under
            // the key guidePosition.
            Fragment fragment = new MainHospitalImageFragment();
            Bundle args = new Bundle(1);
            args.putInt("guidePosition", position);
            fragment.setArguments(args);

            return fragment;
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            // The page count follows the static list, so notifyDataSetChanged is needed after the
            // list changes.
            return mHospitalImageList.size();
        }
    }

    // FirebaseRemoteConfig
    public void initializeRemoteConfig() {
        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote Config settings with developer mode disabled.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        // Values from remote_config_defaults apply until fetched values are activated.
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // fetch(0) sets a zero-second cache expiry, so every call goes to the server, and on
        // success activateFetched makes the fetched values current. displayRemoteConfigMessage
        // runs either way; after a failure it uses the defaults or earlier values.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.i(TAG, "Firebase remote config fetch succeeded");
                mFirebaseRemoteConfig.activateFetched();
            } else {
                Log.i(TAG, "Firebase remote config fetch failed");
            }
            displayRemoteConfigMessage();
        });
    }

    private void displayRemoteConfigMessage() {
        // The key holds a JSON array of entries. A missing field or malformed text throws
        // JSONException, which skips all remaining entries.
        String remoteConfigJson = mFirebaseRemoteConfig.getString("remote_config_json_key");
        try {
            JSONArray jsonArray = new JSONArray(remoteConfigJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                int remoteConfigId = object.getInt("remoteConfigId");
                boolean remoteConfigEnable = object.getBoolean("remoteConfigEnable");
                boolean remoteConfigAuth = object.getBoolean("remoteConfigAuth");
                String remoteConfigName = object.getString("remoteConfigName");
                int isSideMenuType = object.getInt("remoteConfigType");
                String message = object.getString("message");
                String contentImageUrl = object.getString("imageURL");
                String webURL = object.getString("webURL");
                String androidActivity = object.getString("androidActivity");
                boolean isButton01Visible = object.getBoolean("btn01IsVisible");
                String btnName01 = object.getString("btn01Text");
                String sBtnNameColor = object.getString("btn01TextColor");
                String sBtnBackground = object.getString("btn01Background");
                int btnFunction = object.getInt("btn02Type");
                String btnName02 = object.getString("btn02Text");
                String btnName03 = object.getString("btn03Text");
                boolean sideMenuVisible = object.getBoolean("sideMenuVisible");
                String sideMenuTitle = object.getString("sideMenuTitle");
                String sideMenuTitleColor = object.getString("sideMenuTitleColor");
                String sideMenuMessage = object.getString("sideMenuMessage");
                String cancelDialogMessage = object.getString("cancelDialogMessage");
                String cancelDialogBtn01Text = object.getString("cancelDialogBtn01Text");
                String cancelDialogBtn02Text = object.getString("cancelDialogBtn02Text");

                StringBuilder sbRemoteConfigId = new StringBuilder();
                // Per-entry preference key; for example, remoteConfigId 7 gives strRemoteConfig7.
                // It holds the date of the last do-not-show choice.
                sbRemoteConfigId.append("strRemoteConfig").append(remoteConfigId);

                // Disabled entries add no side menu item and show no dialog.
                if (remoteConfigEnable) {
                    if (sideMenuVisible) {
                        // Types 1 and 3 point the side menu at an activity name, and 2 and 4 at a
                        // web URL. Type 5 uses webURL with its two format slots filled by the
                        // unique key and "5". Other types add no entry but still call
                        // setSideMenuRemoteConfig.
                        switch (isSideMenuType) {
                            case 1:
                            case 3:
                                jobManager.setRemoteConfigSideMenu(sideMenuVisible, sideMenuTitle, sideMenuTitleColor, sideMenuMessage, isSideMenuType, androidActivity, remoteConfigName, cancelDialogMessage, cancelDialogBtn01Text, cancelDialogBtn02Text);
                                break;
                            case 2:
                            case 4:
                                jobManager.setRemoteConfigSideMenu(sideMenuVisible, sideMenuTitle, sideMenuTitleColor, sideMenuMessage, isSideMenuType, webURL, remoteConfigName, cancelDialogMessage, cancelDialogBtn01Text, cancelDialogBtn02Text);
                                break;
                            case 5:
                                jobManager.setRemoteConfigSideMenu(sideMenuVisible, sideMenuTitle, sideMenuTitleColor, sideMenuMessage, isSideMenuType, String.format(Locale.getDefault(), webURL, jobManager.GetUniqueKey(dbManager), "5"), remoteConfigName, cancelDialogMessage, cancelDialogBtn01Text, cancelDialogBtn02Text);
                                break;
                        }

                        jobManager.setSideMenuRemoteConfig(this);
                    }

                    // A dialog shows only when the repeat rule for btn02Type allows it and, for
                    // entries that require authentication, a user row exists.
                    if (getRemoteConfigDateType(btnFunction, sbRemoteConfigId.toString()) && getRemoteConfigAuth(remoteConfigAuth)) {
                        Dialog dialog = new Dialog(mMainActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_remote_config);
                        dialog.setCanceledOnTouchOutside(false);

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialog.getWindow().setAttributes(lp);

                        ViewGroup v = dialog.findViewById(R.id.dialog_remote_config);
                        jobManager.SetFont(v);

                        ImageView imageView = dialog.findViewById(R.id.iv_remote_config);
                        TextView textView = dialog.findViewById(R.id.tv_remote_config_message);
                        LinearLayout layoutMessage = dialog.findViewById(R.id.layout_remote_config_message);
                        LinearLayout layoutButton = dialog.findViewById(R.id.layout_remote_config_btn);
                        LinearLayout layoutButtonType01 = dialog.findViewById(R.id.layout_remote_config_btn_type01);
                        LinearLayout layoutButton01 = dialog.findViewById(R.id.layout_remote_config_01);
                        ToggleButton toggleButton02 = dialog.findViewById(R.id.tb_remote_config_02);
                        ToggleButton toggleButton02Type01 = dialog.findViewById(R.id.tb_remote_config_02_type01);
                        TextView textView02 = dialog.findViewById(R.id.tv_remote_config_02);
                        TextView textView02Type01 = dialog.findViewById(R.id.tv_remote_config_02_type01);
                        Button button01 = dialog.findViewById(R.id.btn_remote_config_01);
                        Button button03 = dialog.findViewById(R.id.btn_remote_config_03);
                        Button button03Type01 = dialog.findViewById(R.id.btn_remote_config_03_type01);

                        // Types 1 and 2 use the text message with the first button row; every
                        // other type uses the image with the second row.
                        if (isSideMenuType == 1 || isSideMenuType == 2) {
                            imageView.setVisibility(View.GONE);
                            layoutButton.setVisibility(View.GONE);
                            layoutMessage.setVisibility(View.VISIBLE);
                            layoutButtonType01.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.VISIBLE);
                            layoutButton.setVisibility(View.VISIBLE);
                            layoutMessage.setVisibility(View.GONE);
                            layoutButtonType01.setVisibility(View.GONE);
                        }

                        if (isButton01Visible) {
                            layoutButton01.setVisibility(View.VISIBLE);
                            button01.setText(btnName01);

                            // Empty text keeps the layout's colour. Otherwise the text must be a
                            // colour that Color.parseColor accepts, such as #RRGGBB.
                            if (!sBtnNameColor.equals("")) {
                                button01.setTextColor(Color.parseColor(sBtnNameColor));
                            }

                            if (!sBtnBackground.equals("")) {
                                button01.setBackgroundColor(Color.parseColor(sBtnBackground));
                            }
                        } else {
                            layoutButton01.setVisibility(View.GONE);
                        }

                        textView.setText(message);
                        textView02.setText(btnName02);
                        textView02Type01.setText(btnName02);
                        button03.setText(btnName03);
                        button03Type01.setText(btnName03);

                        // Button 1 acts by type, like the side menu: 1 and 3 open the configured
                        // activity, 2 and 4 open the web screen with the URL, and 5 opens it with
                        // the URL filled in. Other types do nothing.
                        button01.setOnClickListener(view -> {
                            switch (isSideMenuType) {
                                case 1:
                                case 3:
                                    // activity 바로가기
                                    dialog.dismiss();
                                    selectSideMenuButton(androidActivity);
                                    break;
                                case 2:
                                case 4:
                                    // 웹 화면 열기
                                    dialog.dismiss();
                                    Intent intent = new Intent(mMainActivity, RemoteConfigWebActivity.class);
                                    // 데이터 전달
                                    intent.putExtra("webURL", webURL);
                                    intent.putExtra("title", remoteConfigName);
                                    intent.putExtra("dialogMessage", cancelDialogMessage);
                                    intent.putExtra("btn01Text", cancelDialogBtn01Text);
                                    intent.putExtra("btn02Text", cancelDialogBtn02Text);
                                    // 액티비티 시작
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                                    break;
                                case 5:
                                    // 사용자 키를 포함한 웹 화면 열기
                                    dialog.dismiss();
                                    Intent intent1 = new Intent(mMainActivity, RemoteConfigWebActivity.class);
                                    // 데이터 전달
                                    intent1.putExtra("webURL", String.format(Locale.getDefault(), webURL, jobManager.GetUniqueKey(dbManager), "5"));
                                    intent1.putExtra("title", remoteConfigName);
                                    intent1.putExtra("dialogMessage", cancelDialogMessage);
                                    intent1.putExtra("btn01Text", cancelDialogBtn01Text);
                                    intent1.putExtra("btn02Text", cancelDialogBtn02Text);
                                    // 액티비티 시작
                                    startActivity(intent1);
                                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                                    break;
                            }
                        });

                        // The label and toggle in each row write the same key. Checked stores
                        // today's text from DataUtil.getToDay, which getRemoteConfigDateType
                        // compares against; unchecked stores an empty string.
                        textView02.setOnClickListener(view -> {
                            if (toggleButton02.isChecked()) { // on
                                toggleButton02.setChecked(false);
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), ""));
                            } else { // off
                                toggleButton02.setChecked(true);
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), DataUtil.getToDay()));
                            }
                        });

                        toggleButton02.setOnClickListener(view -> {
                            if (toggleButton02.isChecked()) { // on
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), DataUtil.getToDay()));
                            } else { // off
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), ""));
                            }
                        });

                        textView02Type01.setOnClickListener(view -> {
                            if (toggleButton02Type01.isChecked()) { // on
                                toggleButton02Type01.setChecked(false);
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), ""));
                            } else { // off
                                toggleButton02Type01.setChecked(true);
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), DataUtil.getToDay()));
                            }
                        });

                        toggleButton02Type01.setOnClickListener(view -> {
                            if (toggleButton02Type01.isChecked()) { // on
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), DataUtil.getToDay()));
                            } else { // off
                                dbManager.setSharedPreferenceValue(new SharedPreferenceData(sbRemoteConfigId.toString(), ""));
                            }
                        });

                        button03.setOnClickListener(view -> dialog.dismiss());

                        button03Type01.setOnClickListener(view -> dialog.dismiss());

                        // The dialog opens only once the image has loaded, so an entry with an
                        // image URL shows nothing until then.
                        Glide.with(this)
                                .asBitmap()
                                .load(contentImageUrl)
                                .into(new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        imageView.setImageBitmap(bitmap);

                                        dialog.show();
                                    }
                                });

                        // An empty image URL shows the dialog right away, without waiting for
                        // Glide.
                        if (contentImageUrl.equals("")) {
                            dialog.show();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean getRemoteConfigDateType(int remoteConfigDateType, String key) {
        // Returns whether the dialog may show: type 1 once per day, type 2 after seven days, type
        // 3 after thirty, and any other type every time.
        boolean requestRemoteConfig = false;
        switch (remoteConfigDateType) {
            case 1: // 1일 마다 요청
                // Shows unless the stored value equals today's text. An empty key differs from
                // today, so it shows.
                requestRemoteConfig = !dbManager.getSharedPreferenceValue(new SharedPreferenceData(key, "")).equals(DataUtil.getToDay());
                break;
            case 2: // 7일(1주일) 마다 요청
                if (!dbManager.getSharedPreferenceValue(new SharedPreferenceData(key, "")).equals("")) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                        Date currentDate = format.parse(DataUtil.getToDay());
                        Date mConfigDate = format.parse(dbManager.getSharedPreferenceValue(new SharedPreferenceData(key, "")));

                        // Rounded gap in days between today and the stored date. A date stored
                        // seven days ago gives 7, and 7 > 6 shows the dialog; six days ago gives 6
                        // and keeps it hidden. Rounding absorbs the one-hour difference across a
                        // daylight saving change.
                        long diff = currentDate.getTime() - mConfigDate.getTime();
                        long day = Math.round(diff / (24 * 60 * 60 * 1000.0));

                        requestRemoteConfig = day > 6;
                    } catch (ParseException e) {
                        // A stored value that does not parse as yyyyMMdd leaves the result false,
                        // so the dialog stays hidden.
                        e.printStackTrace();
                    }
                } else {
                    requestRemoteConfig = true;
                }
                break;
            case 3: // 30일(1개월) 마다 요청
                if (!dbManager.getSharedPreferenceValue(new SharedPreferenceData(key, "")).equals("")) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                        Date currentDate = format.parse(DataUtil.getToDay());
                        Date mConfigDate = format.parse(dbManager.getSharedPreferenceValue(new SharedPreferenceData(key, "")));

                        long diff = currentDate.getTime() - mConfigDate.getTime();
                        long day = Math.round(diff / (24 * 60 * 60 * 1000.0));

                        // Same as the weekly rule with a 30-day gap: 30 > 29 shows the dialog.
                        requestRemoteConfig = day > 29;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    requestRemoteConfig = true;
                }
                break;
            default: // 매번 요청
                requestRemoteConfig = true;
                break;
        }

        return requestRemoteConfig;
    }

    public boolean getRemoteConfigAuth(boolean remoteConfigAuth) {
        // Entries that do not require authentication always pass; otherwise at least one user row
        // must exist.
        boolean requestRemoteConfig = true;
        if (remoteConfigAuth) {
            Cursor cursor = dbManager.GetUserInformation();
            cursor.moveToFirst();

            requestRemoteConfig = cursor.getCount() > 0; // 인증한 회원 있음
            cursor.close();
        }

        return requestRemoteConfig;
    }

    // 계정 선택 다이얼로그 보여주기
    private void showAccountSelectDialog() {
        // The add and cancel listeners are fields set up when the instance is built, so they exist
        // here. They read mAccountSelectDialog when clicked, after it has been assigned.
        mAccountSelectDialog = new AccountSelectDialog(this, android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, true);
        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(data -> {
            // Uses the picked user's id both for the reception lookup and for the questionnaire
            // extra, whereas the single-user path uses the main user.
            Cursor cur = dbManager.GetReceptionC(0, data.getUserId());
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                HWCheckupId = cur.getString(0);
            } else {
                HWCheckupId = "";
            }

            cur.close();

            mAccountSelectDialog.dismiss();

            Intent intent = new Intent(MainActivity.this, MunjinActivity.class);

            // 데이터 전달
            Bundle extras = new Bundle();
            extras.putString("HWCheckupId", HWCheckupId);
            extras.putInt("selectedUserId", data.getUserId());
            intent.putExtras(extras);

            // 액티비티 시작
            MainActivity.this.startActivity(intent);

            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        });
        mAccountSelectDialog.show();
    }

    // 사용자 추가
    private final View.OnClickListener addButtonListener = v -> {
        // Closes the picker before opening family account management.
        mAccountSelectDialog.dismiss();

        // 가족 계정관리 화면 이동
        startActivity(new Intent(MainActivity.this, UserAccountFamilySelectionActivity.class));
    };

    // 취소 버튼
    private final View.OnClickListener cancelButtonListener = v -> mAccountSelectDialog.dismiss();
}
