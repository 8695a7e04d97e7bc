/*
 * These Robolectric tests drive the app's messaging, smart check-up, health-wallet and QR-report
 * screens through AppRun. Each test signs in first: a first run, a stored account, then a launch
 * to MainActivity. It then taps views, follows each started activity with run.follow, and lets
 * background work finish with AppRun.settle. Incoming messages are written straight into the
 * hospital database through JobManager's parse methods. Outgoing traffic is read back from
 * StandInServer.messages() and requests(). The chat's WebView is checked through the HTML it last
 * loaded, and its "HealthWallet" JavaScript interface is called by reflection. The BarcodeDetector
 * shadow keeps the detector that the scan screen builds, so scan can only run after qrScreen has
 * opened that screen.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rensavik.mobile.hospital.library.activity.DocTocActivity;
import rensavik.mobile.hospital.library.activity.DocTocListActivity;
import rensavik.mobile.hospital.library.activity.HWMessageAddActivity;
import rensavik.mobile.hospital.library.activity.HWMessageImageActivity;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;

import stubs.server.StandInServer;

/** Smart check-up, messages with the hospital (inbox, conversation, new inquiry, images), health-wallet menu, QR reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR", shadows = CheckupMessagesTest.OperationalBarcodeDetector.class)
public class CheckupMessagesTest {

    /**
     * The user's unique key, built from the name, birth date and phone number. Sent messages are
     * compared against it after lowercasing, and it is passed into the check-up notice and the QR
     * report text.
     */
    private static final String UK = StandInServer.uniqueKey("홍길동", "19800515", "01012345678");

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /** The next screen the activity asked for (permission prompts left aside). */
    private static String nextScreen(Activity activity) {
        // getNextStartedActivity removes intents from the queue in the order they were started.
        // Intents with no component, such as implicit system requests, are skipped until one
        // naming a screen turns up. The result is null once the queue is empty.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        // The greedy ".*\\." strips everything up to the last dot, so
        // "a.b.HospitalReserveActivity" becomes "HospitalReserveActivity".
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static String now(String pattern) {
        // With "yyyy-MM-dd" this gives today's date, so seeded messages are dated today and sort
        // by the time suffix the caller appends.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** First run, then the user's account stored as the certification does, then a later launch to MainActivity. */
    private static AppRun signedIn() {
        // The order matters. The first launch, with an empty setup callback, runs the first-run
        // path. signUp then stores the account. Only a launch after that reaches MainActivity.
        new AppRun().launch(s -> { });
        AppRun.signUp();
        return new AppRun().launchToMain();
    }

    /** The user comes back to the main screen (it resumes and asks the services again). */
    private static void backToMain(AppRun run) {
        // Pausing and resuming the top activity runs its resume path again, so it repeats its
        // service queries. The 3000 ms settle gives those requests time to answer before the test
        // reads the screen.
        run.stack.get(run.stack.size() - 1).pause().resume();
        AppRun.settle(3000);
    }

    /**
     * The click goes to the current top activity. The first settle lets the handler start the next
     * screen, follow returns that screen (or the current top), and the second settle lets it load.
     */
    private static Activity click(AppRun run, int id) {
        run.top().findViewById(id).performClick();
        AppRun.settle(1000);
        Activity next = run.follow();
        AppRun.settle(1500);
        return next;
    }

    private static Dialog dialog() {
        // Only the most recently shown dialog is returned, and it must still be showing, so a
        // dismissed dialog is never read by mistake.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The chat page of the conversation, as the WebView was given it. */
    private static String page(Activity chat) {
        // The chat renders its HTML with loadDataWithBaseURL. Each call returns the latest render,
        // so checks made after a send see the updated page.
        return shadowOf((WebView) chat.findViewById(R.id.wv_xsl)).getLastLoadDataWithBaseURL().data;
    }

    /** Plays the chat page: calls its JavaScript bridge method as a tap on a link would. */
    private static void bridge(Activity chat, String method, String... args) throws Exception {
        // The page's JavaScript reaches the bridge under the name "HealthWallet". The method is
        // found by name with one String parameter per argument. setAccessible lets invoke work
        // even when the bridge class is not public, and the 300 ms settle runs whatever the call
        // posts.
        Object bridge = shadowOf((WebView) chat.findViewById(R.id.wv_xsl)).getJavascriptInterface("HealthWallet");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        AppRun.settle(300);
    }

    private static String attr(String html, String element, String name) {
        Matcher m = Pattern.compile(element + "[^>]*" + name + "=\"([^\"]*)\"").matcher(html);
        assertTrue(element + " " + name, m.find());
        return m.group(1);
    }

    private static int count(Cursor cursor) {
        // The count is read before the cursor is closed, so callers can pass a fresh query result
        // and leak nothing.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    // ------------------------------------------------------------------ messages

    /** A doctor's reply and a check-up notice arrive (stored as the push handler stores them); the inbox lists both. */
    private static void receiveMessages(DBManager db) {
        // The doctor's text reply ("T", doctor D001, hospital code 100) is dated 09:00 and the T02
        // notice 08:00. With newest first, the reply is row 0 and the notice row 1.
        int main = db.getUserIdMain();
        JobManager.getInstance().ParseHWMessage("검사 결과는 정상입니다.", "T", now("yyyy-MM-dd") + " 09:00:00", "D001", "100", main, db);
        JobManager.getInstance().ParseHWMessageP2("건강검진 예약이 완료되었습니다.", now("yyyy-MM-dd") + " 08:00:00", "100", "", "T02", 1, 0, 1,
                "900101", UK, db);
    }

    @Test
    public void inboxListsSendersWithUnreadBadgesSwitchesAccountAndDeletes() {
        AppRun run = signedIn();
        DBManager db = AppRun.hospitalDb();
        receiveMessages(db);
        // A second account with no messages of its own, used when the test switches accounts.
        db.insertInfoUser("홍아들", "20150101", "01012345678", "1", "", "", 1, 1, 0, "");

        Activity inbox = click(run, R.id.layout_main_btn_message);
        assertTrue(inbox instanceof DocTocListActivity);
        ListView list = inbox.findViewById(R.id.lv_doctoc_list);
        // One row per sender: the doctor and the hospital's notices.
        assertEquals(2, list.getAdapter().getCount());
        String text = AppRun.describe(inbox);
        assertTrue(text, text.contains("검사 결과는 정상입니다.") && text.contains("건강검진 예약이 완료되었습니다."));
        // both are unread: one each
        for (int i = 0; i < 2; i++) {
            // getView with a null convertView builds a fresh row each time. Each row's unread
            // badge reads "1" because each sender has one unread message.
            assertEquals("1", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_hwmessage_newcount)).getText().toString());
        }
        // the list asks the messenger service which hospitals it serves; a served one shows the inquiry button
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.fab_inquire).getVisibility());

        // the son's inbox is empty
        inbox.findViewById(R.id.fab_account_main).performClick();
        // Position 1 in the account dialog is expected to be the account added above. Its inbox is
        // empty, so the list shows no rows and the empty-state layout becomes visible.
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.lv_account_select);
        shadowOf(accounts).performItemClick(1);
        AppRun.settle(300);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.layout_hwmessage_none).getVisibility());

        // back to the main account, delete the notices row (swipe, delete, confirm)
        inbox.findViewById(R.id.fab_account_sub).performClick();
        // Position 0 returns to the main account, and its two rows come back.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_account_select)).performItemClick(0);
        AppRun.settle(300);
        assertEquals(2, list.getAdapter().getCount());
        // the stand-in list shows a row's menu on a long press
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0).performClick();
        dialog().findViewById(R.id.btn_ok).performClick();
        AppRun.settle(300);
        // One row remains and it still holds the doctor's reply, so only the notice conversation
        // was deleted.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppRun.describe(inbox).contains("검사 결과는 정상입니다."));
    }

    @Test
    public void conversationShowsStoredMessagesSendsTextAndPhotoAndOpensTheImage() throws Exception {
        AppRun run = signedIn();
        receiveMessages(AppRun.hospitalDb());
        Activity inbox = click(run, R.id.layout_main_btn_message);
        // An extra settle so the inbox has loaded its rows before one is tapped.
        AppRun.settle(1500);
        ListView list = inbox.findViewById(R.id.lv_doctoc_list);
        // newest first: the doctor's reply
        shadowOf(list).performItemClick(0);
        Activity chat = run.follow();
        assertTrue(chat instanceof DocTocActivity);
        assertTrue(page(chat), page(chat).contains("검사 결과는 정상입니다."));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_send_msg).getVisibility());

        // text
        ((EditText) chat.findViewById(R.id.ed_msg)).setText("내일 다시 방문해도 될까요?");
        chat.findViewById(R.id.btn_send).performClick();
        AppRun.settle(1500);
        // Index 0 is the first message sent in this test. It must go to the reply's doctor D001 as
        // a text ("T") message, carrying the user's key.
        Map<String, Object> sent = StandInServer.messages().get(0);
        assertEquals("D001", sent.get("doctorId"));
        assertEquals("T", sent.get("type"));
        // The key is lowercased before comparing, so differences in letter case on the server side
        // do not fail the check.
        assertEquals(UK, String.valueOf(sent.get("uniqueKey")).toLowerCase());
        assertTrue(page(chat).contains("내일 다시 방문해도 될까요?"));
        // After a send the input is cleared. takePhoto depends on this, because an empty field
        // turns the send button into the attach button.
        assertEquals("", ((EditText) chat.findViewById(R.id.ed_msg)).getText().toString());

        // photo: empty text turns the button into "attach"
        takePhoto(chat);
        // The photo is the second outgoing message, of type "I".
        assertEquals("I", StandInServer.messages().get(1).get("type"));
        String html = page(chat);
        // The page shows the stored photo as a file URL ending in .png, although the camera wrote
        // a JPEG.
        String photo = attr(html, "<img", "data-value");
        assertTrue(photo, photo.startsWith("file://") && photo.endsWith(".png"));

        // the page's photo calls ShowImage: the viewer shows it as 1 of 1
        bridge(chat, "ShowImage", attr(html, "<img", "data-type"), attr(html, "<img", "data-id"), photo);
        Activity viewer = run.follow();
        assertTrue(viewer instanceof HWMessageImageActivity);
        // The viewer title is position / total. Here the conversation holds one photo.
        assertEquals("1 / 1", ((TextView) viewer.findViewById(R.id.tv_main_title)).getText().toString());

        // the next text is typed before the reply to this one arrives: the sent one is stored, the draft stays
        EditText input = chat.findViewById(R.id.ed_msg);
        // The new text is set right after the click, before the send completes. The page must show
        // the sent text while the field keeps the draft, so finishing the send must not clear the
        // input.
        input.setText("오후에 가겠습니다.");
        chat.findViewById(R.id.btn_send).performClick();
        input.setText("감사합니다");
        AppRun.settle(1500);
        assertTrue(page(chat).contains("오후에 가겠습니다."));
        assertEquals("감사합니다", input.getText().toString());
    }

    /** The user grants what SDK 35 asks of an app targeting 34 (photos, camera) and takes a picture with the camera app, which answers as a camera app does. */
    private static void takePhoto(Activity chat) throws Exception {
        // Both permissions are granted before the tap, so no permission prompt stops the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registering a handler for ACTION_IMAGE_CAPTURE means package-manager lookups for that
        // intent find a camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        // a phone has a public Pictures folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        chat.findViewById(R.id.btn_send).performClick();
        dialog().findViewById(R.id.btn_open_camera).performClick();
        // The next queued intent must be the capture request opened from the attach dialog's
        // camera button.
        Intent asked = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The result comes back with an empty Intent, so the picture has to be on disk already.
        // The test writes a 64 by 48 JPEG to image.jpg in the external cache directory, where the
        // chat reads it.
        File shot = new File(chat.getExternalCacheDir(), "image.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult delivers RESULT_OK to the chat's onActivityResult, as the camera app
        // returning would.
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent());
        AppRun.settle(1500);
    }

    private static Activity openConversation(AppRun run, int position) {
        Activity inbox = click(run, R.id.layout_main_btn_message);
        // position follows the inbox order, newest sender first.
        shadowOf((ListView) inbox.findViewById(R.id.lv_doctoc_list)).performItemClick(position);
        Activity chat = run.follow();
        assertTrue(chat instanceof DocTocActivity);
        return chat;
    }

    @Test
    public void noticeConversationIsReadOnlyAndItsLinksOpenTheirScreens() throws Exception {
        AppRun run = signedIn();
        DBManager db = AppRun.hospitalDb();
        // the reservation notice (T02) as its push handler stores it: the hospital, then the message
        db.insertHospitalInfo("렌사빅병원", "10001", "100");
        JobManager.getInstance().ParseHWMessageP2("건강검진 예약이 완료되었습니다.", now("yyyy-MM-dd") + " 08:00:00", "100", "", "T02", 1, 0, 1,
                "900101", UK, db);
        // A second hospital notice (E01, telomere results) at 08:30 with no check-up id.
        JobManager.getInstance().ParseHWMessageE01("텔로미어 검사 결과가 도착했습니다.", now("yyyy-MM-dd") + " 08:30:00", "100", "", "E01", 1, 0, 1,
                "", db.getUserIdMain(), db);
        // Both notices come from the same hospital, so they share one conversation, the only row
        // at position 0.
        Activity chat = openConversation(run, 0);
        // A notice conversation has no send bar, so it is read-only.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_send_msg).getVisibility());

        String html = page(chat);
        // The pattern expects data-type and data-value next to each other, in that order.
        // Successive find calls walk the links in page order: the T02 reservation first, then E01.
        Matcher links = Pattern.compile("data-type=\"([^\"]*)\" data-value=\"([^\"]*)\"").matcher(html);
        assertTrue(html, links.find());
        assertEquals("T02", links.group(1));
        // The type and value are passed to StartActivity, as a tap on the link would. nextScreen
        // then pops the screen that was started.
        bridge(chat, "StartActivity", links.group(1), links.group(2));
        assertEquals("HospitalReserveActivity", nextScreen(chat));
        assertTrue(links.find());
        bridge(chat, "StartActivity", links.group(1), links.group(2));
        assertEquals("Menu02HealthRecordsTelomereActivity", nextScreen(chat));
    }

    @Test
    public void photoTheServerRefusesLeavesTheChatAndAPhotoLinkOpensTheViewer() throws Exception {
        AppRun run = signedIn();
        DBManager db = AppRun.hospitalDb();
        // a doctor the messenger service no longer serves sends a photo
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        JobManager.getInstance().ParseHWMessage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "I",
                now("yyyy-MM-dd") + " 09:00:00", "D999", "100", db.getUserIdMain(), db);
        Activity chat = openConversation(run, 0);

        // The server refuses this photo, so the user gets the failure toast.
        takePhoto(chat);
        assertEquals("메시지를 보내지 못했습니다.", ShadowToast.getTextOfLatestToast());
        // Resuming the chat makes it render again. Only the received photo appears, so the refused
        // one never entered the conversation.
        run.stack.get(run.stack.size() - 1).pause().resume();
        assertEquals(1, Pattern.compile("<img").matcher(page(chat)).results().count());

        // the photo's link (the chat's StartActivity form) opens the viewer on that photo
        String photo = attr(page(chat), "<img", "data-value");
        // An "I" link with the file path opens the image viewer, which stays open.
        bridge(chat, "StartActivity", "I", photo);
        Activity viewer = run.follow();
        assertTrue(viewer instanceof HWMessageImageActivity);
        assertFalse(viewer.isFinishing());
        // the refused photo's file stays in the partner's folder, so the viewer pages through both
        assertTrue(((TextView) viewer.findViewById(R.id.tv_main_title)).getText().toString().endsWith(" / 2"));
    }

    @Test
    public void deletingTheOnlyPhotoLeavesAnEmptyChat() throws Exception {
        AppRun run = signedIn();
        DBManager db = AppRun.hospitalDb();
        // the doctor's only message is a photo
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The doctor's only message is a photo, so deleting it leaves the conversation empty.
        JobManager.getInstance().ParseHWMessage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "I",
                now("yyyy-MM-dd") + " 09:00:00", "D001", "100", db.getUserIdMain(), db);
        Activity chat = openConversation(run, 0);
        bridge(chat, "StartActivity", "I", attr(page(chat), "<img", "data-value"));
        Activity viewer = run.follow();
        assertTrue(viewer instanceof HWMessageImageActivity);
        viewer.findViewById(R.id.btn_delete_image).performClick();
        // Deletion needs the confirm dialog's OK. After that the viewer finishes and follow
        // returns the chat underneath.
        dialog().findViewById(R.id.btn_ok).performClick();
        // the viewer closes and the chat, back on top, shows the now empty conversation
        assertEquals(chat, run.follow());
        assertFalse(page(chat), page(chat).contains("<img"));
    }

    @Test
    public void newInquiryGoesToTheChosenDoctorAndIsStored() {
        AppRun run = signedIn();
        Activity inbox = click(run, R.id.layout_main_btn_message);
        Activity add = click(run, R.id.fab_inquire);
        assertTrue(add instanceof HWMessageAddActivity);
        // Extra settle so the doctor list loaded from the messenger service fills the spinner.
        AppRun.settle(1000);
        Spinner doctors = add.findViewById(R.id.spinner_servicedoctor);
        // Two doctors are served. Selecting position 1 makes the inquiry go to D002, as the
        // request check below shows.
        assertEquals(2, doctors.getAdapter().getCount());
        doctors.setSelection(1);
        AppRun.settle(200);

        ((EditText) add.findViewById(R.id.ed_memo)).setText("위내시경 결과 상담을 받고 싶습니다.");
        add.findViewById(R.id.layout_send_hwmessage).performClick();
        AppRun.settle(1500);
        Map<String, Object> sent = StandInServer.messages().get(0);
        assertEquals("D002", sent.get("doctorId"));
        assertEquals("위내시경 결과 상담을 받고 싶습니다.", sent.get("contents"));
        // Success is reported in a guide dialog, and its OK closes the inquiry screen.
        Dialog done = dialog();
        assertEquals("메시지를 보냈습니다.", dialogText(done, R.id.tv_guide_msg));
        done.findViewById(R.id.btn_ok).performClick();
        assertTrue(add.isFinishing());

        // follow returns to the inbox. After it reloads, the inbox lists the new message with the
        // chosen doctor's name.
        run.follow();
        AppRun.settle(1500);
        String text = AppRun.describe(inbox);
        assertTrue(text, text.contains("위내시경 결과 상담을 받고 싶습니다.") && text.contains("이가정"));
    }

    @Test
    public void emptyInquiryIsNotSent() {
        AppRun run = signedIn();
        click(run, R.id.layout_main_btn_message);
        Activity add = click(run, R.id.fab_inquire);
        AppRun.settle(1000);
        // The send tap is made with an empty memo.
        add.findViewById(R.id.layout_send_hwmessage).performClick();
        AppRun.settle(500);
        // The empty memo gets a guide dialog, and no message request reaches the server.
        assertEquals("메시지를 입력해 주세요.", dialogText(dialog(), R.id.tv_guide_msg));
        assertTrue(StandInServer.messages().isEmpty());
    }

    // ------------------------------------------------------------------ smart check-up

    private static Map<String, Object> room(String name, String status, String group, String id, String waiting, String turn, String results) {
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("RName", name);
        room.put("RStatus", status);
        room.put("RGId", group);
        room.put("RId", id);
        room.put("WCnt", waiting);
        room.put("Turn", turn);
        room.put("ExistTResult", results.isEmpty() ? "0" : "1");
        List<Object> rows = new ArrayList<>();
        if (!results.isEmpty()) {
            rows.add(Map.of("TName", "신장", "Result", results));
        }
        room.put("results", rows);
        return room;
    }

    /**
     * Only the pages the ViewPager has attached are children, so the search covers just those. It
     * throws when no attached page shows the room name.
     */
    private static View page(ViewPager pager, String roomName) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView name = page.findViewById(R.id.tv_testroom_name);
            if (name != null && name.getText().toString().equals(roomName)) {
                return page;
            }
        }
        throw new AssertionError("no page " + roomName);
    }

    @Test
    public void checkupDayShowsEachRoomTheProgressAndAFinishedRoomsResults() {
        // the reservation is for today; the patient has checked in at the desk and gone through two rooms
        Map<String, Object> checkup = StandInServer.checkup("900101");
        // dayOffset 0 makes the reservation today. It is set before sign-in; the status and rooms
        // are set afterwards, and backToMain makes the main screen ask again.
        checkup.put("dayOffset", 0);
        AppRun run = signedIn();
        checkup.put("CStatus", "30");
        // Two rooms with status 30 are finished. The blood-draw room has status 10 with 3 waiting
        // and turn 2, and the endoscopy room has status 05.
        checkup.put("rooms", List.of(
                room("기초검사실", "30", "1", "11", "0", "0", "172.3 cm"),
                room("신체계측실", "30", "1", "14", "0", "0", ""),
                room("채혈실", "10", "2", "12", "3", "2", ""),
                room("내시경실", "05", "3", "13", "4", "0", "")));
        backToMain(run);

        Activity helper = click(run, R.id.layout_main_btn_helper);
        assertEquals("Menu03SmartCheckUpActivity", helper.getClass().getSimpleName());
        ViewPager pager = helper.findViewById(R.id.viewpager_smart_checkup_today);
        assertEquals(View.VISIBLE, helper.findViewById(R.id.layout_smart_checkup_today).getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        // it opens on the room where the patient waits: turn 2
        assertEquals(2, pager.getCurrentItem());
        assertTrue(AppRun.describe(helper), AppRun.describe(helper).contains("채혈실"));
        // 2 of 4 rooms done: the bar and the text count the same rooms
        assertEquals("2 / 4", ((TextView) helper.findViewById(R.id.tv_smart_checkup_today_progress)).getText().toString());
        TextView percent = helper.findViewById(R.id.tv_smart_checkup_today_percentage);
        for (int i = 0; i < 200 && !percent.getText().toString().equals("50%"); i++) {
            AppRun.settle(200);
        }
        assertEquals("50%", percent.getText().toString());

        // back to the first room: it is done and has results
        helper.findViewById(R.id.layout_btn_testroom_prev).performClick();
        helper.findViewById(R.id.layout_btn_testroom_prev).performClick();
        AppRun.settle(500);
        page(pager, "기초검사실").findViewById(R.id.layout_testroom_test_results).performClick();
        AppRun.settle(1500);
        // The results dialog is found under the fragment tag "addons_fragment". Its text must
        // include the value given to the first room.
        DialogFragment results = (DialogFragment)
                ((FragmentActivity) helper).getSupportFragmentManager().findFragmentByTag("addons_fragment");
        StringBuilder text = new StringBuilder();
        collect(results.getView(), text);
        assertTrue(text.toString(), text.toString().contains("172.3 cm"));
    }

    /**
     * Walks the view tree depth first, adding each TextView's text (buttons and edit fields too)
     * followed by a newline. A null view adds nothing.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Activity sideMenu(AppRun run, String tag) {
        // The row is found by tag anywhere in the top activity's decor view, which includes the
        // side menu.
        View row = run.top().getWindow().getDecorView().findViewWithTag(tag);
        row.performClick();
        AppRun.settle(1000);
        Activity next = run.follow();
        AppRun.settle(1500);
        return next;
    }

    @Test
    public void upcomingReservationOffersCallItemsAndQuestionnaire() {
        AppRun run = signedIn();
        // the reservation's test items come with the reservation push (T02), stored as its handler stores them
        AppRun.hospitalDb().insertReceptionCItem("10001_900101", "위내시경", 1);
        Activity checkup = sideMenu(run, "smart_checkup");
        assertEquals("Menu03SmartCheckUpActivity", checkup.getClass().getSimpleName());
        ListView list = checkup.findViewById(R.id.listView_smart_checkup_reserve_item);
        View row = null;
        // The list can hold other kinds of rows, so the first row that has a call button is taken.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (view.findViewById(R.id.layout_checkup_reserve_item_call) != null) {
                row = view;
            }
        }
        assertNotNull(row);
        // The row counts down to the reservation day from the server's record, and shows that
        // record's hospital name.
        assertEquals("D-3", ((TextView) row.findViewById(R.id.tv_checkup_reserve_item_due_day)).getText().toString());
        assertEquals("렌사빅병원", ((TextView) row.findViewById(R.id.tv_checkup_reserve_item_hospital_name)).getText().toString());

        row.findViewById(R.id.layout_checkup_reserve_item_call).performClick();
        Intent call = shadowOf(checkup).getNextStartedActivity();
        // The call button starts an intent whose data is a tel: URI for the hospital's number.
        assertEquals("tel:0212345678", call.getDataString());

        row.findViewById(R.id.layout_checkup_reserve_item_todo).performClick();
        StringBuilder items = new StringBuilder();
        // The to-do dialog lists the test item stored above.
        collect(dialog().getWindow().getDecorView(), items);
        assertTrue(items.toString(), items.toString().contains("위내시경"));
        dialog().findViewById(R.id.btn_ok).performClick();

        row.findViewById(R.id.layout_checkup_reserve_item_munjin).performClick();
        Intent munjin = shadowOf(checkup).getNextStartedActivity();
        // The questionnaire gets the reception item's check-up id and the main account's user id.
        assertEquals("rensavik.mobile.hospital.library.activity.MunjinActivity", munjin.getComponent().getClassName());
        assertEquals("10001_900101", munjin.getStringExtra("HWCheckupId"));
        assertEquals(AppRun.hospitalDb().getUserIdMain(), munjin.getIntExtra("selectedUserId", -1));
    }

    // ------------------------------------------------------------------ health wallet

    @Test
    public void healthWalletMenuOpensEachWallet() {
        AppRun run = signedIn();
        Activity wallet = click(run, R.id.layout_main_btn_health_note);
        assertEquals("HealthWalletListActivity", wallet.getClass().getSimpleName());
        // Each entry holds the view id, the simple name of the expected screen and the expected
        // TestCategoryId extra (null where none is sent). For example, the kidney wallet expects
        // the notepad with "2".
        Object[][] entries = {
                {R.id.layout_liver_wallet, "Menu02HealthRecordsNotepadActivity", "1"},
                {R.id.layout_kidney_wallet, "Menu02HealthRecordsNotepadActivity", "2"},
                {R.id.layout_my_wallet, "Menu02HealthRecordsNotepadActivity", "999"},
                {R.id.layout_glucose_wallet, "UserTestResultS01GlucoseActivity", null},
                {R.id.layout_blood_pressure_wallet, "UserTestResultS02BloodPressureActivity", null},
                {R.id.layout_telomere_result, "Menu02HealthRecordsTelomereActivity", null}};
        for (Object[] entry : entries) {
            wallet.findViewById((Integer) entry[0]).performClick();
            Intent next = shadowOf(wallet).getNextStartedActivity();
            // Matching on "." plus the name keeps a shorter class name from matching the tail of a
            // longer one.
            assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("." + entry[1]));
            assertEquals(entry[2], next.getStringExtra("TestCategoryId"));
            if (entry[2] != null) {
                // For the notepad entries, JobManager's current category must match the extra that
                // was sent.
                assertEquals(entry[2], JobManager.getInstance().GetCurrentTestCategory());
            }
        }
        // the notepad opened for real shows the kidney wallet
        wallet.findViewById(R.id.layout_kidney_wallet).performClick();
        AppRun.settle(500);
        Activity kidney = run.follow();
        assertTrue(AppRun.describe(kidney), AppRun.describe(kidney).contains("신장"));
    }

    @Test
    public void bookmarkScreenStoresTheChosenWallet() {
        // The returned run is not used. Only the account that signedIn stored matters here.
        signedIn();
        // nothing in the app opens the bookmark screen; it is started the way its caller's request code expects
        AppRun run = new AppRun();
        Activity bookmark = run.start(new Intent(RuntimeEnvironment.getApplication(),
                rensavik.mobile.hospital.library.activity.HealthWalletListBookmarkActivity.class));
        // The choice is tapped kidney, liver, kidney. The last tap wins, so "2" is stored,
        // replacing the default "0".
        bookmark.findViewById(R.id.layout_kidney_wallet).performClick();
        bookmark.findViewById(R.id.layout_liver_wallet).performClick();
        bookmark.findViewById(R.id.layout_kidney_wallet).performClick();
        bookmark.findViewById(R.id.layout_btn_complete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bookmark).getResultCode());
        assertEquals("2", AppRun.hospitalDb().getSharedPreferenceValue(new SharedPreferenceData("numBookmarkMenu", "0")));
    }

    // ------------------------------------------------------------------ QR report

    /**
     * Google Play services' part: on a phone the barcode module is installed and the detector answers that it works.
     * The run keeps the detector the screen built so that it can hand it what the camera scans.
     */
    @Implements(BarcodeDetector.class)
    public static class OperationalBarcodeDetector {
        /**
         * Shared with scan. It holds the most recent detector whose isOperational was called.
         */
        static BarcodeDetector last;

        @RealObject
        BarcodeDetector real;

        /**
         * Returning true lets the screen go on as if the barcode module were installed.
         */
        @Implementation
        public boolean isOperational() {
            last = real;
            return true;
        }
    }

    /** The camera's part: the detector hands the processor the QR code it has read. */
    @SuppressWarnings("unchecked")
    private static void scan(String text) throws Exception {
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        Detector.Processor<Barcode> processor = null;
        // The processor is the Detector field typed Detector.Processor. If several match, the last
        // one wins. The field is read from the detector the screen built.
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                processor = (Detector.Processor<Barcode>) f.get(OperationalBarcodeDetector.last);
            }
        }
        // The detections hold the single QR code, empty frame metadata and an operational flag of
        // true.
        processor.receiveDetections(new Detector.Detections<>(items,
                new Frame.Metadata(), true));
        AppRun.settle(500);
    }

    private static Activity qrScreen(AppRun run) {
        Activity reports = sideMenu(run, "qr_report");
        assertEquals("Menu02HealthRecordsQRReportActivity", reports.getClass().getSimpleName());
        Activity scanner = click(run, R.id.btn_qr_code_scan);
        assertEquals("QRCodeScanActivity", scanner.getClass().getSimpleName());
        return scanner;
    }

    @Test
    public void scannedReportIsDownloadedStoredAndOpened() throws Exception {
        AppRun run = signedIn();
        Activity scanner = qrScreen(run);

        // The fields are separated by underscores: a prefix, the date, an encoded hospital name, a
        // type code, the user's key and report id R001.
        scan("HWLAB_20261201_%EB%A0%8C%EC%82%AC%EB%B9%85%EB%B3%91%EC%9B%90_BL_" + UK + "_R001");
        Dialog ask = dialog();
        assertTrue(dialogText(ask, R.id.tv_dialog_msg), dialogText(ask, R.id.tv_dialog_msg).contains("렌사빅병원"));
        ask.findViewById(R.id.btn_ok).performClick();
        // Waits up to 30 rounds of 300 ms until the latest dialog has a tv_dialog_msg view again.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg) == null; i++) {
            AppRun.settle(300);
        }
        Dialog done = dialog();
        assertEquals("결과지를 받았습니다.", dialogText(done, R.id.tv_dialog_msg));
        // The report's path is built from the hospital name, the date and the report id. The
        // database must hold one row for R001, and the PDF under the default folder must not be
        // empty.
        String path = "/Report/QRREPORT_렌사빅병원_20261201_R001.pdf";
        assertEquals(1, count(AppRun.hospitalDb().GetInfoQRCodeReport("R001")));
        File pdf = new File(rensavik.mobile.hospital.library.common.SystemUtil.getDefaultFolderPath() + path);
        assertTrue(pdf.getPath(), pdf.length() > 0);

        // OK hands the report back; the report list opens it once the user lets it read the file
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        done.findViewById(R.id.btn_ok).performClick();
        assertEquals(path, shadowOf(scanner).getResultIntent().getStringExtra("reportPath"));
        // the result goes back to the report list (as AppRun.follow hands it, without taking the viewer intent it starts)
        Activity reports = run.stack.get(run.stack.size() - 2).get();
        shadowOf(reports).receiveResult(scanner.getIntent(), Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent open = shadowOf(reports).getNextStartedActivity();
        while (open != null && !Intent.ACTION_VIEW.equals(open.getAction())) {
            open = shadowOf(reports).getNextStartedActivity();
        }
        assertNotNull(open);
        assertTrue(open.getDataString(), open.getDataString().endsWith(".pdf"));
    }

    @Test
    public void qrCodeThatIsNotAReportIsRefused() throws Exception {
        AppRun run = signedIn();
        qrScreen(run);
        // "A_B" has too few fields to be a report. It gets the guide dialog, and no request is
        // sent to the qr-code/company path.
        scan("A_B");
        assertEquals("올바른 결과지 QR 코드가 아닙니다.", dialogText(dialog(), R.id.tv_guide_msg));
        assertTrue(StandInServer.requests().stream().noneMatch(c -> String.valueOf(c.get("path")).contains("qr-code/company")));
    }

    @Test
    public void cameraStartsOnceTheUserAllowsIt() throws Exception {
        AppRun run = signedIn();
        // the phone has a front camera (0) and a back camera (1)
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        Activity scanner = qrScreen(run);
        SurfaceView preview = scanner.findViewById(R.id.CameraView);
        SurfaceHolder holder = preview.getHolder();
        // the system creates the preview surface; the screen asks for the camera
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(Arrays.asList(shadowOf(scanner).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // the user allows it (storage is not asked of an app that keeps its reports in its own folder)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 3 with grant result 0, which is PackageManager.PERMISSION_GRANTED.
        scanner.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        AppRun.settle(500);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the next time the camera is already allowed: the preview starts without asking for it
        scanner.finish();
        run.follow();
        Activity again = click(run, R.id.btn_qr_code_scan);
        SurfaceView againPreview = again.findViewById(R.id.CameraView);
        for (SurfaceHolder.Callback callback : shadowOf(againPreview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(againPreview.getHolder());
        }
        assertFalse(Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
    }
}
