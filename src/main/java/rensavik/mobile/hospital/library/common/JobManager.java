/*
 * Process-wide singleton that screens and message handlers share for app-level work: font
 * application, user unique keys, the current service hospital's web-service settings, side-menu
 * building and navigation, report file deletion, push message storage and checkup reminder alarms.
 * It takes its context from ApplicationContextProvider, so it must first be used after the
 * application's onCreate. Remote-config side-menu entries are stored by setRemoteConfigSideMenu,
 * drawn as rows by setSideMenuRemoteConfig, and a tap goes through selectRemoteConfigSideMenu
 * either to selectSideMenu or to a web screen. The hospital settings, cached gender and test
 * category exist only in memory and are lost when the process ends.
 */
package rensavik.mobile.hospital.library.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.CheckupStepGuideActivity;
import rensavik.mobile.hospital.library.activity.CustomerCenterActivity;
import rensavik.mobile.hospital.library.activity.DocTocListActivity;
import rensavik.mobile.hospital.library.activity.HealthWalletListActivity;
import rensavik.mobile.hospital.library.activity.HospitalBranchListActivity;
import rensavik.mobile.hospital.library.activity.HospitalDetailInformationActivity;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsCheckupReportActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsQRReportActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsTelomereActivity;
import rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity;
import rensavik.mobile.hospital.library.activity.MunjinActivity;
import rensavik.mobile.hospital.library.activity.RemoteConfigWebActivity;
import rensavik.mobile.hospital.library.activity.SiteMenuNoticeActivity;
import rensavik.mobile.hospital.library.activity.UserAccountDetailActivity;
import rensavik.mobile.hospital.library.activity.UserAccountFamilySelectionActivity;
import rensavik.mobile.hospital.library.activity.UserAccountSelectionActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS02BloodPressureActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultSendActivity;
import rensavik.mobile.hospital.library.alarm.AlarmReceiver;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.CheckupCautionDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

/**
 * 앱 공통 작업 (싱글톤)
 * Fonts, user keys, the current service hospital, the side menu of the FlyOutContainer screens,
 * report files, push message storage and checkup alarms. State lives in memory for the life of
 * the process.
 */
public class JobManager {

    /**
     * Created lazily by getInstance. Nothing resets it, so one instance and its fields serve the
     * whole process.
     */
    private static JobManager instance;

    // 앱 기본 폰트
    public static Typeface m_typeface;

    // 현재 검진 서비스 병원 정보
    private String m_strServiceHospitalNo = "";
    /**
     * These six values are written together, only by SetCurrentServiceInformation, and stay empty
     * until a caller or GetServiceHospitalWSInfo sets them. GetReserveInformation builds its
     * request from the address and credentials kept here.
     */
    private String m_strServiceHospitalName = "";
    private String m_strWebServiceAddress = "";
    private String m_strWebServiceUserId = "";
    private String m_strWebServicePassword = "";
    private String m_strReportDownloadAddress = "";

    // 현재 검사 분류 (건강수첩)
    private String m_strCurrentTestCategory = "";

    // 본인 성별 (setUserInformation 에서 저장)
    private String m_strUserGender = null;

    // 측면 메뉴 원격구성 항목
    private final ArrayList<RemoteConfigSideMenu> m_lstRemoteConfigSideMenu = new ArrayList<>();

    /**
     * Plain holder for one remote-config menu entry. Its identity is remoteConfigName plus title.
     * type decides what a tap does: 1 and 3 treat target as a screen name, 2, 4 and 5 treat it as
     * a web URL, and any other type only closes the menu.
     */
    private static class RemoteConfigSideMenu {
        boolean visible;
        String title;
        String titleColor;
        String message;
        int type;
        String target;
        String remoteConfigName;
        String cancelDialogMessage;
        String cancelBtn01Text;
        String cancelBtn02Text;
    }

    /**
     * Runs once, from getInstance. If the font asset cannot be loaded, or the application context
     * is still null, the exception is caught and m_typeface stays null, which makes both SetFont
     * methods do nothing.
     */
    private JobManager() {
        try {
            m_typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/nanumbarungothic.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so callers on different threads at the same moment still get a single
     * instance.
     */
    public static synchronized JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Returns null until ApplicationContextProvider.onCreate has stored the context.
     */
    private Context getApplicationContext() {
        return ApplicationContextProvider.getAppContext();
    }

    //region 폰트
    /**
     * Applies the app font to every TextView under v (Button, EditText, CheckBox ... included),
     * keeping each view's own style (bold stays bold).
     */
    public void SetFont(View v) {
        // A null typeface means the font failed to load in the constructor, so views keep their
        // system font.
        if (v == null || m_typeface == null) {
            return;
        }

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The view's current style is passed along, so a bold or italic view keeps that style
            // when its font changes.
            tv.setTypeface(m_typeface, tv.getTypeface() != null ? tv.getTypeface().getStyle() : Typeface.NORMAL);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                SetFont(vg.getChildAt(i));
            }
        }
    }

    /** Applies the app font to a menu item's title (the option menus of the glucose and blood-pressure screens). */
    public void SetFont(MenuItem item) {
        if (item == null || item.getTitle() == null || m_typeface == null) {
            return;
        }
        // MenuItem has no typeface setter, so the title is wrapped in a CustomTypefaceSpan that
        // covers the whole text.
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new CustomTypefaceSpan("", m_typeface), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }
    //endregion

    //region 사용자 고유키
    // UniqueKey : Name + Birthdate(yyMMdd) + PhoneNumber 를 이용한 MD5 unique hash
    private String getUniqueKey(Cursor cursor) {
        // BirthDate must have at least 8 characters, in yyyyMMdd form. A null or shorter value
        // gives "" rather than a hash.
        String birthDate = cursor.getString(cursor.getColumnIndex("BirthDate"));
        if (birthDate == null || birthDate.length() < 8) {
            return "";
        }
        // substring(2, 8) turns yyyyMMdd into yyMMdd, so a birth date of 19850312 contributes
        // "850312" between the name and the phone number before hashing.
        return DataUtil.MD5Hash(cursor.getString(cursor.getColumnIndex("Name")) + birthDate.substring(2, 8) + cursor.getString(cursor.getColumnIndex("PhoneNumber")));
    }

    // 본인 고유키, 본인 정보가 없으면 ""
    public String GetUniqueKey(DBManager db) {
        // Uses the first row of the main user's cursor and returns "" when the table has no main
        // user.
        String uniqueKey = "";
        Cursor cursor = db.getUserInformationMain();
        if (cursor.moveToFirst()) {
            uniqueKey = getUniqueKey(cursor);
        }
        cursor.close();
        return uniqueKey;
    }

    /**
     * Same as GetUniqueKey, but for any stored user.
     */
    public String getUniqueKeyById(DBManager db, int userId) {
        String uniqueKey = "";
        Cursor cursor = db.getUserInformationById(userId);
        if (cursor.moveToFirst()) {
            uniqueKey = getUniqueKey(cursor);
        }
        cursor.close();
        return uniqueKey;
    }

    // 고유키에 해당하는 사용자 번호, 없으면 0
    public int getUserIdFromUniqueKey(String uniqueKey, DBManager db) {
        // Linear scan over all users. On an empty cursor, moveToFirst fails and isAfterLast is
        // true at once, so the result is 0.
        int userId = 0;
        Cursor cursor = db.GetUserInformation();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The comparison ignores case, so upper- and lower-case hex forms of the same hash
            // match. The first matching user wins. A user whose BirthDate is too short gets a key
            // of "", so that user matches an empty uniqueKey.
            if (getUniqueKey(cursor).equalsIgnoreCase(uniqueKey)) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return userId;
    }

