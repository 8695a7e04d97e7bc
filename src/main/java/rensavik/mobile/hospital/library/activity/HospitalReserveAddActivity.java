/*
 * Lets a user request a hospital appointment. It loads the user's name, phone, birth date and
 * gender from the hospital database and proposes a visit two days ahead at 09:00. The user picks a
 * reservation type, date and time, and the request is posted as JSON to a remote service. The type
 * buttons, the chosen date and the Saturday flag all feed setBusinessHour, which reads opening
 * hours and an info comment from the hospital detail record and stores the time limits the time
 * picker enforces. setTypeButton must label the buttons before any selection, because the hours
 * are looked up by those labels; a reply of "true" closes the screen.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTaskForBadReq;
import rensavik.mobile.hospital.library.control.CustomTimePickerDialog;

/**
 * Shared state written by the listeners (selected type, date parts, day flags, hour limits) is
 * read later by the time picker and the confirm dialog, so the listeners are the only place these
 * fields change after onCreate.
 */
public class HospitalReserveAddActivity extends Activity {
    /**
     * Opened in onCreate on the database named by dbCommonManager as the active hospital; every
     * user, hospital and classification query goes through it.
     */
    private DBManager dbManager;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the activity object is built, before onCreate, so dbManager can ask it for the
     * active hospital database name.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ApplicationContextProvider globalApplication;

    private TextView m_tvUserName;
    private EditText m_edUserPhoneNumber;
    private TextView m_tvReserveDate;
    private TextView m_tvReserveTime;
    private TextView m_tvHospitalReserveType;
    private TextView m_tvHospitalReserveDate;
    private TextView m_tvHospitalReserveAddGuide;

    private LinearLayout mLayoutCompanyCheckupGuide;

    private Button mBtnType01;
    private Button mBtnType02;
    private Button mBtnType03;
    private Button mBtnInformation;

    /**
     * Title and body for the information dialog, split out of the BusinessHourComment column by
     * setBusinessHour; both are reset to empty on each call.
     */
    private String infoCommentTitle;
    private String infoCommentContext;

    /**
     * Which type button is selected: 1, 2 or 3. setBusinessHour reads it to pick the label whose
     * hours apply, and the confirm dialog uses it as the reservation kind.
     */
    private int activeTypeButton;

    /**
     * Filled from the user row in getUserInfo and sent unchanged in the request; it stays null if
     * no row is found for the user.
     */
    private String m_strBirthDate;
    /**
     * Holds "1" when the stored gender is "M" and "0" for any other value.
     */
    private String m_strGender;

    /**
     * The JSON text of the request is put in place of %s, so it is appended directly to this path
     * segment.
     */
    private static final String SERVICE_NAME = "api/appointment%s";

    /**
     * Each pair holds a pattern loaded from string resources: the view pattern renders the text
     * fields, the int pattern is fed numeric parts by String.format, and the DB pattern is the
     * form sent to the server.
     */
    private String mDateFormat;
    private String mTimeFormat;
    private String mDateFormatForView;
    private String mTimeFormatForView;
    private String mDateFormatForDB;
    private String mTimeFormatForDB;

    /**
     * mMonth is kept 1-based (January is 1); the date picker is opened with mMonth - 1 because
     * DatePickerDialog expects 0-based months.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHourOfDay;
    private int mMinute;

    /**
     * Set from the day-of-week text of the chosen date. isSunday greys out the time field and
     * blocks both the time picker and submission; isSaturday makes setBusinessHour read the
     * weekend hours.
     */
    private boolean isSunday;
    private boolean isSaturday;

