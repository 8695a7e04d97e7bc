/*
 * Lets the user view and change seven daily alarm slots, each with a stored "HH:mm" time and an
 * on/off flag, plus a master flag stored under the name "AllSetting", all kept in the common
 * database. On creation the screen is filled from the database rows before any listener is
 * attached, so loading neither writes flags back nor touches AlarmManager. After that, each switch
 * change first saves its flag, then recolors the row and registers or cancels the matching
 * repeating broadcast through onRegisterAlarm and onUnregisterAlarm. Tapping a row opens a time
 * picker only while the master switch is on.
 */
package rensavik.mobile.hospital.library.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.alarm.AlarmReceiver;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.CustomTimePickerFragment;

/**
 * Each slot has one row button, one title, one time label and one switch. The slot key strings
 * used throughout ("BeforeBreakfast" through "BeforeSleep") must match the Name column of the
 * database rows, and their hash codes also serve as alarm request codes.
 */
public class UserTestResultS01AlarmActivity extends Activity {
    /**
     * Assigned in onCreate by casting getApplication(). The cast throws ClassCastException if the
     * application object is not an ApplicationContextProvider. Used only for the resume and pause
     * notifications.
     */
    private ApplicationContextProvider globalApplication;
    /**
     * Shared instance taken at construction; this screen uses it only to apply a font to the
     * inflated layout.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened at field initialization, before onCreate runs, using the static application context
     * instead of this activity. Every database read and write on this screen goes through this
     * object.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Null until onCreate assigns it, so both alarm helpers may only run after creation.
     */
    private AlarmManager alarmManager;

    // 뒤로가기 버튼
    private RelativeLayout m_layoutBtnBack;
    // 아침 식전 알람시간 설정
    private LinearLayout m_layoutBtnBeforeBreakfast;
    // 아침 식후 알람시간 설정
    private LinearLayout m_layoutBtnAfterBreakfast;
    // 점심 식전 알람시간 설정
    private LinearLayout m_layoutBtnBeforeLunch;
    // 점심 식후 알람시간 설정
    private LinearLayout m_layoutBtnAfterLunch;
    // 저녁 식전 알람시간 설정
    private LinearLayout m_layoutBtnBeforeDinner;
    // 저녁 식후 알람시간 설정
    private LinearLayout m_layoutBtnAfterDinner;
    // 취침전 알람시간 설정
    private LinearLayout m_layoutBtnBeforeSleep;
    // 아침 식전 Title
    private TextView m_tvBeforeBreakfastTitle;
    // 아침 식후 Title
    private TextView m_tvAfterBreakfastTitle;
    // 점심 식전 Title
    private TextView m_tvBeforeLunchTitle;
    // 점심 식후 Title
    private TextView m_tvAfterLunchTitle;
    // 저녁 식전 Title
    private TextView m_tvBeforeDinnerTitle;
    // 저녁 식후 Title
    private TextView m_tvAfterDinnerTitle;
    // 취침전 Title
    private TextView m_tvBeforeSleepTitle;
    // 아침 식전 알람시간 표시
    private TextView m_tvBeforeBreakfast;
    // 아침 식후 알람시간 표시
    private TextView m_tvAfterBreakfast;
    // 점심 식전 알람시간 표시
    private TextView m_tvBeforeLunch;
    // 점심 식후 알람시간 표시
    private TextView m_tvAfterLunch;
    // 저녁 식전 알람시간 표시
    private TextView m_tvBeforeDinner;
    // 저녁 식후 알람시간 표시
    private TextView m_tvAfterDinner;
    // 취침전 알람시간 표시
    private TextView m_tvBeforeSleep;
    // 전체 알람시간 ON/OFF스위치
    private Switch m_switchAllSetting;
    // 아침 식전 ON/OFF스위치
    private Switch m_switchBeforeBreakfast;
    // 아침 식후 ON/OFF스위치
    private Switch m_switchAfterBreakfast;
    // 점심 식전 ON/OFF스위치
    private Switch m_switchBeforeLunch;
    // 점심 식후 ON/OFF스위치
    private Switch m_switchAfterLunch;
    // 저녁 식전 ON/OFF스위치
    private Switch m_switchBeforeDinner;
    // 저녁 식후 ON/OFF스위치
    private Switch m_switchAfterDinner;
    // 취침전 알람시간 ON/OFF스위치
    private Switch m_switchBeforeSleep;