    /**
     * Returns "" when the user is not found or the column is null, so callers never get null.
     */
    private String getUserColumnById(DBManager db, int userId, String column) {
        String value = "";
        Cursor cursor = db.getUserInformationById(userId);
        if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex(column)) != null) {
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        return value;
    }

    public String getUserNameById(DBManager db, int userId) {
        return getUserColumnById(db, userId, "Name");
    }

    public String getUserBirthDateById(DBManager db, int userId) {
        return getUserColumnById(db, userId, "BirthDate");
    }

    public String getUserPhoneNumberById(DBManager db, int userId) {
        return getUserColumnById(db, userId, "PhoneNumber");
    }

    // 본인 성별 ("M" / "F")
    public String GetUserInfoGender() {
        // Read once from the active hospital DB and then kept. setUserInformation also overwrites
        // the cache. "" is not null, so a missing gender is not read again.
        if (m_strUserGender == null) {
            DBCommonManager dbCommonManager = DBCommonManager.open(getApplicationContext(), "HWCommon.db");
            DBManager dbManager = DBManager.open(getApplicationContext(), dbCommonManager.getActiveHospitalDBName());
            m_strUserGender = getUserColumnById(dbManager, dbManager.getUserIdMain(), "Gender");
        }
        return m_strUserGender;
    }

    /**
     * 문진 URL 파라미터. Every key is read with getString by MunjinActivity, so all are present.
     * With a checkup id the hospital, questionnaire type, gender, age and date come from that
     * reception; otherwise from the active hospital and the user's own profile.
     */
    public JSONObject GetMunjinServiceURLParameter(String hwCheckupId, String uniqueKey, String patName, DBManager db, int userId, String birthday, String phoneNumber) {
        // The key names are the parameter names MunjinActivity sends, so renaming one here breaks
        // that screen.
        JSONObject jsonObject = new JSONObject();

        String hospitalNo = db.getHospitalNo();
        String qType = "";
        String gender = "";
        String patAge = "";
        String reserveDate = "";

        // A checkup id takes hospitalNo, qType, gender, age and date from its reception row. If no
        // row is found, all of them keep their defaults.
        if (hwCheckupId != null && !hwCheckupId.equals("")) {
            Cursor cursor = db.GetReceptionC(hwCheckupId);
            if (cursor.moveToFirst()) {
                hospitalNo = Objects.toString(cursor.getString(cursor.getColumnIndex("HospitalNo")), "");
                qType = Objects.toString(cursor.getString(cursor.getColumnIndex("QType")), "");
                gender = Objects.toString(cursor.getString(cursor.getColumnIndex("Gender")), "");
                patAge = Objects.toString(cursor.getString(cursor.getColumnIndex("PatAge")), "");
                reserveDate = Objects.toString(cursor.getString(cursor.getColumnIndex("ReceptionCDate")), "");
            }
            cursor.close();
        }

        // Without a reception gender, the value comes from the selected user's profile, which may
        // also be "".
        if (gender.equals("")) {
            gender = getUserColumnById(db, userId, "Gender");
        }

        // 만 나이 (birthday yyyyMMdd)
        if (patAge.equals("") && birthday != null && birthday.length() >= 8) {
            try {
                // Full-year age. Take the year difference, then subtract one if today's month-day
                // number is still below the birthday's. For example, today's month-day 310 against
                // a birthday's 0312 (312) turns 39 into 38.
                Calendar today = Calendar.getInstance();
                int age = today.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
                int monthDay = (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DATE);
                if (monthDay < Integer.parseInt(birthday.substring(4, 8))) {
                    age--;
                }
                patAge = String.valueOf(age);
            } catch (NumberFormatException e) {
                // A birthday with non-numeric digits leaves patAge as "".
                e.printStackTrace();
            }
        }

        try {
            jsonObject.put("isAndroid", "1");
            jsonObject.put("uniqueKey", uniqueKey);
            // Only the name is URL-encoded with UTF-8; every other value is put as it is.
            jsonObject.put("userName", URLEncoder.encode(patName, "UTF-8"));
            jsonObject.put("hospitalNo", hospitalNo);
            jsonObject.put("qType", qType);
            jsonObject.put("gender", gender);
            jsonObject.put("patAge", patAge);
            jsonObject.put("birthDay", birthday);
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("reserveDate", reserveDate);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    //endregion

    //region 검진 서비스 병원 정보
    public void SetCurrentServiceInformation(String hospitalNo, String hospitalName, String wsAddress, String wsUserId, String wsUserPwd, String wsReportAddress) {
        // Keeps the values exactly as given. No check is made, and empty strings are accepted.
        m_strServiceHospitalNo = hospitalNo;
        m_strServiceHospitalName = hospitalName;
        m_strWebServiceAddress = wsAddress;
        m_strWebServiceUserId = wsUserId;
        m_strWebServicePassword = wsUserPwd;
        m_strReportDownloadAddress = wsReportAddress;
    }

    public String GetServiceHospitalNo() {
        return m_strServiceHospitalNo;
    }

    public String GetServiceHospitalName() {
        return m_strServiceHospitalName;
    }

    public String GetWebServiceAddress() {
        return m_strWebServiceAddress;
    }

    public String GetWebServiceUserId() {
        return m_strWebServiceUserId;
    }

    public String GetWebServicePassword() {
        return m_strWebServicePassword;
    }

    public String GetReportDownloadAddress() {
        return m_strReportDownloadAddress;
    }

    /**
     * 검진 병원 리스트에서 hospitalNo 의 서비스 정보를 가져온다.
     * Synchronous (runs on the caller's thread): the FCM worker reads the address right after.
     */
    public void GetServiceHospitalWSInfo(String hospitalNo) {
        // doInBackground is called directly instead of through the task's execute, so the request
        // runs on the caller's thread, and the method returns only after the settings are stored.
        DBCommonManager dbCommonManager = DBCommonManager.open(getApplicationContext(), "HWCommon.db");
        String json = new WCFAsyncTask(null).doInBackground("https://ws.appserver.example/service/" + String.format(Locale.getDefault(), "api/hospitals/%s/checkup", dbCommonManager.getActiveHospitalAppCode()),
                "Supervisor",
                "YOUR_PASSWORD");

        // The reply wraps its array in a quoted string with escaped quotes. These three
        // replacements turn "[{\"a\":1}]" into [{"a":1}]. They also remove any backslash inside
        // the values.
        json = json.replace("\"[", "[");
        json = json.replace("\"]", "]");
        json = json.replace("\\", "");

        try {
            JSONArray jsonInfo = new JSONArray(json);
            for (int i = 0; i < jsonInfo.length(); i++) {
                JSONObject objectInfo = jsonInfo.getJSONObject(i);
                // Every entry whose hospitalNo matches is stored, so the last match wins. With no
                // match, or a parse error, the previous settings stay as they were.
                if (objectInfo.getString("hospitalNo").equals(hospitalNo)) {
                    SetCurrentServiceInformation(objectInfo.getString("hospitalNo"), objectInfo.getString("hospitalName"),
                            objectInfo.getString("wsAddress"), objectInfo.getString("wsUserId"), objectInfo.getString("wsUserPwd"),
                            objectInfo.getString("wsReportAddress"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 내검진 예약정보 가져오기 (synchronous), stored as reserved (status "10") for userId.
     */
    public void GetReserveInformation(int userId, DBManager db) {
        // The key comes from userId's profile and is put into the query without URL-encoding. A
        // user without a full birth date sends an empty key.
        StoreReserveInformation(new GetLegacyAsyncTask(null).doInBackground(GetWebServiceAddress() + String.format("Get_ReserveInformation?uniqueKey=%s", getUniqueKeyById(db, userId)),
                GetWebServiceUserId(), GetWebServicePassword()), userId, db);
    }

    /**
     * Stores each reservation of a Get_ReserveInformation reply as reserved (status "10") for userId; returns how many
     * were stored.
     */
    public int StoreReserveInformation(String json, int userId, DBManager db) {
        // InfoDate must hold at least 14 characters in "yyyyMMddHHmmss" form. A shorter value
        // throws, and the catch stops the remaining entries while keeping those already
        // stored.
        int stored = 0;
        try {
            // JSONParsing //
            json = json.replace("\"[", "[");
            json = json.replace("\"]", "]");
            json = json.replace("\\", "");

            // After unwrapping, the reply must be an object with an "Info" array. Anything else
            // throws into the catch, and 0 is returned.
            JSONArray jsonInfo = new JSONObject(json).getJSONArray("Info");

            for (int i = 0; i < jsonInfo.length(); i++) {
                JSONObject objectInfo = jsonInfo.getJSONObject(i);

                String strHospitalNo = objectInfo.getString("HNo");
                String strHospitalName = objectInfo.getString("HName");
                String strHospitalTelNumber = objectInfo.getString("HTelNum");
                String strCheckupId = objectInfo.getString("HWCheckupId");
                String strInfoDate = objectInfo.getString("InfoDate");

                // InfoDate 날짜/시간 분리
                String strDate = String.format("%s-%s-%s", strInfoDate.substring(0, 4), strInfoDate.substring(4, 6), strInfoDate.substring(6, 8));
                // Character positions 0-4, 4-6 and 6-8 become the yyyy-MM-dd date, and 8-10, 10-12
                // and 12-14 become the HH:mm:ss time.
                String strTime = String.format("%s:%s:%s", strInfoDate.substring(8, 10), strInfoDate.substring(10, 12), strInfoDate.substring(12, 14));

                String strClass = objectInfo.getString("Class");
                String strGender = objectInfo.getString("Gender");
                String strPatAge = objectInfo.getString("PatAge");
                String strQType = objectInfo.getString("QType");

                // The checkup id is prefixed with the hospital number, so a server id of 345 from
                // hospital 12 is stored as "12_345". This keeps ids from different hospitals
                // apart.
                String sCheckupId = strHospitalNo + "_" + strCheckupId;

                // 예약 상태(10)로 저장
                db.insertReceptionC(sCheckupId, strHospitalNo, strHospitalName, strHospitalTelNumber, strDate, strTime, strClass, 0, strGender, strPatAge, strQType, "10", userId);
                // Counted only after a successful insert, so the return value is the number of
                // entries stored before any failure.
                stored++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stored;
    }
    //endregion

    //region 측면 메뉴
    /**
     * Opens the screen of a side-menu row (tag) or, with byName, of a screen named by the remote
     * config (a menu tag, or an activity class name). From a menu row the menu is open and is
     * closed first; with byName it is already closed, so it is not toggled.
     */
    public void selectSideMenu(FlyOutContainer root, String tag, Activity activity, boolean byName, DBManager db) {
        // ShowSiteMenu toggles the side menu. A row tap happens while the menu is open, so the
        // call closes it.
        if (!byName && root != null) {
            root.ShowSiteMenu();
        }

        Intent intent = null;

        // With byName, a class name is mapped to its tag. Names without a tag pass through
        // unchanged and reach the default branch.
        switch (byName ? getSideMenuTagByName(tag) : tag) {
            case "home":
                // Nothing opens when the current screen is already MainActivity. Otherwise
                // CLEAR_TOP returns to the existing main screen and removes the screens above it.
                if (!(activity instanceof MainActivity)) {
                    intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            case "visit_history":
                intent = new Intent(activity, Menu01VisitHistoryActivity.class);
                break;
            case "out_clinic_result": {
                // Opens the main user's most recent OutClinic result. With no such reception, the
                // detail screen gets an empty HWResultId.
                String sHWResultId = "";
                Cursor cur = db.getReceptionHMainRecent(db.getUserIdMain(), "OutClinic");
                if (cur.moveToFirst()) {
                    sHWResultId = cur.getString(cur.getColumnIndex("HWResultId"));
                }
                cur.close();

                intent = new Intent(activity, Menu02HealthRecordsDetailActivity.class);
                intent.putExtra("HWResultId", sHWResultId);
                intent.putExtra("ResultType", "1");
                intent.putExtra("ResultTitle", activity.getString(R.string.menu_title_out_clinic_result));
                intent.putExtra("selectedUserId", db.getUserIdMain());
                break;
            }
            case "health_wallet":
                intent = new Intent(activity, HealthWalletListActivity.class);
                break;
            case "checkup_result":
                intent = new Intent(activity, Menu02HealthRecordsCheckupReportActivity.class);
                intent.putExtra("selectedUserId", db.getUserIdMain());
                break;
            case "munjin":
                // The questionnaire flow may show dialogs and starts its own activity, so intent
                // stays null here.
                selectSideMenuMunjin(activity, db);
                break;
            case "smart_checkup":
                intent = new Intent(activity, Menu03SmartCheckUpActivity.class);
                break;
            case "waiting_manager":
                intent = new Intent(activity, HospitalWaitingManagerActivity.class);
                break;
            case "checkup_step_guide":
                intent = new Intent(activity, CheckupStepGuideActivity.class);
                break;
            case "qr_report":
                intent = new Intent(activity, Menu02HealthRecordsQRReportActivity.class);
                break;
            case "glucose":
                intent = new Intent(activity, UserTestResultS01GlucoseActivity.class);
                break;
            case "blood_pressure":
                intent = new Intent(activity, UserTestResultS02BloodPressureActivity.class);
                break;
            case "telomere":
                intent = new Intent(activity, Menu02HealthRecordsTelomereActivity.class);
                break;
            case "glucose_send":
                intent = new Intent(activity, UserTestResultSendActivity.class);
                intent.putExtra("UserTestResultType", "S01");
                break;
            case "blood_pressure_send":
                intent = new Intent(activity, UserTestResultSendActivity.class);
                intent.putExtra("UserTestResultType", "S02");
                break;
            case "hospital_info":
                intent = new Intent(activity, HospitalDetailInformationActivity.class);
                break;
            case "hospital_notice":
                intent = new Intent(activity, HospitalDetailInformationActivity.class);
                intent.putExtra("isSecondTab", true);
                break;
            case "notice":
                intent = new Intent(activity, SiteMenuNoticeActivity.class);
                break;
            case "reservation":
                // "false" 인 경우만 예약 미지원
                if (db.getUseReservation().equals("false")) {
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_msg_ok);
                    dialog.setCanceledOnTouchOutside(false);
                    // The dialog's views are created by setContentView, so the font can only be
                    // applied after it.
                    SetFont((View) dialog.findViewById(R.id.dialog_default_msg_ok));

                    TextView tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
                    tvGuideMsg.setText(activity.getString(R.string.dialog_hospital_reservation_not_supported));

                    Button ok = dialog.findViewById(R.id.btn_ok);
                    ok.setOnClickListener(v1 -> dialog.dismiss());

                    dialog.show();
                } else {
                    intent = new Intent(activity, HospitalReserveActivity.class);
                }
                break;
            case "messenger":
                intent = new Intent(activity, DocTocListActivity.class);
                break;
            case "user_account":
                intent = new Intent(activity, UserAccountDetailActivity.class);
                break;
            case "certification":
                intent = new Intent(activity, UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", false);
                break;
            case "customer_center":
                intent = new Intent(activity, CustomerCenterActivity.class);
                break;
            case "branch_change":
                // isFirst 없이: 닫기 버튼 표시, 사용자/설정 이전 후 스플래쉬 재시작
                intent = new Intent(activity, HospitalBranchListActivity.class);
                break;
            default:
                if (byName) {
                    // Only remote-config names reach the class lookup. An unknown tag from a menu
                    // row opens nothing.
                    intent = getIntentByName(activity, tag);
                }
                break;
        }

        // 현재 화면과 같은 화면이면 메뉴만 닫음
        if (intent != null && !intent.hasExtra("UserTestResultType") && Objects.requireNonNull(intent.getComponent()).getClassName().equals(activity.getClass().getName())) {
            intent = null;
        }

        if (intent != null) {
            activity.startActivity(intent);
            // The new screen slides in from the right, matching the animation used by the back
            // handlers that slide out to the right.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    // 원격구성 화면 이름 → 측면 메뉴 tag (없으면 이름 그대로)
    private String getSideMenuTagByName(String name) {
        // Strips any package, so "a.b.MainActivity" becomes "MainActivity" and maps to "home". A
        // name without a dot gives lastIndexOf -1, and the whole string is kept.
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        switch (simpleName) {
            case "MainActivity": return "home";
            case "Menu01VisitHistoryActivity": return "visit_history";
            case "Menu02HealthRecordsDetailActivity": return "out_clinic_result";
            case "HealthWalletListActivity": return "health_wallet";
            case "Menu02HealthRecordsCheckupReportActivity": return "checkup_result";
            case "MunjinActivity": return "munjin";
            case "Menu03SmartCheckUpActivity": return "smart_checkup";
            case "HospitalWaitingManagerActivity": return "waiting_manager";
            case "CheckupStepGuideActivity": return "checkup_step_guide";
            case "Menu02HealthRecordsQRReportActivity": return "qr_report";
            case "UserTestResultS01GlucoseActivity": return "glucose";
            case "UserTestResultS02BloodPressureActivity": return "blood_pressure";
            case "Menu02HealthRecordsTelomereActivity": return "telomere";
            case "HospitalDetailInformationActivity": return "hospital_info";
            case "SiteMenuNoticeActivity": return "notice";
            case "HospitalReserveActivity": return "reservation";
            case "DocTocListActivity": return "messenger";
            case "UserAccountDetailActivity": return "user_account";
            case "CustomerCenterActivity": return "customer_center";
            // The original name, not the stripped one, is returned, so getIntentByName still sees
            // the full class name.
            default: return name;
        }
    }

    // 클래스 이름 (전체 이름 또는 activity 패키지의 이름)
    private Intent getIntentByName(Activity activity, String name) {
        // A bare name like "CustomerCenterActivity" is looked up in the app's activity package. A
        // name with a dot is used as a full class name.
        String className = name.contains(".") ? name : "rensavik.mobile.hospital.library.activity." + name;
        try {
            return new Intent(activity, Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // An unknown class name is logged, and the tap opens nothing.
            return null;
        }
    }

    // 문진: MainActivity 와 같은 조건 (본인인증 전 안내, 사용자가 여럿이면 계정 선택)
    private void selectSideMenuMunjin(Activity activity, DBManager db) {
        // The preference defaults to "true". While it is "true", the user is guided to
        // UserAccountSelectionActivity instead of the questionnaire.
        String sMobileCertification = db.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
        if (sMobileCertification.equals("true")) {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guide_certification_result);
            dialog.setCanceledOnTouchOutside(false);
            SetFont((View) dialog.findViewById(R.id.dialog_guide_certification_result));

            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v1 -> {
                dialog.dismiss();
                Intent intent = new Intent(activity, UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", false);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            Button btnCancel = dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v1 -> dialog.dismiss());

            dialog.show();
            return;
        }

        // The count includes the main user, so a value above 1 means family members were added.
        Cursor cursor = db.GetUserInformation();
        int userCount = cursor.getCount();
        cursor.close();

        if (userCount > 1) { // 사용자가 나 이외에 추가된 경우
            // A one-element array lets the listeners refer to the dialog before the assignment
            // finishes. A plain local variable would not be effectively final inside the lambdas.
            AccountSelectDialog[] accountSelectDialog = new AccountSelectDialog[1];
            accountSelectDialog[0] = new AccountSelectDialog(activity, android.R.style.Theme_Translucent_NoTitleBar,
                    v -> {
                        accountSelectDialog[0].dismiss();
                        // The first listener opens the family selection screen after closing the
                        // dialog.
                        activity.startActivity(new Intent(activity, UserAccountFamilySelectionActivity.class));
                    },
                    v -> accountSelectDialog[0].dismiss(), true);
            accountSelectDialog[0].setCancelable(true);
            accountSelectDialog[0].setCanceledOnTouchOutside(false);
            accountSelectDialog[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
            accountSelectDialog[0].setSelectedClickListener(data -> {
                accountSelectDialog[0].dismiss();
                // Choosing an account starts the questionnaire for that user, not the main user.
                startMunjin(activity, db, data.getUserId());
            });
            accountSelectDialog[0].show();
        } else { // 사용자가 나만 있을 경우
            startMunjin(activity, db, db.getUserIdMain());
        }
    }

    private void startMunjin(Activity activity, DBManager db, int userId) {
        String HWCheckupId = "";
        // The first column of the first row is taken as the checkup id. With no row, it stays "",
        // and GetMunjinServiceURLParameter falls back to the active hospital and profile values.
        Cursor cur = db.GetReceptionC(0, userId);
        if (cur.moveToFirst()) {
            HWCheckupId = cur.getString(0);
        }
        cur.close();

        Intent intent = new Intent(activity, MunjinActivity.class);
        Bundle extras = new Bundle();
        extras.putString("HWCheckupId", HWCheckupId);
        extras.putInt("selectedUserId", userId);
        intent.putExtras(extras);
        activity.startActivity(intent);
        // Slides in from the bottom, like the web screens, unlike the side-menu screens.
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    // 측면 메뉴 앱 구분 (기본/외래전용/검진전용)
    public void setAppClassificationLayout(Activity activity, DBManager db) {
        // Opens the common DB on each call. The five layouts must exist in the activity's
        // side-menu layout, or setVisibility fails on null.
        setAppClassification(db, DBCommonManager.open(getApplicationContext(), "HWCommon.db"),
                activity.findViewById(R.id.side_menu_layout_menu_total),
                activity.findViewById(R.id.side_menu_layout_menu_clinic),
                activity.findViewById(R.id.side_menu_layout_menu_checkup),
                activity.findViewById(R.id.side_menu_layout_out_clinic),
                activity.findViewById(R.id.side_menu_layout_my_result_195));
    }

    /**
     * 앱 구분에 따른 메뉴 표시. Shared by the main screen's menu (MainActivity.setAppClassification)
     * and the side menu, which have the same five layouts.
     */
    public void setAppClassification(DBManager dbManager, DBCommonManager dbCommonManager, View m_layoutMenuTotal, View m_layoutMenuClinic, View m_layoutMenuCheckup, View m_layoutSwipeOutClinic, View m_layoutBtnMyResult_195) {
        // getAppClassification must return a numeric string, or Integer.valueOf throws
        // NumberFormatException. 0 shows all menus, 1 outpatient only, and 2 checkup only. Any
        // other number behaves like 0, but without the change for app code 195.
        switch (Integer.valueOf(dbManager.getAppClassification())) {
            case Constants.APPCLASSIFICATION_TOTAL: // 기본
                m_layoutMenuTotal.setVisibility(View.VISIBLE);

                m_layoutMenuClinic.setVisibility(View.GONE);
                m_layoutMenuCheckup.setVisibility(View.GONE);

                // 195 병원 전용 외래결과 메뉴 표시
                if(dbCommonManager.getActiveHospitalAppCode() == 195){
                    m_layoutSwipeOutClinic.setVisibility(View.GONE);
                    m_layoutBtnMyResult_195.setVisibility(View.VISIBLE);
                }
                break;
            case Constants.APPCLASSIFICATION_OUTCLINIC: // 외래전용
                m_layoutMenuTotal.setVisibility(View.GONE);

                m_layoutMenuClinic.setVisibility(View.VISIBLE);
                m_layoutMenuCheckup.setVisibility(View.GONE);
                break;
            case Constants.APPCLASSIFICATION_CHECKUP: // 검진전용
                m_layoutMenuTotal.setVisibility(View.GONE);

                m_layoutMenuClinic.setVisibility(View.GONE);
                m_layoutMenuCheckup.setVisibility(View.VISIBLE);
                break;
            default:
                m_layoutMenuTotal.setVisibility(View.VISIBLE);

                m_layoutMenuClinic.setVisibility(View.GONE);
                m_layoutMenuCheckup.setVisibility(View.GONE);
                break;
        }
    }

    // 측면 메뉴 앱 버전 (측면 메뉴 폰트 적용)
    public void setSideMenuVersion(Activity activity) {
        // Applied to the whole side-menu tree, so the remote-config rows added later need their
        // own SetFont call.
        SetFont((View) activity.findViewById(R.id.side_menu_layout));

        TextView tvVersion = activity.findViewById(R.id.side_menu_tv_version);
        tvVersion.setText(SystemUtil.getVersion(activity));
    }

    // 측면 메뉴 사용자 정보 (가입 전이면 간편 회원가입 표시)
    public void setUserInformation(Activity activity, DBManager db) {
        // Also refreshes the gender cache that GetUserInfoGender reads. It is set to "" when there
        // is no main user.
        Cursor cur = db.getUserInformationMain();

        View layoutUserInfo = activity.findViewById(R.id.side_menu_layout_user_info);
        View layoutUserInfoNone = activity.findViewById(R.id.side_menu_layout_user_info_none);

        if (!cur.moveToFirst()) {
            m_strUserGender = "";
            layoutUserInfo.setVisibility(View.GONE);
            layoutUserInfoNone.setVisibility(View.VISIBLE);
        } else {
            m_strUserGender = Objects.toString(cur.getString(cur.getColumnIndex("Gender")), "");
            layoutUserInfo.setVisibility(View.VISIBLE);

            TextView tvUserName = activity.findViewById(R.id.side_menu_tv_user_name);
            tvUserName.setText(cur.getString(cur.getColumnIndex("Name")));

            // "M" 이외는 여성 아이콘
            View ivProfile = activity.findViewById(R.id.side_menu_iv_profile);
            // Only "M" picks the male icon. "F", "" and any other value show the female icon.
            ivProfile.setBackgroundResource(m_strUserGender.equals("M") ? R.drawable.icon_side_profile_m : R.drawable.icon_side_profile_f);
            layoutUserInfoNone.setVisibility(View.GONE);
        }
        cur.close();
    }

    // 측면 메뉴 병원 대표전화번호
    public void setHospitalTelNumber(Activity activity, DBManager db) {
        TextView tvTelNumber = activity.findViewById(R.id.side_menu_tv_hospital_tel);
        tvTelNumber.setText(db.getHospitalTelNumber());

        View layoutCall = activity.findViewById(R.id.side_menu_layout_hospital_call);
        // The number is read from the TextView at click time, and CallTo strips the dashes.
        layoutCall.setOnClickListener(v -> CallTo(activity, tvTelNumber.getText().toString()));
    }

    // 측면 메뉴 지점명 (지점이 여럿일 때만 지점 변경 표시)
    public void setHospitalBranchName(Activity activity, DBCommonManager dbCommon) {
        TextView tvBranchName = activity.findViewById(R.id.side_menu_tv_branch_name);
        // Html.fromHtml renders any tags or entities stored in the branch name instead of showing
        // them as text.
        tvBranchName.setText(Html.fromHtml(dbCommon.getActiveHospitalName()));

        View btnBranchChange = activity.findViewById(R.id.side_menu_btn_branch_change);
        // The change button is hidden when only one branch is stored.
        btnBranchChange.setVisibility(dbCommon.getHospitalBranchCount() > 1 ? View.VISIBLE : View.GONE);
    }

    // 측면 메뉴 메신저 아이콘 새 메시지 있음/없음
    public void setMessengerIconState(Activity activity, DBManager db) {
        View ivMessenger = activity.findViewById(R.id.side_menu_iv_messenger);
        if (db.ExistNewHWMessage()) {
            ivMessenger.setBackgroundResource(R.drawable.icon_main_messenger_new);
        } else {
            ivMessenger.setBackgroundResource(R.drawable.icon_main_messenger);
        }
    }

    /**
     * Keeps one remote-config side-menu entry (an entry with the same remote config name and
     * title is replaced). target: screen name for types 1 and 3, URL for 2, 4 and 5.
     */
    public void setRemoteConfigSideMenu(boolean visible, String title, String titleColor, String message, int type, String target, String remoteConfigName, String cancelDialogMessage, String cancelBtn01Text, String cancelBtn02Text) {
        // Remote config can call this again for the same entry. Replacing by name and title keeps
        // the entry in its original position, and new entries go to the end.
        RemoteConfigSideMenu item = new RemoteConfigSideMenu();
        item.visible = visible;
        item.title = title;
        item.titleColor = titleColor;
        item.message = message;
        item.type = type;
        item.target = target;
        item.remoteConfigName = remoteConfigName;
        item.cancelDialogMessage = cancelDialogMessage;
        item.cancelBtn01Text = cancelBtn01Text;
        item.cancelBtn02Text = cancelBtn02Text;

        // The list is guarded by its own lock here and in setSideMenuRemoteConfig, so a write
        // cannot change the list while rows are being built.
        synchronized (m_lstRemoteConfigSideMenu) {
            for (int i = 0; i < m_lstRemoteConfigSideMenu.size(); i++) {
                RemoteConfigSideMenu old = m_lstRemoteConfigSideMenu.get(i);
                if (old.remoteConfigName.equals(remoteConfigName) && old.title.equals(title)) {
                    m_lstRemoteConfigSideMenu.set(i, item);
                    return;
                }
            }
            m_lstRemoteConfigSideMenu.add(item);
        }
    }

    // 측면 메뉴 원격구성 항목 표시
    public void setSideMenuRemoteConfig(Activity activity) {
        LinearLayout layoutRemoteConfig = activity.findViewById(R.id.side_menu_layout_remote_config);
        // Clearing first lets this run each time the menu is drawn without adding the same rows
        // twice.
        layoutRemoteConfig.removeAllViews();

        synchronized (m_lstRemoteConfigSideMenu) {
            for (RemoteConfigSideMenu item : m_lstRemoteConfigSideMenu) {
                // Hidden entries stay in the list, so a later update can make them visible again.
                if (!item.visible) {
                    continue;
                }

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(DataUtil.ApplyDimension(20), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(20), DataUtil.ApplyDimension(12));

                TextView tvTitle = new TextView(activity);
                tvTitle.setText(item.title);
                tvTitle.setTextSize(16);
                try {
                    // An empty color keeps the default. A value like "#FF0000" is applied. A
                    // string Color.parseColor rejects throws IllegalArgumentException, which is
                    // caught, and the default stays.
                    if (!item.titleColor.equals("")) {
                        tvTitle.setTextColor(Color.parseColor(item.titleColor));
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                row.addView(tvTitle);

                // The second line appears only when the message is not empty.
                if (!item.message.equals("")) {
                    TextView tvMessage = new TextView(activity);
                    tvMessage.setText(item.message);
                    tvMessage.setTextSize(13);
                    row.addView(tvMessage);
                }

                // Each row keeps its own entry, so a tap always acts on the row that was drawn.
                row.setOnClickListener(v -> selectRemoteConfigSideMenu(activity, item));
                SetFont(row);
                layoutRemoteConfig.addView(row);
            }
        }
    }

    private void selectRemoteConfigSideMenu(Activity activity, RemoteConfigSideMenu item) {
        // The side-menu layout's parent must be the FlyOutContainer. The menu is closed here
        // before any action, which is why selectSideMenu is then called with byName and does not
        // toggle it again.
        FlyOutContainer root = (FlyOutContainer) activity.findViewById(R.id.side_menu_layout).getParent();
        root.ShowSiteMenu();

        switch (item.type) {
            case 1:
            case 3: {
                // activity 바로가기 (메뉴는 위에서 닫음)
                DBCommonManager dbCommonManager = DBCommonManager.open(getApplicationContext(), "HWCommon.db");
                // Types 1 and 3 open an app screen through the same tag and class-name routing as
                // the menu rows.
                selectSideMenu(root, item.target, activity, true, DBManager.open(getApplicationContext(), dbCommonManager.getActiveHospitalDBName()));
                break;
            }
            case 2:
            case 4:
            case 5: {
                // 웹 화면 열기
                Intent intent = new Intent(activity, RemoteConfigWebActivity.class);
                // The web screen gets the URL, uses the config name as its title, and gets the
                // text of its cancel dialog and buttons.
                intent.putExtra("webURL", item.target);
                intent.putExtra("title", item.remoteConfigName);
                intent.putExtra("dialogMessage", item.cancelDialogMessage);
                intent.putExtra("btn01Text", item.cancelBtn01Text);
                intent.putExtra("btn02Text", item.cancelBtn02Text);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                break;
            }
        }
    }
    //endregion

    //region 리포트, 파일
    // QR 리포트 파일과 데이터 삭제
    public boolean DeleteQRReport(String reportKey, String qrReportPath, DBManager db) {
        // Returns false only when an exception is thrown. The DB row is deleted whatever the file
        // deletion itself reports.
        try {
            if (qrReportPath != null && !qrReportPath.equals("")) {
                SystemUtil.DeleteFile(SystemUtil.getDefaultFolderPath() + qrReportPath);
            }
            db.DeleteQRReport(reportKey);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 다운로드 받은 PDF 리포트 파일 삭제 (목록은 서버에서 다시 받음)
    public boolean DeletePDFReport(int reportId, String reportPath, DBManager db) {
        // The DB is not used, and the call goes to the two-argument form.
        return DeletePDFReport(reportId, reportPath);
    }

    public boolean DeletePDFReport(int reportId, String reportPath) {
        try {
            File file = new File(SystemUtil.getDefaultFolderPath() + reportPath);
            // A file that is already missing counts as deleted. Only a failed delete returns
            // false.
            return !file.exists() || file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 검진 리포트 파일 삭제, ReportPath 비움
    public boolean DeleteCheckupReport(String hwCheckupId, String reportKey, String reportPath) {
        // Opens the active hospital's DB and calls the four-argument form.
        DBCommonManager dbCommonManager = DBCommonManager.open(getApplicationContext(), "HWCommon.db");
        return DeleteCheckupReport(hwCheckupId, reportKey, reportPath, DBManager.open(getApplicationContext(), dbCommonManager.getActiveHospitalDBName()));
    }

    public boolean DeleteCheckupReport(String hwCheckupId, String reportKey, String reportPath, DBManager db) {
        try {
            File file = new File(SystemUtil.getDefaultFolderPath() + reportPath);
            // A file that exists but cannot be deleted returns false before the DB row is touched,
            // so both stay and the call can be retried.
            if (file.exists() && !file.delete()) {
                return false;
            }
            db.DeleteCheckupReport(hwCheckupId, reportKey);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 병원 검진 리포트 표지 이미지 (Report/Cover/{hospitalNo}SC.png, GG.png) 다운로드.
     * Same reply form as the main banners ({"imageBase64String": ...}); off the calling thread.
     * The report lists fall back to bundled images when a cover is missing.
     */
    public void GetHospitalReportImage(String hospitalNo) {
        // Runs on a new thread, so the caller does not wait, and no result or error is passed
        // back.
        new Thread(() -> {
            DBCommonManager dbCommonManager = DBCommonManager.open(getApplicationContext(), "HWCommon.db");
            for (String reportType : new String[]{"SC", "GG"}) {
                // The "SC" and "GG" covers are fetched one after the other. Each is saved under
                // Report/Cover with the hospital number followed by the type as its name.
                String json = new WCFAsyncTask(null).doInBackground("https://ws.appserver.example/hhadmin/api/hospitals/" + dbCommonManager.getActiveHospitalAppCode() +
                        "/reportcovers/" + hospitalNo + reportType, "Supervisor", "YOUR_PASSWORD");
                try {
                    byte[] bytes = Base64.decode(new JSONObject(json).getString("imageBase64String"), 0);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray returns null when the bytes are not an image, and then
                    // nothing is written. Errors are caught inside the loop, so a failed "SC"
                    // still lets "GG" run.
                    if (bitmap != null) {
                        SystemUtil.BitmapToFile(bitmap, "Report/Cover", hospitalNo + reportType, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 병원(기존) DB 테이블 → 공통 DB (대상 테이블은 비우고 복사)
    public void setCopyCommonDBTableData(ArrayList<String> tables, DBCommonManager common, DBManager db) {
        // Copies from the hospital DB into the common DB.
        copyTableData(tables, db.GetDBHelper(), common.GetDBHelper());
    }

    // 공통 DB 테이블 → 백업용 병원 DB
    public void setCopyCommonDBDataForBackup(ArrayList<String> tables, DBCommonManager common, DBManager db) {
        // Copies the other way, from the common DB into the hospital DB.
        copyTableData(tables, common.GetDBHelper(), db.GetDBHelper());
    }

    private void copyTableData(ArrayList<String> tables, SQLiteDatabase source, SQLiteDatabase target) {
        for (String table : tables) {
            // One transaction per table. The target is emptied and refilled from every source row.
            // If any step throws, setTransactionSuccessful is never reached, endTransaction rolls
            // back, and the target keeps its old rows. The next table is still copied.
            target.beginTransaction();
            try (Cursor cursor = source.query(table, null, null, null, null, null, null)) {
                target.delete(table, null, null);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    target.insert(table, null, values);
                }
                target.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                target.endTransaction();
            }
        }
    }
    //endregion

    //region 푸시 메시지 저장
    /**
     * Stores the visit, the reception and every test result of an R1 result, and records a
     * message. Returns the HWResultId, or null when no stored user has the key (nothing stored).
     */
    public String ParseReceivedMessage(String hosNo, String testResult, String rcpInfo, String appCode, String message, String uniqueKey, DBManager dbManager) {
        // Each map holds one row, with the EMRCode column as key and the LibraryCode column as
        // value. Lookups below use the result's LibraryCode as key, and the first map holding it
        // wins.
        Cursor cursor = dbManager.GetLibraryTestMappingCode(hosNo);
        // On an empty mapping result, isAfterLast is already true, so no maps are built, and each
        // result uses its own LibraryCode.
        cursor.moveToFirst();

        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            HashMap<String, String> map = new HashMap<>();
            map.put(cursor.getString(cursor.getColumnIndex("EMRCode")), cursor.getString(cursor.getColumnIndex("LibraryCode")));
            arrayList.add(map);
            cursor.moveToNext();
        }
        cursor.close();

        String TestReportDate = "";
        String TestReportNo = "";
        String ReceptionId = "";
        // 0 means no stored user has this key, and nothing is stored.
        int PatientId = getUserIdFromUniqueKey(uniqueKey, dbManager);
        // A null return tells the caller that the result belongs to no stored user.
        if (PatientId == 0)
            return null;

        try {
            JSONArray recpArray = new JSONArray(rcpInfo);
            // Only the first element of rcpInfo is read.
            JSONObject recpObject = recpArray.getJSONObject(0);
            TestReportNo = recpObject.getString("HWResultId");
            TestReportDate = recpObject.getString("TestDate");
            String HospitalNo = hosNo;
            String HospitalName = recpObject.getString("HospitalName");
            String DoctorName = recpObject.getString("DoctorName");
            // The visit row and the reception row are written for the matched user with the report
            // number and test date from rcpInfo.
            dbManager.insertReceptionM(TestReportDate, "", TestReportNo, HospitalName, DoctorName,
                    "", "1", "1", ApplicationContextProvider.getAppContext().getString(R.string.caption_clinic),
                    false, true, PatientId);
            // The returned id links each test result inserted below to this reception. If rcpInfo
            // fails to parse, it stays "".
            ReceptionId = dbManager.insertReceptionH(TestReportDate, "", TestReportNo, HospitalNo, HospitalName,
                    "1", "1", PatientId, "OutClinic");
            // Hospital info is stored only when both the name and the number are present.
            if (!HospitalName.equals("") && !HospitalNo.equals(""))
                dbManager.insertHospitalInfo(HospitalName, HospitalNo, appCode);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        try {
            JSONArray testResultsArray = new JSONArray(testResult);
            for (int i = 0; i < testResultsArray.length(); i++) {
                JSONObject testResultObject = testResultsArray.getJSONObject(i);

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
                // A missing or JSON-null EDICode is stored as "".
                if (!testResultObject.isNull("EDICode"))
                    EDICode = testResultObject.getString("EDICode");
                String TestName = testResultObject.getString("TestName");

                String ResultData = testResultObject.getString("ResultData");
                String Decision = testResultObject.getString("Decision");
                String TestRef = testResultObject.getString("TestRef");
                String Unit = testResultObject.getString("Unit");
                String LibraryCode = libCode;
                // Without a mapping, LibraryCode also serves as EmrCode.
                String EmrCode = Objects.requireNonNull(emrCode).equals("") ? LibraryCode : emrCode;
                // Every result stored here gets ResultType "1".
                String ResultType = "1";

                dbManager.insertTestResult(ReceptionId, LibraryCode, EmrCode, EDICode, TestName, ResultData, Decision, TestRef, Unit, ResultType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        // The message send time is the device's current time, formatted in the default locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String sendDate = dateFormat.format(date);

        // TestReportDate is formatted when it has three dash-separated parts, else used as is. It
        // stays empty when rcpInfo failed to parse.
        String[] Dates = TestReportDate.split("-");
        String reportDate = Dates.length >= 3 ? DataUtil.FormattedDate(Dates[0], Dates[1], Dates[2]) : TestReportDate;
        // The id returned here links the message row below, which is tagged "R1".
        int messageId = dbManager.insertHWMessageFrom(appCode, "", 1);
        // The report date goes on the first line, before the message text.
        dbManager.insertHWMessage(messageId, reportDate + "\r\n" + message, sendDate, 0, "R1", 1, TestReportNo, PatientId);

        // The HWResultId from rcpInfo, or "" when rcpInfo failed to parse.
        return TestReportNo;
    }

    // 의사 메시지 (DocTocMsg): 의사별 대화방(IsPush 0), 이미지("I")는 파일로 저장
    public void ParseHWMessage(String contents, String contentsType, String sendDate, String serverDoctorId, String appCode, int userId, DBManager db) {
        // isPush 0 gives each doctor a conversation sender entry.
        int fromId = db.insertHWMessageFrom(appCode, serverDoctorId, 0);

        if (contentsType.equals("I")) {
            try {
                // An image arrives as Base64. Invalid Base64 throws IllegalArgumentException,
                // which is caught, and the raw text is stored instead.
                byte[] bytes = Base64.decode(contents, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    String strFileName = String.format(Locale.getDefault(), "%d_%d", fromId, System.currentTimeMillis());
                    contents = "file://" + SystemUtil.BitmapToFile(bitmap, "Doctoc/Image/" + fromId, strFileName, true);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Stored as a new message (isNew 1) that the user did not send (isMyMessage 0), with an
        // empty message id.
        db.insertHWMessage(fromId, contents, sendDate, 0, contentsType, 1, "", userId);
    }

    /**
     * Each push is stored as a sender row followed by a message row that uses the sender's id.
     */
    private void insertPushMessage(String message, String sendDate, String appCode, String serverDoctorId, String cType, int isPush, int isMyMessage, int isNew, String msgId, int userId, DBManager db) {
        int fromId = db.insertHWMessageFrom(appCode, serverDoctorId, isPush);
        db.insertHWMessage(fromId, message, sendDate, isMyMessage, cType, isNew, msgId, userId);
    }

    /**
     * A01, A02 and E01 messages are stored the same way, through insertPushMessage.
     */
    public void ParseHWMessageA01(String message, String sendDate, String appCode, String serverDoctorId, String cType, int isPush, int isMyMessage, int isNew, String msgId, int userId, DBManager db) {
        insertPushMessage(message, sendDate, appCode, serverDoctorId, cType, isPush, isMyMessage, isNew, msgId, userId, db);
    }

    public void ParseHWMessageA02(String message, String sendDate, String appCode, String serverDoctorId, String cType, int isPush, int isMyMessage, int isNew, String msgId, int userId, DBManager db) {
        insertPushMessage(message, sendDate, appCode, serverDoctorId, cType, isPush, isMyMessage, isNew, msgId, userId, db);
    }

    public void ParseHWMessageE01(String message, String sendDate, String appCode, String serverDoctorId, String cType, int isPush, int isMyMessage, int isNew, String msgId, int userId, DBManager db) {
        insertPushMessage(message, sendDate, appCode, serverDoctorId, cType, isPush, isMyMessage, isNew, msgId, userId, db);
    }

    // 검진 메시지 (T 코드): MsgId = 수검번호, 고유키가 없으면 본인
    public void ParseHWMessageP2(String message, String sendDate, String appCode, String serverDoctorId, String cType, int isPush, int isMyMessage, int isNew, String hwCheckupId, String uniqueKey, DBManager db) {
        // The checkup number is stored as the message id. An unknown or empty key stores the
        // message for the main user.
        int userId = getUserIdFromUniqueKey(uniqueKey, db);
        if (userId == 0) {
            userId = db.getUserIdMain();
        }
        insertPushMessage(message, sendDate, appCode, serverDoctorId, cType, isPush, isMyMessage, isNew, hwCheckupId, userId, db);
    }

    public void PlayDefaultAlarmSound() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone returns null when no notification sound is available, and then nothing
            // plays.
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void VibrateDefault(long ms) {
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // From API 26 the VibrationEffect form is used. Older versions use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }
    }
    //endregion

    //region 검진 알람
    @SuppressLint("UnspecifiedImmutableFlag")
    public void onRegisterCheckupAlarm(String pType, String pHospitalName, String pHWCheckupId, String pCheckupDate, String pCheckupTime) {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntentD3;
        PendingIntent pendingIntentD1;

        // Both reminders carry the same extras and differ only in request code.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("Type", pType);
        intent.putExtra("HospitalName", pHospitalName);
        intent.putExtra("CheckupId", pHWCheckupId);
        intent.putExtra("Date", pCheckupDate);
        intent.putExtra("Time", pCheckupTime);

        // pCheckupDate must be yyyy-MM-dd. Fewer parts, or non-numeric parts, throw before any
        // alarm is set.
        String [] daySplit = pCheckupDate.split("-");

        // From Android 12, a PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE
        // is added there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The "day03" and "day01" suffixes give one checkup two request codes, so its two
            // reminders don't replace each other.
            pendingIntentD3 = PendingIntent.getBroadcast(getApplicationContext(), (pHWCheckupId + "day03").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            // FLAG_CANCEL_CURRENT replaces an earlier reminder for the same checkup, so
            // registering again updates the extras instead of keeping old ones.
            pendingIntentD3 = PendingIntent.getBroadcast(getApplicationContext(), (pHWCheckupId + "day03").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendarD3 = Calendar.getInstance();
        calendarD3.set(Calendar.YEAR, Integer.valueOf(daySplit[0]));
        calendarD3.set(Calendar.MONTH, Integer.valueOf(daySplit[1]) - 1);
        // Calendar is lenient, so a day number of 0 or less rolls back into the previous month.
        calendarD3.set(Calendar.DATE, Integer.valueOf(daySplit[2]) - 3);
        // Firing at noon three days ahead makes AlarmReceiver measure a difference of exactly 3
        // days.
        calendarD3.set(Calendar.HOUR_OF_DAY, 12);
        calendarD3.set(Calendar.MINUTE, 0);
        calendarD3.set(Calendar.SECOND, 0);

        // Reminders whose time has passed are not scheduled. Each one fires once.
        if(calendarD3.after(Calendar.getInstance())) {
            // AlarmManager.set is inexact on newer Android, so the reminder may arrive somewhat
            // after noon.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendarD3.getTimeInMillis(), pendingIntentD3);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentD1 = PendingIntent.getBroadcast(getApplicationContext(), (pHWCheckupId + "day01").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntentD1 = PendingIntent.getBroadcast(getApplicationContext(), (pHWCheckupId + "day01").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendarD1 = Calendar.getInstance();
        calendarD1.set(Calendar.YEAR, Integer.valueOf(daySplit[0]));
        calendarD1.set(Calendar.MONTH, Integer.valueOf(daySplit[1]) - 1);
        // For a checkup on day 1 of a month, DATE becomes 0, which the lenient Calendar reads as
        // the last day of the previous month.
        calendarD1.set(Calendar.DATE, Integer.valueOf(daySplit[2]) - 1);
        calendarD1.set(Calendar.HOUR_OF_DAY, 12);
        calendarD1.set(Calendar.MINUTE, 0);
        calendarD1.set(Calendar.SECOND, 0);

        if(calendarD1.after(Calendar.getInstance())) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendarD1.getTimeInMillis(), pendingIntentD1);
        }
    }

    // 검진 알람 해제 (등록과 같은 대상, 같은 request code)
    public void onUnregisterCheckupAlarm(String pHWCheckupId) {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The intent has no extras. PendingIntent matching ignores extras, so it still finds the
        // PendingIntents that registration made with the same request codes.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

        // FLAG_NO_CREATE: only the PendingIntents that onRegisterCheckupAlarm made (same flags)
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE;
        for (String suffix : new String[]{"day03", "day01"}) {
            // FLAG_NO_CREATE returns null when no reminder of that kind exists, for example when
            // it was never scheduled because its time had passed.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (pHWCheckupId + suffix).hashCode(), intent, flags);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // The PendingIntent itself is also cancelled, so a later lookup with
                // FLAG_NO_CREATE returns null for this checkup.
                pendingIntent.cancel();
            }
        }
    }
    //endregion

    //region 기타
    // 전화 걸기: 권한이 있으면 바로 통화, 없으면 다이얼 화면
    public void CallTo(Context ctx, String telNumber) {
        // Dashes are removed, so "02-123-4567" dials "021234567".
        String number = telNumber.replace("-", "");
        Intent intent;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // ACTION_CALL places the call at once and needs the CALL_PHONE permission. Without it,
            // ACTION_DIAL only fills in the dialer.
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        }

        if (!(ctx instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        ctx.startActivity(intent);
    }

    /**
     * 검진 주의사항 다이얼로그. Shown on the reservation list screen in front (smart check-up or
     * hospital reservation), the two hosts of the "precautions" button.
     */
    public void HospitalPreCaution(String hospitalNo) {
        FragmentActivity activity = null;
        // The reservation screen is checked first. The smart check-up screen is used only when the
        // reservation screen is not resumed.
        if (isResumed(HospitalReserveActivity.mHospitalReserveActivity)) {
            activity = HospitalReserveActivity.mHospitalReserveActivity;
        } else if (isResumed(Menu03SmartCheckUpActivity.mSmartCheckUpActivity)) {
            activity = Menu03SmartCheckUpActivity.mSmartCheckUpActivity;
        }

        if (activity != null) {
            // Shown through the resumed activity's fragment manager. With neither screen in front,
            // nothing is shown.
            new CheckupCautionDialog().show(activity.getSupportFragmentManager(), "CheckupCautionDialog");
        }
    }

    private boolean isResumed(FragmentActivity activity) {
        // A screen counts only while it is not finishing and its lifecycle is at least RESUMED, so
        // a screen in the background is skipped.
        return activity != null && !activity.isFinishing() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public void SetCurrentTestCategory(String testCategory) {
        // Kept only in memory. It is "" after a process restart until it is set again.
        m_strCurrentTestCategory = testCategory;
    }

    public String GetCurrentTestCategory() {
        return m_strCurrentTestCategory;
    }
    //endregion
}