    /**
     * Bounds passed to the material time picker. They default to 0:00–23:59 when no hours are
     * stored, and to 8:00–12:00 when the selected label matches none of the three known types.
     */
    private int minHour;
    private int minMinute;
    private int maxHour;
    private int maxMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_reserve_add);

        // This call must come before any dbManager use below, since dbManager is null until it
        // runs.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup layout = findViewById(R.id.activity_hospital_reserve_add);
        // Applies the app font to every view under the root layout, so it runs right after
        // setContentView.
        jobManager.SetFont(layout);

        m_tvUserName = findViewById(R.id.tv_reserve_user_name);
        m_tvReserveDate = findViewById(R.id.tv_reserve_date);
        m_tvReserveTime = findViewById(R.id.tv_reserve_time);
        m_tvHospitalReserveType = findViewById(R.id.tv_hospital_reserve_type);
        m_tvHospitalReserveDate = findViewById(R.id.tv_hospital_reserve_date);
        m_tvHospitalReserveAddGuide = findViewById(R.id.tv_reservation_add_guide);
        m_tvHospitalReserveAddGuide.setPaintFlags(m_tvHospitalReserveAddGuide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // 밑줄

        // The app classification is stored as text and converted to a number here; a checkup-only
        // hospital gets the checkup-only captions.
        if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_CHECKUP) {
            m_tvHospitalReserveType.setText(R.string.caption_hospital_reserve_add_type_check_only);
            m_tvHospitalReserveDate.setText(R.string.caption_hospital_reserve_add_date_check_only);
        } else {
            m_tvHospitalReserveType.setText(R.string.caption_hospital_reserve_add_type_check);
            m_tvHospitalReserveDate.setText(R.string.caption_hospital_reserve_add_date);
        }

        //내원일 날짜, 시간 선택 image button
        RelativeLayout btn_set_date = findViewById(R.id.layout_btn_reserve_date);
        RelativeLayout btn_set_time = findViewById(R.id.layout_btn_reserve_time);

        m_edUserPhoneNumber = findViewById(R.id.ed_reserve_user_phone_number);

        //예약 추가 button
        Button btn_reserve_add = findViewById(R.id.btn_reserve_add);

        mBtnType01 = findViewById(R.id.btn_hospital_reserve_type_01);
        mBtnType02 = findViewById(R.id.btn_hospital_reserve_type_02);
        mBtnType03 = findViewById(R.id.btn_hospital_reserve_type_03);

        mLayoutCompanyCheckupGuide = findViewById(R.id.layout_hospital_reserve_company_checkup_guide);

        mBtnInformation = findViewById(R.id.btn_hospital_reserve_information);

        //휴대폰번호 형식 Text watcher
        m_edUserPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // The dialog opens on the currently chosen date. Its earliest selectable day is two days
        // from now, matching the default that getUserInfo proposes.
        btn_set_date.setOnClickListener(view -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(HospitalReserveAddActivity.this, mDateSetListener, mYear, mMonth - 1, mDay);

            // Calendar.add rolls over month and year correctly: from the 31st of a month it gives
            // the 2nd of the next.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 2);
            datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
            datePickerDialog.show();
        });

        // Does nothing while a Sunday is selected, so the time cannot be changed for a blocked
        // day.
        btn_set_time.setOnClickListener(view -> {
            if (!isSunday) {
                // From Lollipop on, the material picker is used with 30-minute steps and the
                // business-hour limits. Older versions fall back to CustomTimePickerDialog, which
                // is given no limits.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // One picker instance is kept in the field and re-initialised with the current
                    // time on later clicks, rather than being created anew each time.
                    if (timePickerDialog == null) {
                        timePickerDialog = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(selectedTimeSetListener, mHourOfDay, mMinute, false);
                    } else {
                        timePickerDialog.initialize(selectedTimeSetListener, mHourOfDay, mMinute, 0, false);
                    }
                    timePickerDialog.setVersion(com.wdullaer.materialdatetimepicker.time.TimePickerDialog.Version.VERSION_2);
                    timePickerDialog.setTimeInterval(1, 30);
                    timePickerDialog.setMinTime(minHour, minMinute, 0);
                    timePickerDialog.setMaxTime(maxHour, maxMinute, 0);
                    timePickerDialog.show(getFragmentManager(), "TimePickerDialog");
                } else {
                    CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(HospitalReserveAddActivity.this, mTimeSetListener, mHourOfDay, mMinute, false);
                    customTimePickerDialog.show();
                }
            }
        });

        btn_reserve_add.setOnClickListener(view -> {
            // An empty phone number only turns the hint red with a warning text; no dialog is
            // shown and nothing is sent.
            if (m_edUserPhoneNumber.getText().toString().equals("")) {
                m_edUserPhoneNumber.setHint(getString(R.string.hint_reservation_add_phone_number_none));
                m_edUserPhoneNumber.setHintTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.red_main));
            } else {
                // A Sunday date shows a guide dialog instead of the confirm dialog, so no request
                // can be sent for that day.
                if (isSunday) {
                    final Dialog dialog_not_add = new Dialog(HospitalReserveAddActivity.this);  //다이얼로그
                    dialog_not_add.requestWindowFeature(Window.FEATURE_NO_TITLE);                 //타이틀바 제거
                    dialog_not_add.setContentView(R.layout.dialog_default_title_msg_ok);          //다이얼로그 연결
                    dialog_not_add.setCanceledOnTouchOutside(false);

                    ViewGroup dialog = dialog_not_add.findViewById(R.id.dialog_default_title_msg_ok);
                    jobManager.SetFont(dialog);

                    TextView txtTitle = dialog_not_add.findViewById(R.id.tv_dialog_title);
                    txtTitle.setText(getString(R.string.caption_hospital_reserve_checkup_information_guide_title));

                    TextView txtMsg = dialog_not_add.findViewById(R.id.tv_dialog_msg);
                    txtMsg.setText(getString(R.string.caption_hospital_reserve_checkup_information_guide_context));

                    //확인 button
                    final Button btn_ok = dialog_not_add.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(view1 -> {
                        dialog_not_add.dismiss();
                    });

                    dialog_not_add.show();
                } else {
                    // The confirm dialog shows the selected type and the displayed date and time.
                    // Only its OK button sends the request.
                    final Dialog dialog_add = new Dialog(this);
                    dialog_add.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_add.setContentView(R.layout.dialog_reserve_add);
                    dialog_add.setCanceledOnTouchOutside(false);

                    ViewGroup mLayout= dialog_add.findViewById(R.id.dialog_reserve_add);
                    jobManager.SetFont(mLayout);

                    SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_db_date), Locale.getDefault());
                    String date = dateFormat.format(new Date());

                    SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.format_time_for_db), Locale.getDefault());
                    String time = timeFormat.format(new Date());

                    TextView txtMSG = dialog_add.findViewById(R.id.tv_dialog_msg);

                    String type;
                    // Any value other than 1 or 2 is treated as the third button, matching the
                    // same choice in setBusinessHour.
                    if (activeTypeButton == 1) {
                        type = mBtnType01.getText().toString();
                    } else if (activeTypeButton == 2) {
                        type = mBtnType02.getText().toString();
                    } else {
                        type = mBtnType03.getText().toString();
                    }

                    // The message resource is read as HTML, so markup in the string is rendered.
                    // It is filled with the type label and then with the date and time text joined
                    // by a space.
                    String strMsg = String.format(getString(R.string.dialog_reservation_add_message), type, m_tvReserveDate.getText().toString() + " " + m_tvReserveTime.getText().toString());
                    txtMSG.setText(Html.fromHtml(strMsg));

                    final String resKind = type;

                    //확인 버튼
                    final Button btn_ok = dialog_add.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(view2 -> {
                        JSONObject json = new JSONObject();

                        try {
                            json.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                            // The displayed texts are parsed back with their view patterns and
                            // re-rendered with the DB patterns, so the server receives
                            // DB-formatted values instead of the localized labels.
                            json.put("reserveDate", convertDateFormat(m_tvReserveDate.getText().toString(), mDateFormatForView, mDateFormatForDB));
                            json.put("reserveTime", convertDateFormat(m_tvReserveTime.getText().toString(), mTimeFormatForView, mTimeFormatForDB));
                            json.put("reserveClassName", resKind);
                            json.put("name", m_tvUserName.getText().toString());
                            json.put("birthDate", m_strBirthDate);
                            json.put("gender", m_strGender);
                            json.put("celNumber", m_edUserPhoneNumber.getText().toString());
                            // Uses the same userId lookup as getUserInfo: the "userId" extra, or
                            // the main user id when the extra is absent.
                            json.put("uniqueKey", jobManager.getUniqueKeyById(dbManager, getIntent().getIntExtra("userId", dbManager.getUserIdMain())));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The request body travels inside the URL as the suffix of
                        // "api/appointment", and the result is handled by WCFCallback.
                        String strService = String.format(SERVICE_NAME, json.toString());
                        HospitalReserveAddActivity.WCFCallback wcfcallbackPost = new HospitalReserveAddActivity.WCFCallback();
                        new PostWCFAsyncTaskForBadReq(wcfcallbackPost).execute("https://api.service.example/app/" + strService, "<USERNAME>", "<PASSWORD>");
                    });
                    //취소 button
                    final Button btn_cancel = dialog_add.findViewById(R.id.btn_cancel);
                    btn_cancel.setOnClickListener(view3 -> dialog_add.dismiss());

                    dialog_add.show();
                }
            }
        });

        mBtnInformation.setOnClickListener(v -> {
            final Dialog dialog_not_save= new Dialog(HospitalReserveAddActivity.this);
            dialog_not_save.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_not_save.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog_not_save.setCanceledOnTouchOutside(false);

            ViewGroup dialog = dialog_not_save.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(dialog);

            TextView txtTitle = dialog_not_save.findViewById(R.id.tv_dialog_title);
            txtTitle.setText(infoCommentTitle);

            TextView txtMsg = dialog_not_save.findViewById(R.id.tv_dialog_msg);
            txtMsg.setText(infoCommentContext);

            //확인 button
            final Button btn_ok = dialog_not_save.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(view -> dialog_not_save.dismiss());

            dialog_not_save.show();
        });

        mBtnType01.setOnClickListener(v -> setTypeButtonSelected(1));

        mBtnType02.setOnClickListener(v -> setTypeButtonSelected(2));

        mBtnType03.setOnClickListener(v -> setTypeButtonSelected(3));

        //back image button
        RelativeLayout btn_back = findViewById(R.id.layout_btn_close);
        btn_back.setOnClickListener(view -> {
            backButtonProcess();
        });

        // Labels must be set before setTypeButtonSelected, because setBusinessHour compares the
        // selected button's text against the type captions to choose the hours.
        setTypeButton();

        // Here isSaturday is still false, so this first selection computes weekday hours.
        // getUserInfo recomputes them once the default date is known.
        activeTypeButton = 1;
        setTypeButtonSelected(1);

        //get user information
        getUserInfo(getIntent().getIntExtra("userId", dbManager.getUserIdMain()));

        // Runs again after getUserInfo has set the day flags, so the limits match the default date
        // and the selected type.
        setBusinessHour();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to the application object, which pairs with onActivityPaused in
        // onPause.
        globalApplication.onActivityResumed();

        // Reattaches the listener to the kept picker so that a picked time still updates this
        // activity's fields after it resumes.
        if (timePickerDialog != null) {
            timePickerDialog.setOnTimeSetListener(selectedTimeSetListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //activity 닫힘
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Shared by the back key and the close button, so both use the same slide-out animation.
     */
    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);  //액티비티 화면효과
    }


    /** 지정된 사용자의 사용자 정보 자료를 추출한다.
     **************************************************************************
     * @param userId [in] User id
     */
    private void getUserInfo(Integer userId) {
        // The cursor is moved to the first row before the count check; with zero rows the name,
        // phone, birth date and gender are left as they were.
        Cursor cursor = dbManager.getUserInformationById(userId);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            m_tvUserName.setText(cursor.getString(cursor.getColumnIndex("Name")));
            m_edUserPhoneNumber.setText(cursor.getString(cursor.getColumnIndex("PhoneNumber")));
            m_strBirthDate = cursor.getString(cursor.getColumnIndex("BirthDate"));
            // The gender is converted to the server's code: "M" becomes "1", anything else becomes
            // "0".
            m_strGender = cursor.getString(cursor.getColumnIndex("Gender")).equals("M") ? "1" : "0";
        }
        cursor.close();

        Date changeDate = new Date();
        changeDate.setDate(0);

        // Patterns are loaded here, so the date and time listeners and the submit handler rely on
        // getUserInfo having run first.
        mDateFormatForView = getString(R.string.format_date_reserve_simple_add);
        mDateFormat = getString(R.string.format_date_reserve_simple_add_int);
        mDateFormatForDB = getString(R.string.format_db_date);

        mTimeFormatForView = getString(R.string.format_time_reserve_simple_add);
        mTimeFormat = getString(R.string.format_time_reserve_simple_add_int);
        mTimeFormatForDB = getString(R.string.format_time_for_db);

        Calendar cal = Calendar.getInstance();
        // Setting DATE past the month's end is lenient and rolls over. For example, on the 30th of
        // a 30-day month, 30 + 2 = 32 becomes the 2nd of the next month; the time is then fixed at
        // 09:00.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 2);
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 0);
        changeDate = cal.getTime();

        mYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 stores a 1-based month as the date listener does.
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        DateFormat map_date = new SimpleDateFormat(mDateFormatForView, Locale.getDefault());
        m_tvReserveDate.setText(map_date.format(changeDate));

        // The day flags come from checking the formatted date text for a marker character, the
        // same test onDateSet applies to the weekday text.
        if (map_date.format(changeDate).contains("일")) {
            isSunday = true;
            m_tvReserveTime.setTextColor(Color.LTGRAY);
        } else {
            isSunday = false;
            m_tvReserveTime.setTextColor(Color.BLACK);
        }

        if (map_date.format(changeDate).contains("토")) {
            isSaturday = true;
        } else {
            isSaturday = false;
        }

        // Recomputed here because the Saturday flag may have just changed the set of hours that
        // applies.
        setBusinessHour();

        // The default time shown is 09:00 in the view time pattern. mHourOfDay and mMinute hold
        // the same 9 and 0 as the initial picker position.
        DateFormat map_time = new SimpleDateFormat(mTimeFormatForView, Locale.getDefault());
        m_tvReserveTime.setText(map_time.format(changeDate));
    }

    /**
     * Reads the hospital detail record twice. The first pass turns the selected type's opening
     * hours into minHour..maxMinute; the second fills the info-dialog texts and shows or hides the
     * information button.
     */
    private void setBusinessHour(){
        Cursor hos_cursor;

        Map<String,String> timeMap = new HashMap<String,String>();
        String[] set_time;

        hos_cursor = dbManager.getHospitalDetailInfo();
        hos_cursor.moveToFirst();

        String active_type;
        String bh;
        String bh_comment;

        // The selected button's label is used as the lookup key into the parsed hours.
        if (activeTypeButton == 1) {
            active_type = mBtnType01.getText().toString();
        } else if (activeTypeButton == 2) {
            active_type = mBtnType02.getText().toString();
        } else {
            active_type = mBtnType03.getText().toString();
        }

        // Saturday uses the weekend column; every other day, including Sunday, uses the weekday
        // column.
        if (isSaturday) {
            bh = hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourWeekend"));
        } else {
            bh = hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourDay"));
        }

        // Defaults to the full day, so when no hours are stored the picker is limited only by the
        // day itself.
        minHour = 0;
        minMinute = 0;
        maxHour = 23;
        maxMinute = 59;

        // Hours are stored as "label=HH:MM~HH:MM" terms joined by "&". Each term is split once on
        // "=", and the label becomes the map key.
        if (bh != null && !bh.toLowerCase().equals("null") && !bh.equals("")) {
            for (String term : bh.split("&"))
                timeMap.put(term.split("=")[0], term.split("=")[1]);

            // Each known type splits its range on ":" or "~" into four numbers. For example,
            // "09:00~17:30" gives 9, 0, 17, 30, so the picker allows 09:00 up to 17:30.
            if (hos_cursor.getCount() > 0) {
                if (active_type.equals(getString(R.string.caption_hospital_reserve_type_clinic))) {
                    set_time = timeMap.get(active_type).split(":|~");
                    minHour = Integer.parseInt(set_time[0]);
                    minMinute = Integer.parseInt(set_time[1]);
                    maxHour = Integer.parseInt(set_time[2]);
                    maxMinute = Integer.parseInt(set_time[3]);
                } else if (active_type.equals(getString(R.string.caption_hospital_reserve_type_checkup_nation))) {
                    set_time = timeMap.get(active_type).split(":|~");
                    minHour = Integer.parseInt(set_time[0]);
                    minMinute = Integer.parseInt(set_time[1]);
                    maxHour = Integer.parseInt(set_time[2]);
                    maxMinute = Integer.parseInt(set_time[3]);
                } else if (active_type.equals(getString(R.string.caption_hospital_reserve_type_checkup_total))) {
                    set_time = timeMap.get(active_type).split(":|~");
                    minHour = Integer.parseInt(set_time[0]);
                    minMinute = Integer.parseInt(set_time[1]);
                    maxHour = Integer.parseInt(set_time[2]);
                    maxMinute = Integer.parseInt(set_time[3]);
                } else {
                    // Labels other than the three types above, such as the private or company
                    // checkup buttons, get a fixed 08:00–12:00 window.
                    minHour = 8;
                    minMinute = 0;
                    maxHour = 12;
                    maxMinute = 0;
                }
            }
        }

        hos_cursor.close();
        // The cursor is reopened and moved to the first row so the comment column is read from a
        // fresh position.
        hos_cursor = dbManager.getHospitalDetailInfo();
        hos_cursor.moveToFirst();

        // Cleared first, so a hospital without a comment does not keep the title and body from an
        // earlier call.
        infoCommentTitle = "";
        infoCommentContext = "";

        // Null, the text "null" and the empty string all count as no comment, and the information
        // button is then hidden.
        if (hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourComment")) != null &&
                !hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourComment")).toLowerCase().equals("null") &&
                !hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourComment")).toLowerCase().equals("")) {
            bh_comment = hos_cursor.getString(hos_cursor.getColumnIndex("BusinessHourComment"));
            // The escaped break is replaced before splitting on "&", because "&lt;br/&gt;" itself
            // contains "&" characters and would otherwise cut the content into extra terms.
            bh_comment = bh_comment.replace("&lt;br/&gt;", "\n");

            // 첫 항목은 제목, 두 번째 항목은 내용
            String[] terms = bh_comment.split("&");
            // Each term is "key=value". Only the part after the first "=" is kept, so a term such
            // as "t=Hours" yields "Hours".
            infoCommentTitle = terms[0].split("=")[1];
            infoCommentContext = terms[1].split("=")[1];

            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // comment.
            mBtnInformation.setVisibility(View.VISIBLE);
        } else {
            mBtnInformation.setVisibility(View.INVISIBLE);
        }
        hos_cursor.close();
    }

    /**
     * Selects a type, restyles all three buttons so only the chosen one looks active, and
     * recomputes the business hours for that type. Unknown values fall back to type 1.
     */
    public void setTypeButtonSelected(int type) {
        switch (type) {
            case 1:
                activeTypeButton = 1;
                mBtnType01.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_active);
                mBtnType01.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.turquoise_main));
                mBtnType02.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType02.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));
                mBtnType03.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType03.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));

                setBusinessHour();
                break;
            case 2:
                activeTypeButton = 2;
                mBtnType01.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType01.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));
                mBtnType02.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_active);
                mBtnType02.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.turquoise_main));
                mBtnType03.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType03.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));

                setBusinessHour();
                break;
            case 3:
                // For a checkup-only app with a reservation URL, the third button opens that URL
                // in a browser instead. The selection and the hours stay as they were.
                if (!dbManager.getReservationURL().equals("") && dbManager.getAppClassification().equals(String.valueOf(Constants.APPCLASSIFICATION_CHECKUP))) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(dbManager.getReservationURL()));
                    startActivity(i);
                } else {
                    activeTypeButton = 3;
                    mBtnType01.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                    mBtnType01.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));
                    mBtnType02.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                    mBtnType02.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));
                    mBtnType03.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_active);
                    mBtnType03.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.turquoise_main));

                    setBusinessHour();
                }
                break;
            default:
                activeTypeButton = 1;
                mBtnType01.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_active);
                mBtnType01.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.turquoise_main));
                mBtnType02.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType02.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));
                mBtnType03.setBackgroundResource(R.drawable.btn_border_hospital_reserve_type_inactive);
                mBtnType03.setTextColor(ContextCompat.getColor(HospitalReserveAddActivity.this, R.color.gray_main_text));

                setBusinessHour();
                break;
        }
    }

    /**
     * Sets the button labels from the app classification. A classification that matches none of
     * these cases leaves the layout's own labels in place.
     */
    public void setTypeButton() {
        switch (Integer.valueOf(dbManager.getAppClassification())) {
            case Constants.APPCLASSIFICATION_TOTAL:
                mBtnType01.setText(getString(R.string.caption_hospital_reserve_type_clinic));
                mBtnType02.setText(getString(R.string.caption_hospital_reserve_type_checkup_nation));
                mBtnType03.setText(getString(R.string.caption_hospital_reserve_type_checkup_total));
                break;
            // The outpatient layout offers only two types. The third button is removed from the
            // layout, so it cannot become selected by a tap.
            case Constants.APPCLASSIFICATION_OUTCLINIC:
                mBtnType01.setText(getString(R.string.caption_hospital_reserve_type_clinic));
                mBtnType02.setText(getString(R.string.caption_hospital_reserve_type_checkup));
                mBtnType03.setVisibility(View.GONE);
                break;
            case Constants.APPCLASSIFICATION_CHECKUP:
                mBtnType01.setText(getString(R.string.caption_hospital_reserve_type_checkup_nation));
                mBtnType02.setText(getString(R.string.caption_hospital_reserve_type_checkup_private));
                mBtnType03.setText(getString(R.string.caption_hospital_reserve_type_checkup_company));

                // The company checkup guide appears only when a reservation URL is configured,
                // matching when button 3 opens the browser.
                if (!dbManager.getReservationURL().equals("")) {
                    mLayoutCompanyCheckupGuide.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Parses with the input pattern and re-renders with the output pattern, both in the default
     * locale, so the input must match the view pattern that produced it.
     */
    private String convertDateFormat(String inputDate, String inputFormat, String outputFormat) {
        Date source = null;

        SimpleDateFormat sDf = new SimpleDateFormat(inputFormat, Locale.getDefault());
        try {
            source = sDf.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat newPattern = new SimpleDateFormat(outputFormat, Locale.getDefault());
        return newPattern.format(source);
    }

    /**
     * Turns "H:M" into the view time format with an AM/PM caption. For example, "14:30" gives PM,
     * 2, 30; "12:05" gives PM, 12, 5; and "0:00" gives AM, 0, 0.
     */
    private String convertTimeToViewFormat(String inputTime) {
        String hour = inputTime.split(":")[0];
        int iHour = Integer.valueOf(hour);
        String[] amPm = {getString(R.string.caption_history_am), getString(R.string.caption_history_pm)};

        return String.format(mTimeFormat, amPm[iHour > 11 ? 1 : 0], iHour > 12 ? iHour - 12 : iHour, Integer.valueOf(inputTime.split(":")[1]));
    }

    /*----------------------------------------------------------------
        #Date Picker Listener
     ----------------------------------------------------------------*/
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the picked date with a 1-based month, renders it with its weekday, updates the
        // Sunday and Saturday flags, and recomputes the hours for the new day.
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            mYear = year;
            mMonth = month + 1;
            mDay = dayOfMonth;

            // mDateFormat takes the year, month, day and the weekday text from DataUtil, so the
            // shown date carries its day name.
            String date = String.format(mDateFormat, mYear, mMonth, mDay, DataUtil.GetDayOfWeek(mYear, mMonth, mDay));
            m_tvReserveDate.setText(date);

            if (DataUtil.GetDayOfWeek(mYear, mMonth, mDay).contains("일")) {
                isSunday = true;
                m_tvReserveTime.setTextColor(Color.LTGRAY);
            } else {
                isSunday = false;
                m_tvReserveTime.setTextColor(Color.BLACK);
            }

            if (DataUtil.GetDayOfWeek(mYear, mMonth, mDay).contains("토")) {
                isSaturday = true;
            } else {
                isSaturday = false;
            }

            // Called after the flags change, because the Saturday flag decides which hours column
            // applies.
            setBusinessHour();
        }
    };

    /*----------------------------------------------------------------
        #Time Picker Listener
     ----------------------------------------------------------------*/
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Used only by the pre-Lollipop CustomTimePickerDialog. It keeps the hour and minute for
        // the next opening and shows them in the view format.
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            mHourOfDay = hourOfDay;
            mMinute = minute;

            m_tvReserveTime.setText(convertTimeToViewFormat(String.format(Locale.getDefault(), "%d:%d", hourOfDay, minute)));
        }
    };

    /**
     * Created on the first time-button click and reused afterwards; onResume rebinds its listener
     * when it exists.
     */
    private com.wdullaer.materialdatetimepicker.time.TimePickerDialog timePickerDialog;

    /**
     * Receives the material picker's choice. The seconds value is ignored because the picker is
     * shown in 30-minute steps.
     */
    private final com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener selectedTimeSetListener = new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
            mHourOfDay = hourOfDay;
            mMinute = minute;

            m_tvReserveTime.setText(convertTimeToViewFormat(String.format(Locale.getDefault(), "%d:%d", hourOfDay, minute)));
        }
    };

    /**
     * Handles the service reply for a submitted reservation.
     */
    protected class WCFCallback implements PostWCFAsyncTaskForBadReq.OnWCFTaskCompletedPost {
        WCFCallback() {}

        @Override
        public void onWCFTaskCompletedPost(String result) {
            // Strips quotes around brackets, all backslashes and line separators from the reply,
            // so a quoted JSON value such as "\"true\"" can be compared as plain text.
            result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "").replace(Objects.requireNonNull(System.getProperty("line.separator")), "");

            try {
                // Only the exact text "true" counts as success and closes the screen with the
                // slide animation. Any other reply is shown to the user as a short toast.
                if (result.equals("true")) {
                    HospitalReserveAddActivity.this.finish();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                } else {
                    Toast.makeText(HospitalReserveAddActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