    /**
     * Inflates the layout, resolves every view, then loads stored values before attaching
     * listeners. All view fields are assigned here, and every other method uses them only after
     * this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below. A missing id leaves its field null,
        // and the first use in the loader or a listener then throws NullPointerException.
        setContentView(R.layout.activity_user_test_result_glucose_alarm);

        globalApplication = (ApplicationContextProvider) getApplication();
        // Taken once here and reused by every register and cancel call.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        final ViewGroup rootView = findViewById(R.id.activity_user_test_result_glucose_alarm);

        // Runs after setContentView, so the views under rootView already exist when SetFont
        // receives them.
        jobManager.SetFont(rootView);

        // Back row; its click does the same as the hardware back key.
        m_layoutBtnBack = findViewById(R.id.layout_btn_back);
        // Seven tappable rows, one per slot, each opening the time picker for its slot.
        m_layoutBtnBeforeBreakfast = findViewById(R.id.layout_btn_before_breakfast_setting);
        m_layoutBtnAfterBreakfast = findViewById(R.id.layout_btn_after_breakfast_setting);
        m_layoutBtnBeforeLunch = findViewById(R.id.layout_btn_before_lunch_setting);
        m_layoutBtnAfterLunch = findViewById(R.id.layout_btn_after_lunch_setting);
        m_layoutBtnBeforeDinner = findViewById(R.id.layout_btn_before_dinner_setting);
        m_layoutBtnAfterDinner = findViewById(R.id.layout_btn_after_dinner_setting);
        m_layoutBtnBeforeSleep = findViewById(R.id.layout_btn_before_sleep_setting);
        // Title and time labels are recolored together whenever a slot becomes active or inactive.
        m_tvBeforeBreakfastTitle = findViewById(R.id.tv_before_breakfast_title);
        m_tvAfterBreakfastTitle = findViewById(R.id.tv_after_breakfast_title);
        m_tvBeforeLunchTitle = findViewById(R.id.tv_before_lunch_title);
        m_tvAfterLunchTitle = findViewById(R.id.tv_after_lunch_title);
        m_tvBeforeDinnerTitle = findViewById(R.id.tv_before_dinner_title);
        m_tvAfterDinnerTitle = findViewById(R.id.tv_after_dinner_title);
        m_tvBeforeSleepTitle = findViewById(R.id.tv_before_sleep_title);
        m_tvBeforeBreakfast = findViewById(R.id.tv_before_breakfast_time);
        m_tvAfterBreakfast = findViewById(R.id.tv_after_breakfast_time);
        m_tvBeforeLunch = findViewById(R.id.tv_before_lunch_time);
        m_tvAfterLunch = findViewById(R.id.tv_after_lunch_time);
        m_tvBeforeDinner = findViewById(R.id.tv_before_dinner_time);
        m_tvAfterDinner = findViewById(R.id.tv_after_dinner_time);
        m_tvBeforeSleep = findViewById(R.id.tv_before_sleep_time);
        // The master switch; the seven slot switches below are enabled only while it is on.
        m_switchAllSetting = findViewById(R.id.switch_all_setting);
        m_switchBeforeBreakfast = findViewById(R.id.switch_before_breakfast_setting);
        m_switchAfterBreakfast = findViewById(R.id.switch_after_breakfast_setting);
        m_switchBeforeLunch = findViewById(R.id.switch_before_lunch_setting);
        m_switchAfterLunch = findViewById(R.id.switch_after_lunch_setting);
        m_switchBeforeDinner = findViewById(R.id.switch_before_dinner_setting);
        m_switchAfterDinner = findViewById(R.id.switch_after_dinner_setting);
        m_switchBeforeSleep = findViewById(R.id.switch_before_sleep_setting);

        // Must run before setControlEvents. The loader calls setChecked on every switch, and
        // because no listeners are attached yet, those calls neither rewrite the IsOnOff flags nor
        // schedule or cancel alarms. Swapping the two calls would let any loaded state that
        // differs from the layout default fire a listener during load, writing flags and changing
        // alarms.
        getS01AlarmSettingValues();
        // Attaches the listeners only after the views reflect stored state.
        setControlEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifies the application object each time this screen comes to the foreground; paired
        // with the call in onPause.
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onActivityResumed, so every resume is followed by a matching pause report.
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // The slide animation is set right after finish(), which is where the framework expects it
        // for this exit to be animated.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Wires the back row, the seven row taps, the master switch and the seven slot switches. All
     * listeners run on the UI thread and read or write the database directly there.
     */
    private void setControlEvents() {
        // 뒤로가기 버튼 클릭
        m_layoutBtnBack.setOnClickListener(view -> {
            // Same exit as onBackPressed: finish, then slide out to the right.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // 아침 식전 알람시간 설정 버튼 클릭
        m_layoutBtnBeforeBreakfast.setOnClickListener(view -> {
            // Queries the slot's row again on every tap, so the picker starts from the stored time
            // rather than from the label text.
            final Cursor cursor = dbCommonManager.selectS01AlarmState("BeforeBreakfast");
            // moveToFirst returns false on an empty cursor. The getCount check below is what
            // prevents getString from running when there is no row.
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                // Only the master switch gates the picker. While the master is on, a slot whose
                // own switch is off can still have its time edited; while the master is off, a tap
                // does nothing.
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    // The picker receives the slot key from Name and the current "HH:mm" string
                    // from Time. If a column is missing, getColumnIndex returns -1 and getString
                    // throws.
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    // Not cancelable, so back presses and outside taps do not dismiss the dialog;
                    // only its own controls can close it.
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    // Uses the framework fragment manager to match android.app.DialogFragment. All
                    // seven rows share the tag "Time Picker".
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            // Closed on every path, including the empty-cursor and master-off cases.
            cursor.close();
        });

        // 아침 식후 알람시간 설정 버튼 클릭
        m_layoutBtnAfterBreakfast.setOnClickListener(view -> {
            // Same flow as the before-breakfast row, keyed "AfterBreakfast".
            final Cursor cursor = dbCommonManager.selectS01AlarmState("AfterBreakfast");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                // Picker opens only while the master switch is on, whatever this slot's own switch
                // shows.
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 점심 식전 알람시간 설정 버튼 클릭
        m_layoutBtnBeforeLunch.setOnClickListener(view -> {
            // Same flow, keyed "BeforeLunch"; an empty result skips the picker.
            final Cursor cursor = dbCommonManager.selectS01AlarmState("BeforeLunch");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 점심 식후 알람시간 설정 버튼 클릭
        m_layoutBtnAfterLunch.setOnClickListener(view -> {
            // Same flow, keyed "AfterLunch".
            final Cursor cursor = dbCommonManager.selectS01AlarmState("AfterLunch");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 저녁 식전 알람시간 설정 버튼 클릭
        m_layoutBtnBeforeDinner.setOnClickListener(view -> {
            // Same flow, keyed "BeforeDinner".
            final Cursor cursor = dbCommonManager.selectS01AlarmState("BeforeDinner");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 저녁 식후 알람시간 설정 버튼 클릭
        m_layoutBtnAfterDinner.setOnClickListener(view -> {
            // Same flow, keyed "AfterDinner".
            final Cursor cursor = dbCommonManager.selectS01AlarmState("AfterDinner");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 취침전 알람시간 설정 버튼 클릭
        m_layoutBtnBeforeSleep.setOnClickListener(view -> {
            // Same flow, keyed "BeforeSleep"; closing follows whether or not the picker opened.
            final Cursor cursor = dbCommonManager.selectS01AlarmState("BeforeSleep");
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                if(m_switchAllSetting.isChecked()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    bundle.putString("Time", cursor.getString(cursor.getColumnIndex("Time")));

                    DialogFragment newFragment = new CustomTimePickerFragment();
                    newFragment.setCancelable(false);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "Time Picker");
                }
            }
            cursor.close();
        });

        // 전체 알람시간 ON/OFF 변경
        m_switchAllSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the master on restores each slot from its own switch state. The off branch
            // leaves those states untouched, so slots chosen earlier come back exactly as they
            // were.
            if(isChecked) {
                // Saved before any UI or alarm work.
                dbCommonManager.updateS01AlarmIsOnOff("AllSetting", 1);

                // Re-enabling lets the user toggle slots again. setEnabled does not change a
                // switch's checked state, so the slot listeners do not fire here.
                m_switchBeforeBreakfast.setEnabled(true);
                m_switchAfterBreakfast.setEnabled(true);
                m_switchBeforeLunch.setEnabled(true);
                m_switchAfterLunch.setEnabled(true);
                m_switchBeforeDinner.setEnabled(true);
                m_switchAfterDinner.setEnabled(true);
                m_switchBeforeSleep.setEnabled(true);

                // 아침 식전 활성화
                if(m_switchBeforeBreakfast.isChecked()) {
                    // For a checked slot, the row is shown in the main-text color and its alarm is
                    // scheduled again.
                    m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Fresh database read for each slot. onRegisterAlarm parses this string as
                    // "HH:mm" and throws if it is too short or not numeric.
                    final String time = dbCommonManager.getTimeS01Alarm("BeforeBreakfast");
                    onRegisterAlarm("BeforeBreakfast", time);
                // 아침 식전 비활성화
                } else {
                    // For an unchecked slot, the row is grayed with the fourth-text color.
                    m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    // Cancelling here is harmless when nothing is scheduled, because
                    // onUnregisterAlarm finds no PendingIntent and returns.
                    onUnregisterAlarm("BeforeBreakfast");
                }

                // 아침 식후 활성화
                if(m_switchAfterBreakfast.isChecked()) {
                    m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for after breakfast: stored time read, then rescheduled.
                    final String time = dbCommonManager.getTimeS01Alarm("AfterBreakfast");
                    onRegisterAlarm("AfterBreakfast", time);
                // 아침 식후 비활성화
                } else {
                    m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("AfterBreakfast");
                }

                // 점심 식전 활성화
                if(m_switchBeforeLunch.isChecked()) {
                    m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for before lunch.
                    final String time = dbCommonManager.getTimeS01Alarm("BeforeLunch");
                    onRegisterAlarm("BeforeLunch", time);
                // 점심 식전 비활성화
                } else {
                    m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("BeforeLunch");
                }

                // 점심 식후 활성화
                if(m_switchAfterLunch.isChecked()) {
                    m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for after lunch.
                    final String time = dbCommonManager.getTimeS01Alarm("AfterLunch");
                    onRegisterAlarm("AfterLunch", time);
                // 점심 식후 비활성화
                } else {
                    m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("AfterLunch");
                }

                // 저녁 식전 활성화
                if(m_switchBeforeDinner.isChecked()) {
                    m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for before dinner.
                    final String time = dbCommonManager.getTimeS01Alarm("BeforeDinner");
                    onRegisterAlarm("BeforeDinner", time);
                // 저녁 식전 비활성화
                } else {
                    m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("BeforeDinner");
                }

                // 저녁 식후 활성화
                if(m_switchAfterDinner.isChecked()) {
                    m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for after dinner.
                    final String time = dbCommonManager.getTimeS01Alarm("AfterDinner");
                    onRegisterAlarm("AfterDinner", time);
                // 저녁 식후 비활성화
                } else {
                    m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("AfterDinner");
                }

                // 취침전 활성화
                if(m_switchBeforeSleep.isChecked()) {
                    m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    // Same restore for before sleep, the last of the seven.
                    final String time = dbCommonManager.getTimeS01Alarm("BeforeSleep");
                    onRegisterAlarm("BeforeSleep", time);
                // 취침전 비활성화
                } else {
                    m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    onUnregisterAlarm("BeforeSleep");
                }
            } else {
                // Master off writes only the AllSetting flag. Each slot's own IsOnOff is kept,
                // which is what lets the on branch restore the slots later.
                dbCommonManager.updateS01AlarmIsOnOff("AllSetting", 0);

                // Disabled switches cannot be toggled by the user, so their listeners cannot
                // schedule alarms while the master is off.
                m_switchBeforeBreakfast.setEnabled(false);
                m_switchAfterBreakfast.setEnabled(false);
                m_switchBeforeLunch.setEnabled(false);
                m_switchAfterLunch.setEnabled(false);
                m_switchBeforeDinner.setEnabled(false);
                m_switchAfterDinner.setEnabled(false);
                m_switchBeforeSleep.setEnabled(false);
                // Every row is grayed, whatever its own switch shows.
                m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                // All seven alarms are cancelled; a slot with nothing scheduled is skipped inside
                // onUnregisterAlarm.
                onUnregisterAlarm("BeforeBreakfast");
                onUnregisterAlarm("AfterBreakfast");
                onUnregisterAlarm("BeforeLunch");
                onUnregisterAlarm("AfterLunch");
                onUnregisterAlarm("BeforeDinner");
                onUnregisterAlarm("AfterDinner");
                onUnregisterAlarm("BeforeSleep");
            }
        });

        // 아침 식전 ON/OFF 스위치 변경
        m_switchBeforeBreakfast.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Slot switch handler: saves the flag, recolors the row, and schedules or cancels that
            // slot's alarm. It does not check the master switch; it relies on the switch being
            // disabled while the master is off.
            if(isChecked) {
                // Saved before scheduling, so the stored flag is already updated if parsing the
                // time below throws.
                dbCommonManager.updateS01AlarmIsOnOff("BeforeBreakfast", 1);

                m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                // The switch already holds this state when the listener runs. This setChecked
                // therefore changes nothing and does not re-enter the listener, because
                // CompoundButton notifies only on an actual change.
                m_switchBeforeBreakfast.setChecked(true);

                // The time comes from the database at this moment, so a change made through the
                // time picker is picked up.
                final String time = dbCommonManager.getTimeS01Alarm("BeforeBreakfast");
                // Re-registering a slot that is already scheduled replaces its alarm, because
                // onRegisterAlarm uses FLAG_CANCEL_CURRENT with the same request code.
                onRegisterAlarm("BeforeBreakfast", time);
            } else {
                // Off writes 0, which the loader reads as the unchecked state.
                dbCommonManager.updateS01AlarmIsOnOff("BeforeBreakfast", 0);

                m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchBeforeBreakfast.setChecked(false);

                // Cancels this slot's repeating broadcast if one exists.
                onUnregisterAlarm("BeforeBreakfast");
            }
        });

        // 아침 식후 ON/OFF 스위치 변경
        m_switchAfterBreakfast.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // After-breakfast handler; same steps keyed "AfterBreakfast".
                dbCommonManager.updateS01AlarmIsOnOff("AfterBreakfast", 1);

                m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                // No-op re-check, as in the breakfast handler; it does not recurse.
                m_switchAfterBreakfast.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("AfterBreakfast");
                onRegisterAlarm("AfterBreakfast", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("AfterBreakfast", 0);

                m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchAfterBreakfast.setChecked(false);

                onUnregisterAlarm("AfterBreakfast");
            }
        });

        // 점심 식전 ON/OFF 스위치 변경
        m_switchBeforeLunch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Before-lunch handler; the flag is saved first, then the alarm is scheduled from
                // the stored time.
                dbCommonManager.updateS01AlarmIsOnOff("BeforeLunch", 1);

                m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_switchBeforeLunch.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("BeforeLunch");
                onRegisterAlarm("BeforeLunch", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("BeforeLunch", 0);

                m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchBeforeLunch.setChecked(false);

                onUnregisterAlarm("BeforeLunch");
            }
        });

        // 점심 식후 ON/OFF 스위치 변경
        m_switchAfterLunch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // After-lunch handler with the same order of steps.
                dbCommonManager.updateS01AlarmIsOnOff("AfterLunch", 1);

                m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_switchAfterLunch.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("AfterLunch");
                onRegisterAlarm("AfterLunch", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("AfterLunch", 0);

                m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchAfterLunch.setChecked(false);

                onUnregisterAlarm("AfterLunch");
            }
        });

        // 저녁 식전 ON/OFF 스위치 변경
        m_switchBeforeDinner.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Before-dinner handler with the same order of steps.
                dbCommonManager.updateS01AlarmIsOnOff("BeforeDinner", 1);

                m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_switchBeforeDinner.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("BeforeDinner");
                onRegisterAlarm("BeforeDinner", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("BeforeDinner", 0);

                m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchBeforeDinner.setChecked(false);

                onUnregisterAlarm("BeforeDinner");
            }
        });

        // 저녁 식후 ON/OFF 스위치 변경
        m_switchAfterDinner.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // After-dinner handler with the same order of steps.
                dbCommonManager.updateS01AlarmIsOnOff("AfterDinner", 1);

                m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_switchAfterDinner.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("AfterDinner");
                onRegisterAlarm("AfterDinner", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("AfterDinner", 0);

                m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchAfterDinner.setChecked(false);

                onUnregisterAlarm("AfterDinner");
            }
        });

        // 취침전 ON/OFF 스위치 변경
        m_switchBeforeSleep.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Before-sleep handler with the same order of steps.
                dbCommonManager.updateS01AlarmIsOnOff("BeforeSleep", 1);

                m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_switchBeforeSleep.setChecked(true);

                final String time = dbCommonManager.getTimeS01Alarm("BeforeSleep");
                onRegisterAlarm("BeforeSleep", time);
            } else {
                dbCommonManager.updateS01AlarmIsOnOff("BeforeSleep", 0);

                m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_switchBeforeSleep.setChecked(false);

                // Cancelling uses the same key, so the request code matches the one registered
                // above.
                onUnregisterAlarm("BeforeSleep");
            }
        });

    }

    /**
     * Mirrors every row from getS01AlarmManagerValues onto the screen: time labels, checked and
     * enabled states of the switches, and row colors. It only sets views; no alarm is scheduled or
     * cancelled here.
     */
    private void getS01AlarmSettingValues() {
        final Cursor cursor = dbCommonManager.getS01AlarmManagerValues();
        // On an empty cursor the loop runs zero times and every view keeps its layout default.
        cursor.moveToFirst();

        // The loop is bounded by getCount, and the cursor advances at the end of each pass; each
        // pass handles the row the cursor is on.
        for(int i=0; i<cursor.getCount(); i++) {
            // Name selects which slot the row updates. Rows with other names match no case and are
            // ignored. A null Name throws NullPointerException in this string switch.
            switch(cursor.getString(cursor.getColumnIndex("Name"))) {
                // The master row sets the master switch and enables or disables all seven slot
                // switches. Slot rows read m_switchAllSetting.isChecked(), so their colors match
                // the stored master flag only if this row comes before them in the cursor.
                case "AllSetting":
                    // Any nonzero IsOnOff counts as on; only 0 means off.
                    if (cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                        m_switchAllSetting.setChecked(false);

                        m_switchBeforeBreakfast.setEnabled(false);
                        m_switchAfterBreakfast.setEnabled(false);
                        m_switchBeforeLunch.setEnabled(false);
                        m_switchAfterLunch.setEnabled(false);
                        m_switchBeforeDinner.setEnabled(false);
                        m_switchAfterDinner.setEnabled(false);
                        m_switchBeforeSleep.setEnabled(false);
                    } else {
                        m_switchAllSetting.setChecked(true);

                        m_switchBeforeBreakfast.setEnabled(true);
                        m_switchAfterBreakfast.setEnabled(true);
                        m_switchBeforeLunch.setEnabled(true);
                        m_switchAfterLunch.setEnabled(true);
                        m_switchBeforeDinner.setEnabled(true);
                        m_switchAfterDinner.setEnabled(true);
                        m_switchBeforeSleep.setEnabled(true);
                    }
                    break;

                case "BeforeBreakfast":
                    // The label shows the stored Time string unchanged.
                    m_tvBeforeBreakfast.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    // With the master on, the slot's own flag decides both its switch and its
                    // color. A flag of 0 gives an unchecked switch and the fourth-text color; any
                    // other value gives a checked switch and the main-text color.
                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeBreakfast.setChecked(false);

                            m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchBeforeBreakfast.setChecked(true);

                            m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        // With the master off, the row is grayed whatever its flag. The switch
                        // still reflects the flag, so turning the master on later restores it.
                        m_tvBeforeBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvBeforeBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeBreakfast.setChecked(false);
                        } else {
                            m_switchBeforeBreakfast.setChecked(true);
                        }
                    }
                    break;

                case "AfterBreakfast":
                    // After-breakfast row, same rules as the before-breakfast row.
                    m_tvAfterBreakfast.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterBreakfast.setChecked(false);

                            m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchAfterBreakfast.setChecked(true);

                            m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvAfterBreakfastTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvAfterBreakfast.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterBreakfast.setChecked(false);
                        } else {
                            m_switchAfterBreakfast.setChecked(true);
                        }
                    }
                    break;

                case "BeforeLunch":
                    // Before-lunch row, same rules.
                    m_tvBeforeLunch.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeLunch.setChecked(false);

                            m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchBeforeLunch.setChecked(true);

                            m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvBeforeLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvBeforeLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeLunch.setChecked(false);
                        } else {
                            m_switchBeforeLunch.setChecked(true);
                        }
                    }
                    break;

                case "AfterLunch":
                    // After-lunch row, same rules.
                    m_tvAfterLunch.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterLunch.setChecked(false);

                            m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchAfterLunch.setChecked(true);

                            m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvAfterLunchTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvAfterLunch.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterLunch.setChecked(false);
                        } else {
                            m_switchAfterLunch.setChecked(true);
                        }
                    }
                    break;

                case "BeforeDinner":
                    // Before-dinner row, same rules.
                    m_tvBeforeDinner.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeDinner.setChecked(false);

                            m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchBeforeDinner.setChecked(true);

                            m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvBeforeDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvBeforeDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeDinner.setChecked(false);
                        } else {
                            m_switchBeforeDinner.setChecked(true);
                        }
                    }
                    break;

                case "AfterDinner":
                    // After-dinner row, same rules.
                    m_tvAfterDinner.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterDinner.setChecked(false);

                            m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchAfterDinner.setChecked(true);

                            m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvAfterDinnerTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvAfterDinner.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchAfterDinner.setChecked(false);
                        } else {
                            m_switchAfterDinner.setChecked(true);
                        }
                    }
                    break;

                case "BeforeSleep":
                    // Before-sleep row, same rules.
                    m_tvBeforeSleep.setText(cursor.getString(cursor.getColumnIndex("Time")));

                    if(m_switchAllSetting.isChecked()) {
                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeSleep.setChecked(false);

                            m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        } else {
                            m_switchBeforeSleep.setChecked(true);

                            m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    } else {
                        m_tvBeforeSleepTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvBeforeSleep.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if(cursor.getInt(cursor.getColumnIndex("IsOnOff")) == 0) {
                            m_switchBeforeSleep.setChecked(false);
                        } else {
                            m_switchBeforeSleep.setChecked(true);
                        }
                    }
                    break;

            }

            // After the last row the cursor sits past the end, and the count bound stops the loop
            // before any further read.
            cursor.moveToNext();
        }

        // Closes the cursor once the loop ends.
        if(!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Schedules a daily repeating broadcast to AlarmReceiver for one slot. time must have the form
     * "HH:mm".
     */
    public void onRegisterAlarm(String name, String time) {
        final Intent intent = new Intent(this, AlarmReceiver.class);
        // The extras tell the receiver the alarm type "S01", the slot key and the time string it
        // was set for.
        intent.putExtra("Type", "S01");
        intent.putExtra("Name", name);
        intent.putExtra("Time", time);

        // Using name.hashCode() as the request code gives each slot its own PendingIntent.
        // FLAG_CANCEL_CURRENT discards any existing one so the new extras take effect. From S
        // onward the platform requires an explicit mutability flag, hence FLAG_IMMUTABLE on that
        // path.
        @SuppressLint("UnspecifiedImmutableFlag") final PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(this, name.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(this, name.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Starts from the current date and time. Only hour, minute and second are replaced below;
        // the millisecond field keeps its current value.
        final Calendar calendar = Calendar.getInstance();

        // Characters 0–1 are the hour and everything from index 3 on is the minute, so "07:30"
        // gives hour 7 and minute 30. A string shorter than 3 characters throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3)));
        calendar.set(Calendar.SECOND, 0);

        // A time already past today moves to tomorrow: at 09:00, "07:30" becomes 07:30 the next
        // day. Because seconds are zeroed, a time equal to the current minute usually counts as
        // past as well.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC_WAKEUP fires on wall-clock time and wakes the device, and the alarm repeats every
        // INTERVAL_DAY. Inexact repeating lets the system batch and shift delivery, so an alarm
        // may arrive later than the set minute.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancels a slot's alarm by rebuilding a matching PendingIntent: same receiver and same
     * request code. No extras are needed, because PendingIntent matching ignores extras.
     */
    private void onUnregisterAlarm(String name) {
        final Intent intent = new Intent(this, AlarmReceiver.class);

        // FLAG_NO_CREATE returns the existing PendingIntent or null and never creates a new one.
        // The immutable flag on S and later mirrors the one used at registration.
        @SuppressLint("UnspecifiedImmutableFlag") final PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(this, name.hashCode(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(this, name.hashCode(), intent, PendingIntent.FLAG_NO_CREATE);

        // Null means nothing is scheduled for this slot, so there is nothing to cancel.
        if (pendingIntent != null) {
            // Removes the alarm from AlarmManager, then cancels the PendingIntent itself, so a
            // later FLAG_NO_CREATE lookup for this slot returns null.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

}
