/*
 * Receives Firebase push messages, stores their payloads in a per-hospital database and alerts the
 * user. onMessageReceived dispatches on the payload's "resultType" to a sendNotification method.
 * That method opens the database for the message's "appCode", for most types matches "uniqueKey"
 * against stored users, and rejoins split payloads through CheckTempResult. A Notify or receive
 * helper then parses and stores the data through DBManager and JobManager, alerts in the
 * foreground or posts a system notification in the background, and refreshes the screen on top.
 * The helpers read the dbManager and globalApplication fields set by the handler, so the handler
 * must run first.
 */
package rensavik.mobile.hospital.library.googleservice;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.DocTocActivity;
import rensavik.mobile.hospital.library.activity.DocTocListActivity;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsCheckupReportActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsTelomereActivity;
import rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity;
import rensavik.mobile.hospital.library.activity.SplashScreenActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.control.BackgroundToast;
import rensavik.mobile.hospital.library.control.CallPatientToastFG;
import rensavik.mobile.hospital.library.control.DoubleCertificationDialog;
import rensavik.mobile.hospital.library.control.HelperCheckOutDialogActivity;
import rensavik.mobile.hospital.library.control.HospitalBranchGuideDialogActivity;
import rensavik.mobile.hospital.library.control.WaitingManagerCallDialog;
import rensavik.mobile.hospital.library.control.WaitingManagerReceptionDialog;

/**
 * dbManager is assigned in every sendNotification method except the B01 path, which touches no
 * hospital database. globalApplication is assigned in onMessageReceived before any dispatch.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";

    private final String SERVICE_NAME = "api/accounts%s";
    /**
     * Relative path of the mapping request. The single %s takes the hospital number, so hosNo "H1"
     * yields "api/test-results/hospitals/H1/mappings", which is appended to the fixed service base
     * before the request in sendNotification1 and sendNotificationR01.
     */
    private static final String SERVICE_NAME_MAPPING_CODE = "api/test-results/hospitals/%s/mappings";

    /**
     * Singleton helper fetched once in the constructor. It resolves users' unique keys, parses and
     * stores received results and messages into the database passed to it, and plays the alarm
     * sound and vibration used by the foreground branches.
     */
    private final JobManager jobManager;
    /**
     * Refetched from getSystemService each time a notification is about to be posted, so no method
     * depends on an earlier call having filled it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Per-hospital database, reopened by each handler for the name that dbCommonManager gives for
     * the message's numeric app code. Helpers called later for the same message use whatever this
     * holds, so it must be opened before any of them runs.
     */
    private DBManager dbManager;
    /**
     * Opened once on "HWCommon.db" and shared by every message. It turns an app code into a
     * hospital database name or a hospital name, and it reports the active hospital's app code,
     * which decides between the same-hospital and other-hospital branches.
     */
    private final DBCommonManager dbCommonManager;
    /**
     * Set from getApplication() only when a message carries a data payload. The Notify helpers
     * call IsForeground() on it and combine the answer with isRunningInForeground, so both must
     * report foreground for the in-app branch.
     */
    private ApplicationContextProvider globalApplication;
    /**
     * Shared id for most posted notifications, so a newer one replaces the one before it in the
     * shade. ShowNotiMsgSmartCheckup posts under a different id, so its alerts do not replace
     * these.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service,
     * which is the main thread. onMessageReceived runs on a background thread, so BackgroundToast
     * runnables are posted here to show their toasts on the main thread.
     */
    private final Handler mHandler;

    /**
     * The service's own context is not attached while its constructor runs, so the common database
     * is opened with ApplicationContextProvider's application context instead of this.
     */
    public FCMMessagingService() {
        super();
        jobManager = JobManager.getInstance();
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
        mHandler = new Handler();
    }

    /**
     * Called by Firebase when the registration token is created or rotated. The new token is saved
     * and the topic subscription renewed through sendRegistrationToServer.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    /**
     * Exact matches for ResultType01, DocTocMsg, A01, A02, B01, E01 and R01 are tested first, then
     * any type starting with "Q". Every other value, including the T types, falls to
     * sendNotification2. A payload without "resultType" makes Objects.requireNonNull throw
     * NullPointerException before any handler runs. Other keys are passed as they are, so a
     * missing key arrives as null and each handler decides whether that ends processing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // An empty data map skips all handling: a notification-only message is just logged below,
        // and globalApplication is not assigned.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The Application object must be an ApplicationContextProvider, or this cast throws
            // ClassCastException. It is stored before dispatch because the Notify helpers read it.
            globalApplication = (ApplicationContextProvider) getApplication();

            // The order of checks matters. "Q" is tested by prefix only after the exact matches,
            // so "Q03" reaches sendNotificationQType, while "T05" or an unmatched value such as
            // "Z1" reaches the final else branch.
            if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("ResultType01")) {
                // ResultType01 carries a raw result string plus reception info. hwresultId names
                // the result and keys its reassembly in CheckTempResult.
                sendNotification1(remoteMessage.getData().get("hosNo"),
                        remoteMessage.getData().get("contentTitle"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("uniqueKey"),
                        remoteMessage.getData().get("testResult"),
                        remoteMessage.getData().get("rcpInfo"),
                        remoteMessage.getData().get("hwresultId"),
                        remoteMessage.getData().get("fragCount"),
                        remoteMessage.getData().get("fragSequence"),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("DocTocMsg")) {
                // DocTocMsg payloads are matched against the user table and rejoined under
                // hwMessageId before NotifyP2_5 shows and stores them.
                sendNotificationP2_5(remoteMessage.getData().get("contentTitle"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("uniqueKey"),
                        remoteMessage.getData().get("doctocMsg"),
                        remoteMessage.getData().get("fragCount"),
                        remoteMessage.getData().get("fragSequence"),
                        remoteMessage.getData().get("hwMessageId"),
                        remoteMessage.getData().get("contentsType"),
                        remoteMessage.getData().get("sendDate"),
                        remoteMessage.getData().get("serverDoctorId"),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("A01")) {
                // A01 and A02 pass no unique key, so they are shown and stored without any
                // user-table match.
                sendNotificationA01(remoteMessage.getData().get("resultType"),
                        remoteMessage.getData().get("contentTitle"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("A02")) {
                sendNotificationA02(remoteMessage.getData().get("resultType"),
                        remoteMessage.getData().get("contentTitle"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("B01")) {
                sendNotificationB01(remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("E01")) {
                // Unlike the other branches, a missing "uniqueKey" is rejected here by
                // Objects.requireNonNull with a NullPointerException before sendNotificationE01
                // runs.
                sendNotificationE01(remoteMessage.getData().get("resultType"),
                        remoteMessage.getData().get("contentInfo"),
                        Objects.requireNonNull(remoteMessage.getData().get("uniqueKey")),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).equals("R01")) {
                // R01 has the same fields as ResultType01, but its result and reception info
                // arrive as Base64 text and are decoded before storing.
                sendNotificationR01( remoteMessage.getData().get("hosNo"),
                        remoteMessage.getData().get("contentTitle"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("uniqueKey"),
                        remoteMessage.getData().get("testResult"),
                        remoteMessage.getData().get("rcpInfo"),
                        remoteMessage.getData().get("hwresultId"),
                        remoteMessage.getData().get("fragCount"),
                        remoteMessage.getData().get("fragSequence"),
                        remoteMessage.getData().get("appCode"));
            } else if (Objects.requireNonNull(remoteMessage.getData().get("resultType")).startsWith("Q")) {
                // Q types use "HWSQMSId" as the reassembly id. They add "showPushAlarm", which the
                // alerting Q handlers compare with "1".
                sendNotificationQType(remoteMessage.getData().get("resultType"),
                        remoteMessage.getData().get("HWSQMSId"),
                        remoteMessage.getData().get("uniqueKey"),
                        remoteMessage.getData().get("orderInfo"),
                        remoteMessage.getData().get("fragCount"),
                        remoteMessage.getData().get("fragSequence"),
                        remoteMessage.getData().get("appCode"),
                        remoteMessage.getData().get("showPushAlarm"));
            } else {
                // The T types and any unmatched type end here. orderInfo is the payload and
                // hwCheckupId its reassembly id; "T02UseNotiFlag" is only read for T02.
                sendNotification2(remoteMessage.getData().get("resultType"),
                        remoteMessage.getData().get("contentInfo"),
                        remoteMessage.getData().get("uniqueKey"),
                        remoteMessage.getData().get("orderInfo"),
                        remoteMessage.getData().get("hwCheckupId"),
                        remoteMessage.getData().get("T02UseNotiFlag"),
                        remoteMessage.getData().get("fragCount"),
                        remoteMessage.getData().get("fragSequence"),
                        remoteMessage.getData().get("appCode"));
            }

        }

        // The notification block is only logged. What the user sees comes from the data payload
        // handling above.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Saves the token in shared preferences under "registrationId". It then subscribes the device
     * to the topic made of the app_code string plus "_ALL", so an app code "ABC" subscribes to
     * "ABC_ALL".
     */
    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "Refreshed token");

        SharedPrefUtil.setString("registrationId", token);

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.app_code) + "_ALL");
    }

    /**
     * Handles ResultType01 in a fixed order: it stops on a null result, confirms that the key
     * belongs to a stored user, fetches the hospital's test code mapping if absent, rejoins pieces
     * through CheckTempResult, and only then calls Notify1. Integer.parseInt(appCode) throws
     * NumberFormatException for a null or non-numeric app code, which ends handling of the
     * message.
     */
    private void sendNotification1(String hosNo, String contentTitle, String contentInfo, String uniqueKey, String testResult,
                                   String rcpInfo, String hwresultId, String fragCount, String fragSequence, String appCode) {
        if (testResult == null)
            return;

        // The hospital database is chosen by the message's app code. A message for app code 101
        // therefore reads and writes the database that dbCommonManager names for 101, even when
        // another hospital is active.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));

        // Scans every stored user and compares that user's unique key with the message key,
        // ignoring case, so "ab12" matches "AB12". With no users or no match, ret stays false and
        // the message is dropped without a trace.
        Cursor cursor = dbManager.GetUserInformation();
        boolean ret = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
            if (uk.equalsIgnoreCase(uniqueKey)) {
                ret = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!ret)
            return;

        // Tabs in the result become CRLF line breaks before reassembly, so "A\tB" becomes
        // "A\r\nB".
        String tempData = testResult.replace("\t", "\r\n");
        // fetch the hospital's test code mapping once if it is not stored yet
        if (!dbManager.CheckLibraryTestMappingCode(hosNo)) {
            // The request runs synchronously on the messaging thread, so the notification for this
            // result waits until it completes or fails.
            String inputLine;
            StringBuilder outputString = new StringBuilder();
            try {
                URL url = new URL("https://ws.service.example/app/" + String.format(SERVICE_NAME_MAPPING_CODE, hosNo));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection != null) {
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-type", "application/json");
                    // Basic authorization joins user and password with a colon and Base64-encodes
                    // them. NO_WRAP keeps the encoded value free of line breaks, which a header
                    // value may not contain.
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "YOUR_API_USER", "YOUR_API_PASSWORD").getBytes("UTF-8"), Base64.NO_WRAP));
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    // getResponseCode sends the request. Any status other than 200 leaves
                    // outputString empty, and new JSONArray("") below then throws JSONException.
                    // Nothing is stored, so the fetch is tried again on the next result for this
                    // hospital.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The body is read as UTF-8 line by line and rejoined with "\n" after each
                        // line.
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        try {
                            while ((inputLine = in.readLine()) != null) {
                                outputString.append(inputLine).append("\n");
                            }
                        } finally {
                            in.close();
                            connection.disconnect();
                        }
                    }
                    connection.disconnect();

                    // The body may be an array wrapped in a string. A quote directly before "[" or
                    // "]" is removed, and every backslash is dropped. For example, the escaped
                    // text [{\"c\":\"1\"}] becomes [{"c":"1"}]. Dropping backslashes also removes
                    // any escape inside values.
                    String jsonData = outputString.toString().replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                    JSONArray json = new JSONArray(jsonData);
                    // An empty array stores nothing and leaves CheckLibraryTestMappingCode false,
                    // so the request repeats on the next result for this hospital.
                    if (json.length() > 0)
                        dbManager.insertLibraryTestMappingCodeHospital(json, hosNo);
                }

            } catch (Exception e) {
                // Network, encoding and JSON failures are only printed. The result is still
                // rejoined and notified without a stored mapping.
                e.printStackTrace();
            }
        }

        // CheckTempResult receives the id, this piece, and its count and sequence, and returns the
        // text to use. An empty return ends handling here, so nothing is stored or shown for that
        // call.
        tempData = dbManager.CheckTempResult(hwresultId, tempData, fragCount, fragSequence);
        if (tempData.equals(""))
            return;

        // The rejoined text is passed on as it is; unlike the R01 path, it is not Base64-decoded
        // here.
        Notify1(hwresultId, hosNo, contentTitle, contentInfo, rcpInfo, tempData, appCode, uniqueKey);
    }

    /**
     * Handles R01 in the same order as sendNotification1: null check, user match, mapping fetch,
     * reassembly. At the end, both the rejoined result and rcpInfo are Base64-decoded before
     * NotifyR01 stores them.
     */
    private void sendNotificationR01( String hosNo, String contentTitle, String contentInfo, String uniqueKey, String testResult,
                                     String rcpInfo, String hwresultId, String fragCount, String fragSequence, String appCode) {
        if (testResult == null)
            return;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));

        // Same user-table scan as sendNotification1. A case-insensitive match with any stored
        // user's key lets the message through; otherwise it is dropped.
        Cursor cursor = dbManager.GetUserInformation();
        boolean ret = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
            if (uk.equalsIgnoreCase(uniqueKey)) {
                ret = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!ret)
            return;

        // Same tab-to-CRLF conversion as sendNotification1 before the text is handed to
        // CheckTempResult.
        String tempData = testResult.replace("\t", "\r\n");
        // Same one-time mapping fetch as sendNotification1. Here the GET method is also set
        // explicitly, which is HttpURLConnection's default.
        if (!dbManager.CheckLibraryTestMappingCode(hosNo)) {
            String inputLine;
            StringBuilder outputString = new StringBuilder();
            try {
                URL url = new URL("https://ws.service.example/app/" + String.format(SERVICE_NAME_MAPPING_CODE, hosNo));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection != null) {
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-type", "application/json");
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "YOUR_API_USER", "YOUR_API_PASSWORD").getBytes("UTF-8"), Base64.NO_WRAP));
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setRequestMethod("GET");
                    // A non-200 status leaves the body empty, the JSONArray constructor throws,
                    // and the catch skips storing, so the next R01 for this hospital tries again.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        try {
                            while ((inputLine = in.readLine()) != null) {
                                outputString.append(inputLine).append("\n");
                            }
                        } finally {
                            in.close();
                            connection.disconnect();
                        }
                    }
                    connection.disconnect();
                    // Same unwrapping as sendNotification1: the quotes before "[" and "]" and all
                    // backslashes are removed before parsing.
                    String jsonData = outputString.toString().replace("\"[", "[").replace("\"]", "]").replace("\\", "");

                    JSONArray json = new JSONArray(jsonData);
                    if (json.length() > 0)
                        dbManager.insertLibraryTestMappingCodeHospital(json, hosNo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Base64 decoding and NotifyR01 run only when CheckTempResult returns a non-empty text.
        tempData = dbManager.CheckTempResult(hwresultId, tempData, fragCount, fragSequence);
        if (tempData.equals(""))
            return;

        // android.util.Base64 throws IllegalArgumentException for malformed input, and nothing
        // here catches it. The decoded bytes become a String in the platform default charset,
        // which is UTF-8 on Android.
        tempData = new String(Base64.decode(tempData, Base64.DEFAULT));
        // rcpInfo is decoded on its own; it arrives in one piece rather than through
        // CheckTempResult.
        String tempRcpInfo = new String(Base64.decode(rcpInfo, Base64.DEFAULT));
        NotifyR01(hosNo, contentTitle, contentInfo, tempRcpInfo, tempData, appCode, uniqueKey);
    }

    /**
     * Handles every T type and every unmatched type. It stops on null orderInfo, checks the key
     * against the user table, rejoins pieces under hwCheckupId, Base64-decodes the result, and
     * hands it to Notify2, which dispatches on resultType.
     */
    private void sendNotification2(String resultType, String contentInfo, String uniqueKey, String orderInfo, String hwCheckupId,
                                   String T02UseNotiFlag, String fragCount, String fragSequence, String appCode) {

        if (orderInfo == null)
            return;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));

        Cursor cursor = dbManager.GetUserInformation();
        boolean ret = false;
        // With an empty user table the loop body never runs, so even T07 is dropped because ret
        // stays false.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (resultType.equals("T07")) {
                // T07 is checked once against the main user's key
                String uk = jobManager.GetUniqueKey(dbManager);
                // contains is a case-sensitive substring test. A uniqueKey listing several keys,
                // such as "AB12,CD34", passes when the main user's key is "CD34". The other types
                // need an exact, case-insensitive match with one user.
                ret = uniqueKey.contains(uk);
                break;
            } else {
                String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
                if (uk.equalsIgnoreCase(uniqueKey)) {
                    ret = true;
                    break;
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!ret)
            return;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));
        // Tabs in the order info become CRLF before CheckTempResult rejoins it under hwCheckupId.
        // An empty result below ends handling for this call.
        String tempOrderInfo = orderInfo.replace("\t", "\r\n");
        tempOrderInfo = dbManager.CheckTempResult(hwCheckupId, tempOrderInfo, fragCount, fragSequence);
        if (tempOrderInfo.equals(""))
            return;

        // After decoding, the order info is the JSON object that every T handler parses, with an
        // "Info" array whose first element holds the fields. Malformed Base64 throws
        // IllegalArgumentException out of this method.
        tempOrderInfo = new String(Base64.decode(tempOrderInfo, Base64.DEFAULT));
        Cursor cursorSettings = dbManager.GetSettingsValue();
        cursorSettings.moveToFirst();
        Notify2(uniqueKey, hwCheckupId, contentInfo, resultType, tempOrderInfo, T02UseNotiFlag, appCode);
        cursorSettings.close();
    }

    /**
     * Handles DocTocMsg. It stops on a null message, checks the key against the user table,
     * rejoins pieces under hwMessageId, Base64-decodes the text, and passes it to NotifyP2_5 with
     * its contents type, send date and doctor id.
     */
    private void sendNotificationP2_5(String contentTitle, String contentInfo, String uniqueKey, String doctocMsg, String fragCount,
                                      String fragSequence, String hwMessageId, String contentsType, String sendDate,
                                      String serverDoctorId, String appCode) {
        if (doctocMsg == null)
            return;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));

        // Only a case-insensitive match with one stored user's key lets the message continue.
        Cursor cursor = dbManager.GetUserInformation();
        boolean ret = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
            if (uk.equalsIgnoreCase(uniqueKey)) {
                ret = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!ret)
            return;

        String tempData = doctocMsg.replace("\t", "\r\n");
        tempData = dbManager.CheckTempResult(hwMessageId, tempData, fragCount, fragSequence);
        if (tempData.equals(""))
            return;

        // Malformed Base64 makes android.util.Base64 throw IllegalArgumentException, which leaves
        // this method before anything is shown or stored.
        tempData = new String(Base64.decode(tempData, Base64.DEFAULT));
        Cursor cursorSettings = dbManager.GetSettingsValue();
        cursorSettings.moveToFirst();
        NotifyP2_5(contentTitle, contentInfo, tempData, contentsType, sendDate, serverDoctorId, appCode);
        cursorSettings.close();
    }

    /**
     * NotifyA01 stores the message through dbManager, so the database for appCode is opened first.
     * There is no key check and no reassembly.
     */
    private void sendNotificationA01(String resultType, String contentTitle, String contentInfo, String appCode) {
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));
        NotifyA01(resultType, contentTitle, contentInfo, appCode);
    }

    /**
     * Same as the A01 path, apart from the helper: NotifyA02 shows the message and stores it
     * through the database opened here.
     */
    private void sendNotificationA02(String resultType, String contentTitle, String contentInfo, String appCode) {
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));
        NotifyA02(resultType, contentTitle, contentInfo, appCode);
    }

    /**
     * In the foreground, DoubleCertificationDialog is started directly. FLAG_ACTIVITY_NEW_TASK is
     * required because the start comes from a service context, which has no task of its own.
     * Otherwise a system notification is posted.
     */
    private void sendNotificationB01(String appCode) {
        if (isRunningInForeground()) {
            startActivity(new Intent(this, DoubleCertificationDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            showNotificationB01();
        }
    }

    /**
     * Shows the fixed dialog_certification_double_account text as a notification that opens
     * SplashScreenActivity. Unlike the Notify helpers, it takes the wake lock whether or not the
     * screen is already on.
     */
    public void showNotificationB01() {
        PowerManager pm = (PowerManager) Objects.requireNonNull(getSystemService(Context.POWER_SERVICE));
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 2000 ms timeout
        // releases the lock on its own, so no release call follows.
        wl.acquire(2000);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8.0 on. Creating "Notification" again when it already
            // exists is accepted, and the system keeps the importance the channel was first
            // created with.
            NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, SplashScreenActivity.class);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there. Request code 0 with FLAG_UPDATE_CURRENT reuses an existing pending intent for the
        // same target and replaces its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.dialog_certification_double_account)))
                .setSound(soundUri)
                .setContentText(getString(R.string.dialog_certification_double_account))
                .setTicker(getString(R.string.dialog_certification_double_account))
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500})
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(pendingIntent);
        // Posting under NOTIFICATION_ID replaces any earlier notification from this service that
        // used the same id.
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Handles E01. The key must match one stored user, ignoring case, before NotifyE01 runs. There
     * is no null check on contentInfo and no reassembly.
     */
    private void sendNotificationE01(String resultType, String contentInfo, String uniqueKey, String appCode) {
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));

        Cursor cursor = dbManager.GetUserInformation();
        boolean ret = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
            if (uk.equalsIgnoreCase(uniqueKey)) {
                ret = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!ret)
            return;

        NotifyE01(resultType, contentInfo, uniqueKey, appCode);
    }

    /**
     * Handles every type starting with "Q". It rejoins the order info under hwsqmsId and decodes
     * it without a user-table check. Key checks are left to the handlers: Q01, Q02, Q03 and Q08
     * compare uniqueKey with the main user's key, Q06 compares a key inside the payload, and Q04,
     * Q05 and Q07 have none.
     */
    private void sendNotificationQType(String resultType, String hwsqmsId, String uniqueKey, String orderInfo, String fragCount, String fragSequence, String appCode, String showPushAlarm) {
        if (orderInfo == null)
            return;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getHospitalDBNameFromAppCode(Integer.parseInt(appCode)));
        // Tabs become CRLF before CheckTempResult. An empty return below ends handling for this
        // call.
        String tempOrderInfo = orderInfo.replace("\t", "\r\n");
        tempOrderInfo = dbManager.CheckTempResult(hwsqmsId, tempOrderInfo, fragCount, fragSequence);
        if (tempOrderInfo.equals(""))
            return;

        // Decoding yields the JSON text whose "Info" array the Q handlers read. Malformed Base64
        // throws IllegalArgumentException out of the handler.
        tempOrderInfo = new String(Base64.decode(tempOrderInfo, Base64.DEFAULT));
        NotifyQType(resultType, uniqueKey, tempOrderInfo, appCode, showPushAlarm);
    }

    /**
     * Reports whether this package belongs to a running process with IMPORTANCE_FOREGROUND. The
     * Notify helpers combine it with globalApplication.IsForeground(). Before Android 5.0 it
     * compares the package of the top activity of the most recent task instead.
     */
    private boolean isRunningInForeground() {
        boolean isInForeGround = false;
        ActivityManager am = (ActivityManager) ApplicationContextProvider.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.RunningAppProcessInfo service : Objects.requireNonNull(am).getRunningAppProcesses()) {
                if (service.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The break leaves only the package loop. The outer loop keeps going over
                    // other processes, but nothing can reset the flag once it is true.
                    for (String activeProcess : service.pkgList) {
                        if (activeProcess.equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName())) {
                            isInForeGround = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // getRunningTasks lists the most recent task first, so index 0 is the task on top.
            List<ActivityManager.RunningTaskInfo> taskInfo = Objects.requireNonNull(am).getRunningTasks(Integer.MAX_VALUE);
            String runningActivity = taskInfo.get(0).topActivity.getPackageName();
            isInForeGround = runningActivity.equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName());
        }
        return isInForeGround;
    }

    /**
     * Returns the fully qualified class name of the top activity in this app's first task, or ""
     * when it cannot be found. Any exception is swallowed, such as get(0) on an empty task list
     * when no activity is open. Callers compare the result with full class names, so "" matches
     * none of them and no screen is refreshed.
     */
    private String GetActiveActivityName() {
        String componentInfo = "";
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getAppTasks lists only this app's tasks, and index 0 is taken as the current
                    // one.
                    List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                    componentInfo = appTasks.get(0).getTaskInfo().topActivity.getClassName();
                } else {
                    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                    componentInfo = tasks.get(0).topActivity.getClassName();
                }
            }
        } catch (Exception ignored) {
        }

        return componentInfo;
    }

    /**
     * Stores the ResultType01 result through ParseReceivedMessage, alerts in one of three ways,
     * then refreshes the screen on top. In the foreground, the active hospital gets sound,
     * vibration and a toast, and another hospital gets HospitalBranchGuideDialogActivity. In the
     * background, a notification opens the result detail, or the splash screen for another
     * hospital.
     */
    private void Notify1(String hwresultId, String hosNo, String title, String message, String rcpInfo, String testResult, String appCode, String uniqueKey) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Storage comes first so the detail screen and the RefreshAll calls below read the new
        // result. Its return value is not used here, unlike in NotifyR01.
        jobManager.ParseReceivedMessage(hosNo, testResult, rcpInfo, appCode, message, uniqueKey, dbManager);

        // Both checks must agree: the application's own flag and the process importance from
        // isRunningInForeground. If either reports background, the notification branch runs.
        if (globalApplication.IsForeground() && isRunningInForeground()) {
            // Compares the message's app code with the hospital active in the app. A message for
            // app code 101 while 100 is active opens the branch guide dialog naming hospital 101
            // instead of the toast.
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the service.
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the dialog forward
                // instead of stacking another.
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            // The wake lock is taken only when the screen is off, and its 2000 ms timeout releases
            // it.
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, Menu02HealthRecordsDetailActivity.class);
                notificationIntent.putExtra("HWResultId", hwresultId);
                notificationIntent.putExtra("ResultType", "1");
                notificationIntent.putExtra("ResultTitle", getString(R.string.menu_title_out_clinic_result));
                // The owning user is looked up from the result id, so the detail screen opens for
                // the user stored with that result rather than always the main user.
                notificationIntent.putExtra("selectedUserId", dbManager.getUserIdFromHWResultId(hwresultId));
                notificationIntent.putExtra("FromPush", "true");
            } else {
                // For a hospital other than the active one, a tap goes through
                // SplashScreenActivity with the hospital name and isDifferentHospital set to true.
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Every pending intent in this service uses request code 0. With
                // FLAG_UPDATE_CURRENT, a newer notification for the same target screen and action
                // therefore replaces the extras, such as HWResultId, of an older one.
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(soundUri)
                    .setContentText(message)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            // Same id as the other notifications here, so only the newest of them stays in the
            // shade.
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Only the first matching screen is refreshed, and only while its static instance field is
        // non-null. The detail screen also receives the result id.
        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity") && Menu01VisitHistoryActivity.mVisitHistoryActivity != null) {
            Menu01VisitHistoryActivity.mVisitHistoryActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity") && Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity != null) {
            Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity") && Menu02HealthRecordsDetailActivity.mHealthRecordsDetailActivity != null) {
            Menu02HealthRecordsDetailActivity.mHealthRecordsDetailActivity.RefreshAll(hwresultId);
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        }
    }

    /**
     * Works like Notify1, but stores first and uses the id that ParseReceivedMessage returns
     * instead of a result id from the payload. That id becomes the HWResultId extra, the key for
     * the user lookup and the argument to the detail screen's RefreshAll.
     */
    private void NotifyR01(String hosNo, String title, String message, String rcpInfo, String testResult, String appCode, String uniqueKey) {
        // Stores the visit, the reception, the test results and the "R1" message row.
        // null means no stored user has this key, and nothing is stored.
        String TestReportNo = jobManager.ParseReceivedMessage(hosNo, testResult, rcpInfo, appCode, message, uniqueKey, dbManager);
        if (TestReportNo == null)
            return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Foreground with the active hospital gets sound, vibration and a toast. Foreground with
        // another hospital opens the branch guide. Background posts a notification.
        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, Menu02HealthRecordsDetailActivity.class);
                notificationIntent.putExtra("HWResultId", TestReportNo);
                notificationIntent.putExtra("ResultType", "1");
                notificationIntent.putExtra("ResultTitle", getString(R.string.menu_title_out_clinic_result));
                notificationIntent.putExtra("selectedUserId", dbManager.getUserIdFromHWResultId(TestReportNo));
                notificationIntent.putExtra("FromPush", "true");
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The message may carry HTML. Only the collapsed content text goes through
            // Html.fromHtml; the expanded BigTextStyle text and the ticker receive the raw string
            // with its tags.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(soundUri)
                    .setContentText(Html.fromHtml(message))
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity") && Menu01VisitHistoryActivity.mVisitHistoryActivity != null) {
            Menu01VisitHistoryActivity.mVisitHistoryActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity") && Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity != null) {
            Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity") && Menu02HealthRecordsDetailActivity.mHealthRecordsDetailActivity != null) {
            // The detail screen is refreshed with the id returned by ParseReceivedMessage, not
            // with a payload value.
            Menu02HealthRecordsDetailActivity.mHealthRecordsDetailActivity.RefreshAll(TestReportNo);
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        }
    }

    /**
     * Dispatches decoded T-type order info to its handler after an extra gate for T05 and T07. It
     * then logs a message entry for most types and refreshes the top screen. A type with no case,
     * such as "T01", runs no handler but is still logged through ParseHWMessageP2.
     */
    private void Notify2(String uniqueKey, String hwCheckupId, String message, String resultType, String orderInfo, String T02UseNotiFlag, String appCode) {
        if (resultType.equals("T05") || resultType.equals("T07")) {
            // T05 and T07 must name the main user. With no main-user row the message is dropped;
            // otherwise the main user's key must occur as a substring of uniqueKey.
            Cursor cursor = dbManager.getUserInformationMain();
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
                cursor.close();
                // For T07 this repeats the check made in sendNotification2. For T05 it adds a
                // main-user check on top of the exact user-table match made there.
                if (!uniqueKey.contains(uk))
                    return;
            } else {
                cursor.close();
                return;
            }
        }

        // Each handler parses orderInfo itself and works on the dbManager opened by
        // sendNotification2.
        switch (resultType) {
            case "T02":
                ReceiveReserveInformation(hwCheckupId, orderInfo, T02UseNotiFlag, appCode, uniqueKey);
                break;
            case "T03":
                ConfirmReserveCancel(hwCheckupId, orderInfo, appCode);
                break;
            case "T04":
                ReceiveCheckUpStatus(hwCheckupId, orderInfo, appCode, uniqueKey);
                break;
            case "T05":
                CallPatient(hwCheckupId, orderInfo, appCode, uniqueKey);
                break;
            case "T06":
                ReceiveCheckupResultsAndReportKey(hwCheckupId, orderInfo, message, appCode, uniqueKey);
                break;
            case "T07":
                RefreshWaitingRoom(hwCheckupId, orderInfo, appCode);
                break;
            case "T08":
                ReceiveCheckUpInformationAll(hwCheckupId, orderInfo, appCode, uniqueKey);
                break;
        }

        // T04, T05 and T07 are not logged here. ReceiveCheckUpStatus logs its own T04 entry, only
        // for status "40" or "30", and T05 and T07 keep no message entry.
        if (!(resultType.equals("T04") || resultType.equals("T05") || resultType.equals("T07"))) {
            // The send time is the device's local time as "yyyy-MM-dd HH:mm:ss". hwCheckupId
            // serves as the message id, and uniqueKey names the receiver.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String sendDate = dateFormat.format(date);
            jobManager.ParseHWMessageP2(message, sendDate, appCode, "", resultType, 1, 0, 1, hwCheckupId, uniqueKey, dbManager);
        }

        // Refreshes at most one screen: the first whose class name matches the top activity and
        // whose static instance is set.
        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity") && Menu01VisitHistoryActivity.mVisitHistoryActivity != null) {
            Menu01VisitHistoryActivity.mVisitHistoryActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        }
    }

    /**
     * Alerts for a DocTocMsg, then stores it through ParseHWMessage under the main user's id from
     * dbManager.getUserIdMain(). A background notification opens DocTocListActivity for the active
     * hospital and the splash screen for another hospital.
     */
    private void NotifyP2_5(String title, String message, String tempData, String contentsType, String sendDate, String serverDoctorId, String appCode) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, DocTocListActivity.class);
                notificationIntent.putExtra("FromPush", "true");
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(soundUri)
                    .setContentText(message)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Storage runs after the alert, whichever branch was taken, so the DocToc screens
        // refreshed below read the new message.
        jobManager.ParseHWMessage(tempData, contentsType, sendDate, serverDoctorId, appCode, dbManager.getUserIdMain(), dbManager);
        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        }
    }

    /**
     * Alerts for an A01 message and stores it under a locally generated message id for the main
     * user. For the active hospital, a background notification opens HospitalReserveActivity on
     * its second tab.
     */
    private void NotifyA01(String resultType, String title, String message, String appCode) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, HospitalReserveActivity.class);
                notificationIntent.putExtra("isSecondTab", true);
                notificationIntent.putExtra("FromPush", "true");
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }
            // The action takes part in Intent.filterEquals. This pending intent is therefore kept
            // apart from one for the same screen without an action, and FLAG_UPDATE_CURRENT
            // replaces only the extras of an earlier "snooze" intent for that screen.
            notificationIntent.setAction("snooze");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // sendDate is the local receive time as "yyyy-MM-dd HH:mm:ss". The message id starts with
        // the time of day as "HHmmss".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String sendDate = dateFormat.format(date);
        dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String dateStr = dateFormat.format(date);
        // nextInt(999) returns 0 to 998, and %03d pads it to three digits. At 09:05:07, a draw of
        // 42 gives "090507042".
        String hwMsgId = dateStr + String.format(Locale.getDefault(), "%03d", Math.abs(new Random(System.currentTimeMillis()).nextInt(999)));
        // The message is stored with this id and the main user's id; the numeric and empty-string
        // arguments are passed unchanged to ParseHWMessageA01.
        jobManager.ParseHWMessageA01(message, sendDate, appCode, "", resultType, 1, 0, 1, hwMsgId, dbManager.getUserIdMain(), dbManager);

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalReserveActivity") && HospitalReserveActivity.mHospitalReserveActivity != null) {
            HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
        }
    }

    /**
     * Same flow as NotifyA01, for A02. Here the background notification opens DocTocListActivity,
     * shows the message as expanded text, and the entry is stored through ParseHWMessageA02.
     */
    private void NotifyA02(String resultType, String title, String message, String appCode) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, DocTocListActivity.class);
                notificationIntent.putExtra("FromPush", "true");
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }
            notificationIntent.setAction("snooze");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String sendDate = dateFormat.format(date);
        dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String dateStr = dateFormat.format(date);
        // Same id scheme as A01: the time as "HHmmss" followed by a zero-padded draw from 0 to
        // 998.
        String hwMsgId = dateStr + String.format(Locale.getDefault(), "%03d", Math.abs(new Random(System.currentTimeMillis()).nextInt(999)));
        jobManager.ParseHWMessageA02(message, sendDate, appCode, "", resultType, 1, 0, 1, hwMsgId, dbManager.getUserIdMain(), dbManager);

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        }
    }

    /**
     * Alerts for an E01 message, then stores it for the stored user whose key matches. For the
     * active hospital, the background notification opens Menu02HealthRecordsTelomereActivity. The
     * refresh list also covers the visit history, notepad and reservation screens.
     */
    private void NotifyE01(String resultType, String message, String uniqueKey, String appCode) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                mHandler.post(new BackgroundToast(this, message));
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                notificationIntent = new Intent(this, Menu02HealthRecordsTelomereActivity.class);
                // For the active hospital only the action is set, with no extras. For another
                // hospital, the splash intent gets extras but no action.
                notificationIntent.setAction("snooze");
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // No content title is set, so the notification shows only the message text and the
            // time given by setWhen.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String sendDate = dateFormat.format(date);
        dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String dateStr = dateFormat.format(date);
        // Repeats the user scan from sendNotificationE01 to find the matched user's id. The
        // message is stored under that id, and the break stores it at most once.
        Cursor cursor = dbManager.GetUserInformation();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uk = jobManager.getUniqueKeyById(dbManager, cursor.getInt(cursor.getColumnIndex("UserId")));
            if (uk.equalsIgnoreCase(uniqueKey)) {
                // The id is the local time plus a padded draw, so 14:30:05 with a draw of 7 gives
                // "143005007".
                String hwMsgId = dateStr + String.format(Locale.getDefault(), "%03d", Math.abs(new Random(System.currentTimeMillis()).nextInt(999)));
                jobManager.ParseHWMessageE01(message, sendDate, appCode, "", resultType, 1, 0, 1, hwMsgId, cursor.getInt(cursor.getColumnIndex("UserId")), dbManager);
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
            MainActivity.mMainActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity") && Menu01VisitHistoryActivity.mVisitHistoryActivity != null) {
            Menu01VisitHistoryActivity.mVisitHistoryActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity") && Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity != null) {
            Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocListActivity") && DocTocListActivity.mDocTocListActivity != null) {
            DocTocListActivity.mDocTocListActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.DocTocActivity") && DocTocActivity.mDocTocActivity != null) {
            DocTocActivity.mDocTocActivity.RefreshAll();
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalReserveActivity") && HospitalReserveActivity.mHospitalReserveActivity != null) {
            HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
        }
    }

    /**
     * Dispatches decoded Q-type order info by exact type. A type outside Q01 to Q08, such as
     * "Q09", matches no case, and nothing is stored or shown.
     */
    private void NotifyQType(String resultType, String uniqueKey, String orderInfo, String appCode, String showPushAlarm) {
        switch (resultType) {
            case "Q01":
                receiveWaitingManagerTypeQ01(orderInfo, uniqueKey, appCode, showPushAlarm);
                break;
            case "Q02":
                receiveWaitingManagerTypeQ02(orderInfo, uniqueKey, appCode, showPushAlarm);
                break;
            case "Q03":
                receiveWaitingManagerTypeQ03(orderInfo, uniqueKey, showPushAlarm);
                break;
            case "Q04":
                receiveWaitingManagerTypeQ04(orderInfo, showPushAlarm);
                break;
            case "Q05":
                receiveWaitingManagerTypeQ05(orderInfo);
                break;
            case "Q06":
                receiveWaitingManagerTypeQ06(orderInfo);
                break;
            case "Q07":
                receiveWaitingManagerTypeQ07(orderInfo, showPushAlarm);
                break;
            case "Q08":
                receiveWaitingManagerTypeQ08(orderInfo, uniqueKey, showPushAlarm);
                break;
        }
    }

    /**
     * Handles T02, a reservation. It reads the first "Info" entry, resolves the receiving user
     * from uniqueKey, and stores either a past visit or a current reservation with its items and
     * alarm. A missing field throws JSONException, which is printed and ends the parse. The
     * finally block closes dbManager on every path out of the try, including the early returns.
     */
    private void ReceiveReserveInformation(String hwCheckupId, String orderInfo, String T02UseNotiFlag, String appCode, String uniqueKey) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        // Today's date as "yyyy-MM-dd", the same layout CheckupDate gets below, so the two strings
        // can be compared.
        String todayStr = simpleDateFormat.format(date);

        String HospitalNo = "";
        String HospitalName = "";
        String KeyStr = "";
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");
            JSONObject orderObject = orderListArray.getJSONObject(0);

            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            String CheckupHospitalTel = orderObject.getString("HTelNum");
            String InfoDate = orderObject.getString("InfoDate");
            // InfoDate must have at least 14 characters laid out as yyyyMMddHHmmss; it is split
            // into "yyyy-MM-dd" and "HH:mm:ss". A shorter value throws
            // StringIndexOutOfBoundsException, which the JSONException catch does not handle.
            String CheckupDate = String.format("%s-%s-%s", InfoDate.substring(0, 4),
                    InfoDate.substring(4, 6),
                    InfoDate.substring(6, 8));
            String CheckupTime = String.format("%s:%s:%s", InfoDate.substring(8, 10),
                    InfoDate.substring(10, 12),
                    InfoDate.substring(12, 14));
            String HospitalRoomId = orderObject.getString("Class");

            String Gender = orderObject.getString("Gender");
            String PatAge = orderObject.getString("PatAge");
            String Qtype = orderObject.getString("QType");

            // Key for a checkup across all T handlers: hospital number, underscore, checkup id.
            // "H1" and "77" give "H1_77".
            KeyStr = HospitalNo + "_" + hwCheckupId;

            int identify = jobManager.getUserIdFromUniqueKey(uniqueKey, dbManager);
            // 0 means no stored user has the key. Returning inside the try still runs the finally
            // block.
            if (identify == 0)
                return;

            // a past reservation is only stored as a visit record
            if (CheckupDate.compareTo(todayStr) < 0) {
                // Reached only for dates strictly before today. Fixed-width "yyyy-MM-dd" strings
                // compare in calendar order, so a reservation dated today still counts as current.
                dbManager.insertReceptionM(CheckupDate, CheckupTime, KeyStr, HospitalName, "CHECKUP",
                        "", "1", "1", getString(R.string.caption_checkup),
                        false, true, identify);
                return;
            }

            // Builds the displayed date from the year, month and day digits of InfoDate, parsed as
            // integers, through the format_date_year_month_day_int resource.
            String dateStr = String.format(getResources().getString(R.string.format_date_year_month_day_int), Integer.valueOf(InfoDate.substring(0, 4)), Integer.valueOf(InfoDate.substring(4, 6)), Integer.valueOf(InfoDate.substring(6, 8)));
            String message;
            // IsMyCheckup runs before insertReceptionC, so it reflects whether the main user
            // already had this key: the first T02 for a key reads as reserved, a later one as
            // changed.
            if (dbManager.IsMyCheckup(KeyStr, dbManager.getUserIdMain()))
                message = dateStr + " " + getResources().getString(R.string.notification_checkup_changed);
            else
                message = dateStr + " " + getResources().getString(R.string.notification_checkup_reserved);
            int CheckupId = dbManager.insertReceptionC(KeyStr, HospitalNo, HospitalName, CheckupHospitalTel, CheckupDate, CheckupTime,
                    HospitalRoomId, 0, Gender, PatAge, Qtype, "10", identify);

            // onRegisterCheckupAlarm receives KeyStr with the checkup date and time.
            // ConfirmReserveCancel later passes the same key to onUnregisterCheckupAlarm.
            jobManager.onRegisterCheckupAlarm("Checkup", HospitalName, KeyStr, CheckupDate, CheckupTime);
            // Existing items for this checkup are deleted before the Order items are inserted, so
            // a repeated T02 replaces the list instead of appending to it.
            dbManager.deleteReceptionCItem(CheckupId);

            // "Order" is read as a string and parsed, so either a nested array or a string holding
            // one is accepted. org.json's getString returns the JSON text of a nested array.
            JSONArray reserveArray = new JSONArray(jsonObjectOrder.getString("Order"));
            for (int i = 0; i < reserveArray.length(); i++) {
                JSONObject reserveObject = reserveArray.getJSONObject(i);
                String ReserveItem = reserveObject.getString("RItem");
                // Items are numbered in payload order, starting at 1.
                dbManager.insertReceptionCItem(KeyStr, ReserveItem, i + 1);
            }

            // Only a flag of exactly "1" shows an alert; the data is stored either way.
            if (T02UseNotiFlag.equals("1"))
                ShowNotiMsgSmartCheckup(HospitalName, message, "T02", appCode);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        // Both fields stay "" if parsing failed before they were read, so hospital info is
        // recorded only for a parsed message. A past reservation or an unknown user returns
        // earlier and records none.
        if (!HospitalNo.equals("") && !HospitalName.equals(""))
            dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

        String activityName = GetActiveActivityName();
        // The smart checkup screen is refreshed with the same key and the "10" status that
        // insertReceptionC wrote above. When the reservation screen is on top, it is refreshed
        // instead.
        if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity") && !KeyStr.equals("")) {
            Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshAllFromPushMsg(KeyStr, "10");
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalReserveActivity") && HospitalReserveActivity.mHospitalReserveActivity != null) {
            HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
        }
    }

    /**
     * Handles T03, a reservation cancel. It deletes the stored checkup for the key, unregisters
     * its alarm and always shows the cancel alert. Beyond sendNotification2's user match,
     * uniqueKey is not checked here.
     */
    private void ConfirmReserveCancel(String hwCheckupId, String orderInfo, String appCode) {
        String HospitalNo = "";
        String HospitalName = "";
        String KeyStr = "";
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

            JSONObject orderObject = orderListArray.getJSONObject(0);
            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            String CheckupDate = orderObject.getString("InfoDate");
            KeyStr = HospitalNo + "_" + hwCheckupId;

            // Deletion and alarm removal use the same hospital-underscore-checkup key that
            // ReceiveReserveInformation stored.
            dbManager.DeleteReceptionC(KeyStr);
            jobManager.onUnregisterCheckupAlarm(KeyStr);
            // Only the first eight characters of InfoDate are used, as "yyyy" + caption_year +
            // "MM" + caption_month + "dd" + caption_day plus a space, so the alert reads as the
            // date followed by the cancel text.
            CheckupDate = CheckupDate.substring(0, 4) + getString(R.string.caption_year) +
                    CheckupDate.substring(4, 6) + getString(R.string.caption_month) +
                    CheckupDate.substring(6, 8) + getString(R.string.caption_day) + " ";
            String message = CheckupDate + getResources().getString(R.string.notification_checkup_canceled);
            ShowNotiMsgSmartCheckup(HospitalName, message, "T03", appCode);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        if (!HospitalNo.equals("") && !HospitalName.equals(""))
            dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

        String activityName = GetActiveActivityName();
        // Unlike T02, there is no empty-key check here, so after a parse failure the screen is
        // refreshed with "" and status "19".
        if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity")) {
            Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshAllFromPushMsg(KeyStr, "19");
        } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalReserveActivity") && HospitalReserveActivity.mHospitalReserveActivity != null) {
            HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
        }
    }

    /**
     * Handles T04, a checkup status change, for the user resolved from uniqueKey. Another user's
     * status "40" becomes a visit record only, and some early messages only refresh the screen.
     * Everything else stores the checkup with its status. For the main user, status "40" calls
     * EndCheckup and "30" calls updateCheckInCheckup, each with an alert and a logged message.
     */
    private void ReceiveCheckUpStatus(String hwCheckupId, String orderInfo, String appCode, String uniqueKey) {
        int receiver = jobManager.getUserIdFromUniqueKey(uniqueKey, dbManager);
        if (receiver == 0)
            return;

        String HospitalNo = "";
        String HospitalName = "";
        String CheckupHospitalTel = "";
        String CheckupInputDate = "";
        String CheckupOutputDate = "";
        String Class = "";
        String CheckupStatus = "";
        String IsFirstCheckIn = "";
        String Gender = "";
        String PatAge = "";
        String Qtype = "";

        String KeyStr = "";
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");
            JSONObject orderObject = orderListArray.getJSONObject(0);

            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            CheckupHospitalTel = orderObject.getString("HTelNum");
            CheckupInputDate = orderObject.getString("CInDate");
            CheckupOutputDate = orderObject.getString("COutDate");
            Class = orderObject.getString("Class");
            CheckupStatus = orderObject.getString("CStatus");
            IsFirstCheckIn = orderObject.getString("IsFirstCheckIn");
            // Gender, PatAge and QType are optional and default to "". Every other field is
            // required, and a missing one throws JSONException.
            Gender = orderObject.isNull("Gender") ? "" : orderObject.getString("Gender");
            PatAge = orderObject.isNull("PatAge") ? "" : orderObject.getString("PatAge");
            Qtype = orderObject.isNull("QType") ? "" : orderObject.getString("QType");
            KeyStr = HospitalNo + "_" + hwCheckupId;

            // a finished checkup of another family member is only stored as a visit record
            if (receiver != dbManager.getUserIdMain() && CheckupStatus.equals("40")) {
                // CInDate must have 14 characters laid out as yyyyMMddHHmmss for this split.
                String CheckupDate = String.format("%s-%s-%s", CheckupInputDate.substring(0, 4),
                        CheckupInputDate.substring(4, 6),
                        CheckupInputDate.substring(6, 8));
                String CheckupTime = String.format("%s:%s:%s", CheckupInputDate.substring(8, 10),
                        CheckupInputDate.substring(10, 12),
                        CheckupInputDate.substring(12, 14));
                dbManager.insertReceptionM(CheckupDate, CheckupTime, KeyStr, HospitalName, getString(R.string.caption_checkup),
                        "", "1", "1", getString(R.string.caption_checkup),
                        false, true, receiver);
                return;
            }

            // && binds tighter than ||, so this reads: no output date, and either no input date
            // with status "20", or IsFirstCheckIn "0". Empty COutDate, empty CInDate and status
            // "20" only refreshes. Empty COutDate with IsFirstCheckIn "0" and status "30" also
            // only refreshes. A non-empty COutDate always goes on to store the checkup.
            if (CheckupOutputDate.equals("") && (CheckupInputDate.equals("") && CheckupStatus.equals("20") ||
                    IsFirstCheckIn.equals("0"))) {
                CheckCurrentStatus(KeyStr, CheckupStatus);
                return;
            }
            String CheckupDate = String.format("%s-%s-%s", CheckupInputDate.substring(0, 4),
                    CheckupInputDate.substring(4, 6),
                    CheckupInputDate.substring(6, 8));
            String CheckupTime = String.format("%s:%s:%s", CheckupInputDate.substring(8, 10),
                    CheckupInputDate.substring(10, 12),
                    CheckupInputDate.substring(12, 14));
            // The checkup is stored for the receiving user with the status from the message.
            dbManager.insertReceptionC(KeyStr, HospitalNo, HospitalName, CheckupHospitalTel, CheckupDate, CheckupTime,
                    Class, 0, Gender, PatAge, Qtype, CheckupStatus, receiver);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        // The rest runs only for the main user. An early return inside the try has already ended
        // the method before this point.
        if (receiver == dbManager.getUserIdMain()) {
            if (!HospitalNo.equals("") && !HospitalName.equals(""))
                dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String sendDate = dateFormat.format(date);

            // For status "40", orderInfo is parsed a second time to read CInDate. A visit record
            // is stored and EndCheckup is called for the key, then the finished text is shown and
            // logged as T04.
            if (CheckupStatus.equals("40")) {
                try {
                    JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                    JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");
                    JSONObject orderObject = orderListArray.getJSONObject(0);
                    String InputDate = orderObject.getString("CInDate");

                    String CheckupDate = String.format("%s-%s-%s", InputDate.substring(0, 4),
                            InputDate.substring(4, 6),
                            InputDate.substring(6, 8));
                    String CheckupTime = String.format("%s:%s:%s", InputDate.substring(8, 10),
                            InputDate.substring(10, 12),
                            InputDate.substring(12, 14));
                    dbManager.insertReceptionM(CheckupDate, CheckupTime, KeyStr, HospitalName, getString(R.string.caption_checkup),
                            "", "1", "1", getString(R.string.caption_checkup),
                            false, true, receiver);
                    dbManager.EndCheckup(KeyStr);
                    // ShowNotiMsgSmartCheckup recognises this exact string and opens
                    // HelperCheckOutDialogActivity in the foreground, so the text must stay equal
                    // to the notification_checkup_finished resource.
                    String message = getResources().getString(R.string.notification_checkup_finished);
                    ShowNotiMsgSmartCheckup(HospitalName, message, "T04", appCode);
                    jobManager.ParseHWMessageP2(message, sendDate, appCode, "", "T04", 1, 0, 1, hwCheckupId, uniqueKey, dbManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    dbManager.close();
                }
            } else if (CheckupStatus.equals("30")) {
                String message = getResources().getString(R.string.notification_checkup_started);
                jobManager.ParseHWMessageP2(message, sendDate, appCode, "", "T04", 1, 0, 1, hwCheckupId, uniqueKey, dbManager);
                ShowNotiMsgSmartCheckup(HospitalName, message, "T04", appCode);
                dbManager.updateCheckInCheckup(KeyStr);
            }

            // When no service hospital number is stored, GetServiceHospitalWSInfo is called with
            // this hospital number.
            if (jobManager.GetServiceHospitalNo().equals("")) {
                jobManager.GetServiceHospitalWSInfo(HospitalNo);
            }

            CheckCurrentStatus(KeyStr, CheckupStatus);
        }
    }

    /**
     * Refreshes the smart checkup screen with a key and a status. This happens only when both
     * foreground checks pass and that screen is on top.
     */
    private void CheckCurrentStatus(String KeyStr, String CheckupStatus) {
        String activityName = GetActiveActivityName();
        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity")) {
                Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshAllFromPushMsg(KeyStr, CheckupStatus);
            }
        }
    }

    /**
     * Handles T05, a call into a test room. It may first load service hospital and reservation
     * information, and it alerts only when the key belongs to the main user. The alert is a system
     * notification when the screen is off or the app is in the background, otherwise sound,
     * vibration and the CallPatientToastFG activity.
     */
    private void CallPatient(String hwCheckupId, String orderInfo, String appCode, String uniqueKey) {
        int receiver = jobManager.getUserIdFromUniqueKey(uniqueKey, dbManager);
        if (receiver == 0)
            return;

        String HospitalNo = "";
        String HospitalName = "";
        String CheckupKey = "";
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

            JSONObject orderObject = orderListArray.getJSONObject(0);
            // "RName" is read into HospitalName. It becomes the bold name in the on-screen message
            // and the start of the notification text.
            HospitalName = orderObject.getString("RName");
            HospitalNo = orderObject.getString("HNo");
            CheckupKey = HospitalNo + "_" + hwCheckupId;

            // With no service hospital stored, GetServiceHospitalWSInfo and GetReserveInformation
            // run for the receiver, and the screen is refreshed with status "30" before the alert.
            if (jobManager.GetServiceHospitalNo().equals("")) {
                jobManager.GetServiceHospitalWSInfo(HospitalNo);
                jobManager.GetReserveInformation(receiver, dbManager);
                CheckCurrentStatus(CheckupKey, "30");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        // A call for a checkup that is not the main user's stops here without an alert.
        if (!dbManager.IsMyCheckup(CheckupKey, dbManager.getUserIdMain()))
            return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH), so on older versions this method shows
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean isScreenOn = Objects.requireNonNull(pm).isInteractive();
            if ((!isScreenOn && !pm.isInteractive()) || !globalApplication.IsForeground() || !isRunningInForeground()) {
                // The message is built from the room name before HospitalName is replaced for the
                // title, with the service hospital name or a fixed fallback when none is stored.
                String message = HospitalName + getString(R.string.notification_checkup_come_in_test_room_03);
                if (jobManager.GetServiceHospitalName().equals(""))
                    HospitalName = "HealthWallet";
                else
                    HospitalName = jobManager.GetServiceHospitalName();
                ShowNotiMsgSmartCheckup(HospitalName, message, "T05", appCode);
            } else {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                // HTML with the room name in bold and both caption lines in one font color,
                // separated by <br>. CallPatientToastFG receives it under "MSG".
                String message = "<b>" + HospitalName + "</b> <font color=\"#445860\">" + getString(R.string.notification_checkup_come_in_test_room_01) + "<br>" + getString(R.string.notification_checkup_come_in_test_room_02) + "</font>";
                Intent myIntent = new Intent(getBaseContext(), CallPatientToastFG.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("MSG", message);
                startActivity(myIntent);
            }
        }
    }

    /**
     * Handles T06, checkup results. It stores a visit record and a history record, plus a checkup
     * with status "40" when the main user lacks one for this key. It then saves report keys and
     * names, and stores each test result under the history id with codes from the hospital's
     * mapping. The alert is shown even when parsing failed.
     */
    private void ReceiveCheckupResultsAndReportKey(String hwCheckupId, String orderInfo, String message, String appCode, String uniqueKey) {
        int receiver = jobManager.getUserIdFromUniqueKey(uniqueKey, dbManager);
        if (receiver == 0)
            return;

        String HospitalNo = "";
        String HospitalName = "";
        String KeyStr = "";
        String ReceptionId = "";
        JSONObject jsonObjectOrder = null;
        JSONObject orderObject;
        try {
            jsonObjectOrder = new JSONObject(orderInfo);
            // "Info" is read as a string and parsed, so both a nested array and a string holding
            // one are accepted. org.json returns a nested array's JSON text from getString.
            JSONArray orderListArray = new JSONArray(jsonObjectOrder.getString("Info"));
            orderObject = orderListArray.getJSONObject(0);

            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            String CheckupDate = orderObject.getString("InfoDate");
            String ReportKeys = orderObject.getString("ReportKeys");
            String ReportNames = orderObject.getString("ReportNames");
            KeyStr = HospitalNo + "_" + hwCheckupId;

            dbManager.insertReceptionM(DataUtil.DashedDate(CheckupDate), "", KeyStr, HospitalName, getString(R.string.caption_checkup),
                    "", "1", "1", getString(R.string.caption_checkup),
                    false, true, receiver);
            // insertReceptionH returns the id that every test result below is stored under. It
            // stays "" if parsing failed first.
            ReceptionId = dbManager.insertReceptionH(DataUtil.DashedDate(CheckupDate), "", KeyStr, HospitalNo, HospitalName,
                    "1", "1", receiver, "Checkup");

            if (!dbManager.IsMyCheckup(KeyStr, dbManager.getUserIdMain()))
                dbManager.insertReceptionC(KeyStr, HospitalNo, HospitalName, "", DataUtil.DashedDate(CheckupDate), "00:00",
                        "", 1, "", "", "", "40", receiver);

            if (!ReportKeys.equals("")) {
                // Keys and names are split on commas and paired by index, and a key without a name
                // gets "". Keys "K1,K2" with names "N1" store K1 with N1 and K2 with "".
                String[] keyArray = ReportKeys.split(",");
                String[] nameArray = ReportNames.split(",");
                for (int i = 0; i < keyArray.length; i++) {
                    dbManager.updateReportKey(KeyStr, keyArray[i], i < nameArray.length ? nameArray[i] : "");
                }
                // GetHospitalReportImage is called for the hospital once its report keys are
                // stored.
                jobManager.GetHospitalReportImage(HospitalNo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Nulling the object makes the test-result loop below skip, while the mapping lookup
            // and the alert still run.
            jsonObjectOrder = null;
        }

        if (!HospitalNo.equals("") && !HospitalName.equals(""))
            dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

        // Mapping rows for this hospital, filled by the fetch in sendNotification1 or
        // sendNotificationR01. After a failed parse, HospitalNo is "" and the query uses that.
        Cursor cursorLibrary = dbManager.GetLibraryTestMappingCode(HospitalNo);
        cursorLibrary.moveToFirst();
        List<HashMap<String, String>> arrayList = new ArrayList<>();
        while (!cursorLibrary.isAfterLast()) {
            HashMap<String, String> map = new HashMap<>();
            // Each map holds one pair, keyed by the EMRCode column with the LibraryCode column as
            // its value. The list keeps every row, duplicates included.
            map.put(cursorLibrary.getString(cursorLibrary.getColumnIndex("EMRCode")), cursorLibrary.getString(cursorLibrary.getColumnIndex("LibraryCode")));
            arrayList.add(map);
            cursorLibrary.moveToNext();
        }
        cursorLibrary.close();

        if (jsonObjectOrder != null) {
            try {
                JSONArray testResultsArray = new JSONArray(jsonObjectOrder.getString("TResults"));
                for (int i = 0; i < testResultsArray.length(); i++) {
                    JSONObject testResultObject = testResultsArray.getJSONObject(i);

                    // The result's LibraryCode is looked up as a key of those maps, and the first
                    // matching map wins. A row with EMRCode "A" and LibraryCode "B" gives emrCode
                    // "B" for a result whose LibraryCode is "A".
                    String libCode = testResultObject.getString("LibraryCode");
                    String emrCode = "";
                    if (!libCode.equals("")) {
                        for (HashMap<String, String> map : arrayList) {
                            if (map.get(libCode) != null) {
                                emrCode = map.get(libCode);
                                break;
                            }
                        }
                    }

                    String EDICode = "";
                    // "EdiCode" may be absent or JSON null, and then it stays "".
                    if (!testResultObject.isNull("EdiCode"))
                        EDICode = testResultObject.getString("EdiCode");
                    String TestName = testResultObject.getString("TestName");

                    String ResultData = testResultObject.getString("ResultData");
                    String Decision = testResultObject.getString("Decision");
                    String TestRef = testResultObject.getString("TestRef");
                    String Unit = testResultObject.getString("Unit");
                    String LibraryCode = libCode;
                    // Without a mapping hit, EmrCode falls back to the result's LibraryCode, so an
                    // unmapped "C" is stored with both codes "C".
                    String EmrCode = Objects.requireNonNull(emrCode).equals("") ? LibraryCode : emrCode;
                    String ResultType = "1";

                    dbManager.insertTestResult(ReceptionId, LibraryCode, EmrCode, EDICode, TestName, ResultData, Decision, TestRef, Unit, ResultType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }
        }
        // Shown on every path past the receiver check, with HospitalName "" if parsing failed. In
        // the background, a tap opens the checkup report for the main user.
        ShowNotiMsgSmartCheckup(HospitalName, message, "T06", appCode);
    }

    /**
     * Handles T08, full checkup information. A past date is stored as a visit record only.
     * Otherwise the checkup is stored with status "30", its room status rows are cleared and, for
     * the main user, refilled from "CUItems".
     */
    private void ReceiveCheckUpInformationAll(String hwCheckupId, String orderInfo, String appCode, String uniqueKey) {
        int receiver = jobManager.getUserIdFromUniqueKey(uniqueKey, dbManager);
        if (receiver == 0)
            return;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        String todayStr = simpleDateFormat.format(date);

        String HospitalNo = "";
        String HospitalName = "";
        String CheckupHospitalTel = "";
        String CheckupDate = "";
        String CheckupTime = "";
        String KeyStr = "";
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");
            JSONObject orderObject = orderListArray.getJSONObject(0);

            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            CheckupHospitalTel = orderObject.getString("HTelNum");
            String InfoDate = orderObject.getString("InfoDate");
            CheckupDate = String.format("%s-%s-%s", InfoDate.substring(0, 4),
                    InfoDate.substring(4, 6),
                    InfoDate.substring(6, 8));
            CheckupTime = String.format("%s:%s:%s", InfoDate.substring(8, 10),
                    InfoDate.substring(10, 12),
                    InfoDate.substring(12, 14));
            KeyStr = HospitalNo + "_" + hwCheckupId;

            // Same fixed-width string comparison as ReceiveReserveInformation, so only dates
            // before today take this branch.
            if (CheckupDate.compareTo(todayStr) < 0) {
                dbManager.insertReceptionM(CheckupDate, CheckupTime, KeyStr, HospitalName, "SQMS",
                        "", "1", "1", getString(R.string.caption_clinic),
                        false, true, receiver);
                return;
            }
            int CheckupId = dbManager.insertReceptionC(KeyStr, HospitalNo, HospitalName, CheckupHospitalTel, CheckupDate, CheckupTime,
                    "", 0, "", "",
                    "", "30", receiver);

            // Room rows for this checkup id, and those stored under -1, are deleted before the new
            // rows go in, so a repeated T08 replaces the list.
            dbManager.deleteReceptionCRoomStatus(CheckupId);
            dbManager.deleteReceptionCRoomStatus(-1);

            // Rooms are stored only for the main user; another user's T08 keeps the checkup row
            // without rooms.
            if (dbManager.getUserIdMain() == receiver) {
                JSONArray roomArray = jsonObjectOrder.getJSONArray("CUItems");
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject roomObject = roomArray.getJSONObject(i);
                    String RoomName = roomObject.getString("RName");
                    String RoomStatus = roomObject.getString("RStatus");
                    String RoomGroupId = roomObject.getString("RGId");
                    String RoomId = roomObject.getString("RId");
                    String WaitCnt = roomObject.getString("WCnt");
                    String Turn = roomObject.getString("Turn");
                    String ExistTResult = roomObject.getString("ExistTResult");

                    dbManager.insertReceptionCRoomStatus(CheckupId, RoomName, RoomStatus, RoomGroupId, RoomId, WaitCnt, Turn, ExistTResult);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        if (!HospitalNo.equals("") && !HospitalName.equals(""))
            dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity") && !KeyStr.equals("")) {
            Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshAllFromPushMsg(KeyStr, "30");
        }
    }

    /**
     * Handles T07, a waiting-room update. A parse failure, or room id "0" while the smart checkup
     * screen is on top, only refreshes its current room. Otherwise the first waiting patient whose
     * checkup is the main user's decides the stored update, the screen refresh and a possible
     * next-turn alert. If none is, the screen is still redrawn for the message's own checkup when
     * that one is the main user's.
     */
    private void RefreshWaitingRoom(String hwCheckupId, String orderInfo, String appCode) {
        String activityName = GetActiveActivityName();
        // Checked once at the start, and true only when Menu03SmartCheckUpActivity is the top
        // activity; every screen call below depends on it.
        boolean fromMain = activityName.equals("rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity");

        String HospitalNo = "";
        String HospitalName = "";
        String KeyStr = "";
        String RoomGroupId = "";
        String RoomId = "";
        String RoomName = "";
        String RoomStatus = "";
        String ExistTResult = "";
        JSONObject jsonObjectOrder = null;
        JSONArray orderArray = null;
        JSONArray orderListArray;
        try {
            jsonObjectOrder = new JSONObject(orderInfo);
            orderListArray = jsonObjectOrder.getJSONArray("Info");
            // "WPats" is required. If it is missing, the JSONException path runs and nothing is
            // stored.
            orderArray = jsonObjectOrder.getJSONArray("WPats");
            JSONObject orderObject = orderListArray.getJSONObject(0);

            HospitalNo = orderObject.getString("HNo");
            HospitalName = orderObject.getString("HName");
            RoomGroupId = orderObject.getString("RGId");
            RoomId = orderObject.getString("RId");
            RoomName = orderObject.getString("RName");
            RoomStatus = orderObject.getString("RStatus");
            ExistTResult = orderObject.getString("ExistTResult");
            KeyStr = HospitalNo + "_" + hwCheckupId;

            if (jobManager.GetServiceHospitalNo().equals("")) {
                jobManager.GetServiceHospitalWSInfo(HospitalNo);
                jobManager.GetReserveInformation(dbManager.getUserIdMain(), dbManager);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (fromMain)
                Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshCurrentRoom();
            jsonObjectOrder = null;
        }

        try {
            // Room id "0" is treated specially only while the screen is on top. Otherwise it goes
            // through the patient loop like any other room.
            if (fromMain && RoomId.equals("0")) {
                Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshCurrentRoom();
            } else if (jsonObjectOrder != null) {
                if (!HospitalNo.equals("") && !HospitalName.equals(""))
                    dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

                // Patients are scanned in payload order, and each one's key is built with the
                // message's hospital number.
                for (int i = 0; i < orderArray.length(); i++) {
                    JSONObject exerciseObject = orderArray.getJSONObject(i);
                    String HWCheckupId = exerciseObject.getString("HWCheckupId");
                    String Turn = exerciseObject.getString("Turn");
                    String WaitingKeyStr = HospitalNo + "_" + HWCheckupId;

                    if (dbManager.IsMyCheckup(WaitingKeyStr, dbManager.getUserIdMain())) {
                        // The room status is written to the checkup of the message's KeyStr, not
                        // to the matched patient's key. A returned id of -1 skips the write.
                        int CheckupId = dbManager.GetReceptionCId(KeyStr, dbManager.getUserIdMain());
                        if (CheckupId != -1)
                            dbManager.updateReceptionCRoomStatus(CheckupId, RoomName, RoomStatus, RoomGroupId, RoomId, Turn, ExistTResult);

                        // When the matched patient is the message's own checkup, the whole room is
                        // redrawn; otherwise only the turn for that room id is updated.
                        if (KeyStr.equals(WaitingKeyStr)) {
                            if (fromMain)
                                Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshWaitingRoom(RoomGroupId, RoomId, RoomName, RoomStatus, Turn, ExistTResult);
                        } else {
                            if (fromMain)
                                Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshWaitingRoomMyTurn(RoomId, Turn);
                        }

                        // Turn "1" with room status "20" posts the next-turn alert. It is sent as
                        // type "T05", so a tap opens Menu03SmartCheckUpActivity.
                        if (Turn.equals("1") && RoomStatus.equals("20")) {
                            // The string resource takes the room name through String.format.
                            String message = String.format(getResources().getString(R.string.notification_checkup_test_next_turn), RoomName);
                            ShowNotiMsgSmartCheckup(HospitalName, message, "T05", appCode);
                        }
                        // Only the first matching patient is handled; later entries in "WPats" are
                        // ignored.
                        return;
                    }
                }

                // Reached when no waiting patient is the main user's. The screen is still redrawn
                // for the message's checkup, with an empty turn.
                if (dbManager.IsMyCheckup(KeyStr, dbManager.getUserIdMain())) {
                    if (fromMain)
                        Menu03SmartCheckUpActivity.mSmartCheckUpActivity.RefreshWaitingRoom(RoomGroupId, RoomId, RoomName, RoomStatus, "", ExistTResult);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a smart checkup alert. In the foreground, the active hospital gets sound, vibration,
     * and either HelperCheckOutDialogActivity for the finished text or a toast; another hospital
     * gets the branch guide dialog. In the background, a notification is posted whose target
     * depends on resultType and on the message text.
     */
    private void ShowNotiMsgSmartCheckup(String title, String message, String resultType, String appCode) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (globalApplication.IsForeground() && isRunningInForeground()) {
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                jobManager.PlayDefaultAlarmSound();
                jobManager.VibrateDefault(500);
                // Matched by text, so only a message equal to notification_checkup_finished, as
                // sent by ReceiveCheckUpStatus for status "40", opens the checkout dialog.
                if (message.equals(getString(R.string.notification_checkup_finished))) {
                    startActivity(new Intent(getBaseContext(), HelperCheckOutDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    mHandler.post(new BackgroundToast(this, message));
                }
            } else {
                Intent myIntent = new Intent(getBaseContext(), HospitalBranchGuideDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            if (Integer.parseInt(appCode) == dbCommonManager.getActiveHospitalAppCode()) {
                // T06 opens the checkup report for the main user. FLAG_ACTIVITY_NO_HISTORY keeps
                // that screen out of the back stack once the user leaves it.
                if (resultType.equals("T06")) {
                    notificationIntent = new Intent(this, Menu02HealthRecordsCheckupReportActivity.class);
                    notificationIntent.putExtra("FromPush", "true");
                    notificationIntent.putExtra("selectedUserId", dbManager.getUserIdMain());
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if (resultType.equals("T05")
                        || (resultType.equals("T04") && message.equals(getString(R.string.notification_checkup_started)))) {
                    notificationIntent = new Intent(this, Menu03SmartCheckUpActivity.class);
                    notificationIntent.putExtra("FromPush", "true");
                } else {
                    notificationIntent = new Intent(this, DocTocListActivity.class);
                }
            } else {
                notificationIntent = new Intent(this, SplashScreenActivity.class);
                notificationIntent.putExtra("hospitalName", dbCommonManager.getHospitalNameFromAppCode(Integer.parseInt(appCode)));
                notificationIntent.putExtra("isDifferentHospital", true);
            }
            // Every target here gets the "snooze" action, which keeps these pending intents apart
            // from actionless intents for the same screens under Intent.filterEquals.
            notificationIntent.setAction("snooze");

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            // A different id from NOTIFICATION_ID, so smart checkup alerts replace only each other
            // and leave the other notifications in place.
            mNotificationManager.notify(2144, notificationBuilder.build());
        }
    }

    /**
     * Handles Q01, for the main user only. It stores the reception under HWSQMSId with its date,
     * time and wait type, alerts when showPushAlarm is "1", records the hospital, and refreshes
     * the main or waiting manager screen. A key for anyone else is ignored entirely.
     */
    private void receiveWaitingManagerTypeQ01(String orderInfo, String uniqueKey, String appCode, String showPushAlarm) {
        if (uniqueKey.equalsIgnoreCase(jobManager.GetUniqueKey(dbManager))) {
            String HospitalNo = "";
            String HospitalName = "";
            try {
                JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

                JSONObject orderObject = orderListArray.getJSONObject(0);
                HospitalNo = orderObject.getString("HNo");
                HospitalName = orderObject.getString("HName");
                String InfoDate = orderObject.getString("InfoDate");
                // InfoDate must be laid out as yyyyMMddHHmmss to be split into a dashed date and a
                // colon-separated time.
                String ReceptionDate = String.format("%s-%s-%s", InfoDate.substring(0, 4),
                        InfoDate.substring(4, 6),
                        InfoDate.substring(6, 8));
                String ReceptionTime = String.format("%s:%s:%s", InfoDate.substring(8, 10),
                        InfoDate.substring(10, 12),
                        InfoDate.substring(12, 14));

                String HWSQMSId = orderObject.getString("HWSQMSId");
                String WaitType = orderObject.getString("WaitType");
                String MessageTitle = orderObject.getString("MsgTitle");
                String Message = orderObject.getString("Msg");

                dbManager.insertReceptionQ(HWSQMSId, HospitalNo, HospitalName, ReceptionDate, ReceptionTime, WaitType, 0);

                if (showPushAlarm.equals("1")) {
                    showNotificationWaitingManager(MessageTitle, Message, "Q01");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }

            if (!HospitalNo.equals("") && !HospitalName.equals(""))
                dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

            String activityName = GetActiveActivityName();
            if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
                MainActivity.mMainActivity.RefreshAll();
            } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
                HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
            }
        }
    }

    /**
     * Handles Q02, for the main user only. Like Q01 it stores the reception, then stores each room
     * with its notices and waiting patients, and adds a visit record carrying the room names.
     */
    private void receiveWaitingManagerTypeQ02(String orderInfo, String uniqueKey, String appCode, String showPushAlarm) {
        if (uniqueKey.equalsIgnoreCase(jobManager.GetUniqueKey(dbManager))) {
            String HospitalNo = "";
            String HospitalName = "";
            try {
                JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

                JSONObject orderObject = orderListArray.getJSONObject(0);
                HospitalNo = orderObject.getString("HNo");
                HospitalName = orderObject.getString("HName");
                String InfoDate = orderObject.getString("InfoDate");
                String ReceptionDate = String.format("%s-%s-%s", InfoDate.substring(0, 4),
                        InfoDate.substring(4, 6),
                        InfoDate.substring(6, 8));
                String ReceptionTime = String.format("%s:%s:%s", InfoDate.substring(8, 10),
                        InfoDate.substring(10, 12),
                        InfoDate.substring(12, 14));

                String HWSQMSId = orderObject.getString("HWSQMSId");
                String WaitType = orderObject.getString("WaitType");
                String MessageTitle = orderObject.getString("MsgTitle");
                String Message = orderObject.getString("Msg");

                dbManager.insertReceptionQ(HWSQMSId, HospitalNo, HospitalName, ReceptionDate, ReceptionTime, WaitType, 0);

                JSONArray roomArray = orderObject.getJSONArray("Room");
                String myRoomName = "";
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject roomObject = roomArray.getJSONObject(i);
                    String RId = roomObject.getString("RId");
                    String RName = roomObject.getString("RName");
                    String RAlert = roomObject.getString("RAlert");
                    String RSituation = roomObject.getString("RSituation");
                    String RStatus = roomObject.getString("RStatus");
                    String RDesc = roomObject.getString("RDesc");

                    // Each room name is followed by a space, so rooms "R1" and "R2" give "R1 R2 ".
                    myRoomName = myRoomName.concat(RName + " ");
                    dbManager.insertReceptionQRoom(RId, HWSQMSId, RName, RAlert, RSituation, RStatus, RDesc);

                    // "RNoti" and "WPats" are required in every room. A missing one throws
                    // JSONException after the earlier rooms were already stored.
                    JSONArray notificationArray = roomObject.getJSONArray("RNoti");
                    for (int j = 0; j < notificationArray.length(); j++) {
                        JSONObject notificationObject = notificationArray.getJSONObject(j);
                        String RNId = notificationObject.getString("RNId");
                        String Contents = notificationObject.getString("Contents");
                        dbManager.insertReceptionQNoti(RNId, HWSQMSId, RId, Contents);
                    }
                    JSONArray patientsArray = roomObject.getJSONArray("WPats");
                    for (int j = 0; j < patientsArray.length(); j++) {
                        JSONObject patientsObject = patientsArray.getJSONObject(j);
                        String WId = patientsObject.getString("WId");
                        String WName = patientsObject.getString("WName");
                        String WStatus = patientsObject.getString("WStatus");
                        String WColor = patientsObject.getString("Color");
                        String Turn = patientsObject.getString("Turn");
                        String WType = patientsObject.getString("Type");
                        dbManager.insertReceptionQWait(WId, HWSQMSId, RId, WName, WStatus, WColor, Turn, WType);
                    }
                }

                // The visit record is keyed by HWSQMSId and stored for the main user, with the
                // joined room names as its fifth argument.
                dbManager.insertReceptionM(ReceptionDate, ReceptionTime, HWSQMSId, HospitalName, myRoomName,
                        "", "1", "1", getString(R.string.caption_clinic),
                        false, true, dbManager.getUserIdMain());

                if (showPushAlarm.equals("1")) {
                    showNotificationWaitingManager(MessageTitle, Message, "Q02");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }

            if (!HospitalNo.equals("") && !HospitalName.equals(""))
                dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);

            String activityName = GetActiveActivityName();
            if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
                MainActivity.mMainActivity.RefreshAll();
            } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
                HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
            }
        }
    }

    /**
     * Handles Q03, for the main user only: it deletes room RId from reception HWSQMSId and alerts
     * when showPushAlarm is "1".
     */
    private void receiveWaitingManagerTypeQ03(String orderInfo, String uniqueKey, String showPushAlarm) {
        if (uniqueKey.equalsIgnoreCase(jobManager.GetUniqueKey(dbManager))) {
            try {
                JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

                JSONObject orderObject = orderListArray.getJSONObject(0);
                String HWSQMSId = orderObject.getString("HWSQMSId");
                String RId = orderObject.getString("RId");
                String MessageTitle = orderObject.getString("MsgTitle");
                String Message = orderObject.getString("Msg");

                dbManager.deleteReceptionQRoom(RId, HWSQMSId);

                if (showPushAlarm.equals("1")) {
                    showNotificationWaitingManager(MessageTitle, Message, "Q03");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }

            String activityName = GetActiveActivityName();
            if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
                MainActivity.mMainActivity.RefreshAll();
            } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
                HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
            }
        }
    }

    /**
     * Handles Q04 without any key check: it updates the alert flag and situation of room RId in
     * the most recent waiting reservation. The alert needs both RAlert and showPushAlarm equal to
     * "1". With no reservation stored nothing changes, but the screen is still refreshed.
     */
    private void receiveWaitingManagerTypeQ04(String orderInfo, String showPushAlarm) {
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

            JSONObject orderObject = orderListArray.getJSONObject(0);
            String RId = orderObject.getString("RId");
            String RAlert = orderObject.getString("RAlert");
            String RSituation = orderObject.getString("RSituation");
            String MessageTitle = orderObject.getString("MsgTitle");
            String Message = orderObject.getString("Msg");

            // The reservation id comes from the most recent stored reservation, not from the
            // payload.
            Cursor cursor = dbManager.getRecentReserveWaitingManager();
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String HWSQMSId = cursor.getString(cursor.getColumnIndex("HWSQMSId"));
                dbManager.updateReceptionQRoomAlert(RId, HWSQMSId, RAlert, RSituation);

                if (RAlert.equals("1") && showPushAlarm.equals("1")) {
                    showNotificationWaitingManager(MessageTitle, Message, "Q04");
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
            HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
        }
    }

    /**
     * Handles Q05 without a key check. When a recent reservation exists, notices are deleted and
     * every room's "RNoti" entries are inserted for that reservation. With no reservation, the
     * payload is not even parsed.
     */
    private void receiveWaitingManagerTypeQ05(String orderInfo) {
        try {
            Cursor cursor = dbManager.getRecentReserveWaitingManager();
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String HWSQMSId = cursor.getString(cursor.getColumnIndex("HWSQMSId"));

                JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");
                JSONObject orderObject = orderListArray.getJSONObject(0);

                // The deletion runs before the room loop reads any notice.
                dbManager.deleteReceptionQNoti();

                JSONArray roomArray = orderObject.getJSONArray("Room");
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject roomObject = roomArray.getJSONObject(i);
                    String RId = roomObject.getString("RId");

                    JSONArray notificationArray = roomObject.getJSONArray("RNoti");
                    for (int j = 0; j < notificationArray.length(); j++) {
                        JSONObject notificationObject = notificationArray.getJSONObject(j);
                        String RNId = notificationObject.getString("RNId");
                        String Contents = notificationObject.getString("Contents");
                        dbManager.insertReceptionQNoti(RNId, HWSQMSId, RId, Contents);
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
            HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
        }
    }

    /**
     * Handles Q06. It updates a room's status and replaces that room's waiting list in the most
     * recent reservation.
     */
    private void receiveWaitingManagerTypeQ06(String orderInfo) {
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

            JSONObject orderObject = orderListArray.getJSONObject(0);
            String HWSQMSId = orderObject.getString("HWSQMSId");
            String UniqueKey = orderObject.getString("UniqueKey");
            String RId = orderObject.getString("RId");
            String RName = orderObject.getString("RName");
            String RStatus = orderObject.getString("RStatus");
            String RDesc = orderObject.getString("RDesc");

            // The room status is updated only for an HWSQMSId other than "0" whose payload
            // UniqueKey matches the main user's key. The waiting list below is replaced in either
            // case.
            if (!HWSQMSId.equals("0") && UniqueKey.equalsIgnoreCase(jobManager.GetUniqueKey(dbManager))) {
                dbManager.updateReceptionQRoomStatus(RId, HWSQMSId, RName, RStatus, RDesc);
            }

            Cursor cursor = dbManager.getRecentReserveWaitingManager();
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // The waiting list uses the most recent stored reservation's id, which can differ
                // from the payload's HWSQMSId used for the status update above.
                String HWSQMSId2 = cursor.getString(cursor.getColumnIndex("HWSQMSId"));
                // "WPats" is read before the delete, so a payload without it throws and leaves the
                // stored list untouched.
                JSONArray patientsArray = orderObject.getJSONArray("WPats");
                // This room's waiting rows are deleted before reinsertion. Every patient is filed
                // under the RId read from Info.
                dbManager.deleteReceptionQWait(RId, HWSQMSId2);
                for (int i = 0; i < patientsArray.length(); i++) {
                    JSONObject patientsObject = patientsArray.getJSONObject(i);
                    String WId = patientsObject.getString("WId");
                    String WName = patientsObject.getString("WName");
                    String WStatus = patientsObject.getString("WStatus");
                    String WColor = patientsObject.getString("Color");
                    String Turn = patientsObject.getString("Turn");
                    String WType = patientsObject.getString("Type");
                    dbManager.insertReceptionQWait(WId, HWSQMSId2, RId, WName, WStatus, WColor, Turn, WType);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        String activityName = GetActiveActivityName();
        if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
            HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
        }
    }

    /**
     * Handles Q07: it shows the alert text when showPushAlarm is "1", stores nothing and refreshes
     * no screen.
     */
    private void receiveWaitingManagerTypeQ07(String orderInfo, String showPushAlarm) {
        try {
            JSONObject jsonObjectOrder = new JSONObject(orderInfo);
            JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

            JSONObject orderObject = orderListArray.getJSONObject(0);
            String MessageTitle = orderObject.getString("MsgTitle");
            String Message = orderObject.getString("Msg");

            if (showPushAlarm.equals("1")) {
                showNotificationWaitingManager(MessageTitle, Message, "Q07");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }
    }

    /**
     * Handles Q08, for the main user only: it calls endReceptionQ for HWSQMSId, alerts when
     * showPushAlarm is "1", and refreshes the main or waiting manager screen.
     */
    private void receiveWaitingManagerTypeQ08(String orderInfo, String uniqueKey, String showPushAlarm) {
        if (uniqueKey.equalsIgnoreCase(jobManager.GetUniqueKey(dbManager))) {
            try {
                JSONObject jsonObjectOrder = new JSONObject(orderInfo);
                JSONArray orderListArray = jsonObjectOrder.getJSONArray("Info");

                JSONObject orderObject = orderListArray.getJSONObject(0);
                String HWSQMSId = orderObject.getString("HWSQMSId");
                String MessageTitle = orderObject.getString("MsgTitle");
                String Message = orderObject.getString("Msg");

                dbManager.endReceptionQ(HWSQMSId);

                if (showPushAlarm.equals("1")) {
                    showNotificationWaitingManager(MessageTitle, Message, "Q08");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                dbManager.close();
            }

            String activityName = GetActiveActivityName();
            if (activityName.equals("rensavik.mobile.hospital.library.activity.MainActivity") && MainActivity.mMainActivity != null) {
                MainActivity.mMainActivity.RefreshAll();
            } else if (activityName.equals("rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity") && HospitalWaitingManagerActivity.mWaitingManagerActivity != null) {
                HospitalWaitingManagerActivity.mWaitingManagerActivity.refreshAll();
            }
        }
    }

    /**
     * Shows a waiting manager alert. In the foreground, whichever hospital is active, it plays
     * sound and vibration and opens WaitingManagerReceptionDialog for Q01 and Q03, or
     * WaitingManagerCallDialog with title and message for the other types. In the background it
     * posts a notification titled with app_name, so messageTitle reaches only the call dialog.
     */
    private void showNotificationWaitingManager(String messageTitle, String message, String type) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (globalApplication.IsForeground() && isRunningInForeground()) {
            jobManager.PlayDefaultAlarmSound();
            jobManager.VibrateDefault(500);
            if (type.equals("Q01") || type.equals("Q03")) {
                Intent myIntent = new Intent(getBaseContext(), WaitingManagerReceptionDialog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("Message", message);
                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(getBaseContext(), WaitingManagerCallDialog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("MessageTitle", messageTitle);
                myIntent.putExtra("Message", message);
                startActivity(myIntent);
            }
        } else {
            if (!Objects.requireNonNull(pm).isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(2000);
            }

            Intent notificationIntent;
            // From the notification, Q01, Q03 and Q08 open MainActivity, while Q02, Q04 and Q07
            // open HospitalWaitingManagerActivity.
            if (type.equals("Q01") || type.equals("Q03") || type.equals("Q08"))
                notificationIntent = new Intent(this, MainActivity.class);
            else
                notificationIntent = new Intent(this, HospitalWaitingManagerActivity.class);

            PendingIntent notificationPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // These intents carry no extras, and without FLAG_UPDATE_CURRENT an existing
                // pending intent for the same screen is reused as it is. FLAG_IMMUTABLE is
                // required from Android 12 on.
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(soundUri)
                    .setContentText(message)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

}
