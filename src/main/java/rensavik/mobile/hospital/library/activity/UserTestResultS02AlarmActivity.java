/*
 * Shows the morning and evening reminders stored in the common database and lets the user turn
 * each one, and a master switch, on or off, keeping AlarmManager in step with the switches.
 * getS02AlarmSettingValues loads times and states into the views before setControlEvents attaches
 * listeners, so the setChecked calls made while loading fire no listener and write nothing back.
 * Each switch change writes its IsOnOff value, then calls onRegisterAlarm or onUnregisterAlarm.
 * Both key the broadcast for AlarmReceiver by the alarm name's hash, so the two calls for one name
 * refer to the same pending broadcast.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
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

public class UserTestResultS02AlarmActivity extends Activity
{
    private final JobManager jobManager;
    private final DBCommonManager dbCommonManager;
    /**
     * Taken from the system in onCreate and used only by the register and unregister helpers.
     */
    private AlarmManager alarmManager;
    private ApplicationContextProvider globalApplication;

    private RelativeLayout m_layoutBtnBack;
    private TextView m_tvMorningTitle;
    private TextView m_tvEveningTitle;
    private TextView m_tvMorning;
    private TextView m_tvEvening;
    /**
     * Master switch. While it is off, the morning and evening switches are disabled and both
     * alarms are unregistered, but each child's own stored state is kept.
     */
    private Switch m_switchAllSetting;
    private Switch m_switchMorning;
    private Switch m_switchEvening;
    private LinearLayout m_layoutBtnMorning;
    private LinearLayout m_layoutBtnEvening;

    /**
     * Runs before the activity has a context attached, so the database is opened through the
     * application-wide context.
     */
    public UserTestResultS02AlarmActivity()
    {
        jobManager = JobManager.getInstance();
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_test_result_blood_pressure_alarm);

        globalApplication = (ApplicationContextProvider)getApplication();
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        ViewGroup mLayoutComponent = findViewById(R.id.activity_user_test_result_blood_pressure_alarm);
        jobManager.SetFont(mLayoutComponent);

        m_layoutBtnBack = findViewById(R.id.layout_btn_back);
        m_layoutBtnMorning = findViewById(R.id.layout_btn_morning_setting);
        m_layoutBtnEvening = findViewById(R.id.layout_btn_evening_setting);
        m_tvMorningTitle = findViewById(R.id.tv_morning_title);
        m_tvEveningTitle = findViewById(R.id.tv_evening_title);
        m_tvMorning = findViewById(R.id.tv_morning_time);
        m_tvEvening = findViewById(R.id.tv_evening_time);
        m_switchAllSetting = findViewById(R.id.switch_all_setting);
        m_switchMorning = findViewById(R.id.switch_morning_setting);
        m_switchEvening = findViewById(R.id.switch_evening_setting);

        getS02AlarmSettingValues();
        setControlEvents();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Walks every row of the alarm table and fills the views according to the row's Name. Rows
     * with any other name fall through the switch and change nothing.
     */
    private void getS02AlarmSettingValues()
    {
        Cursor curMeasurementAlarm = dbCommonManager.getS02AlarmManagerValues();
        // On an empty cursor, moveToFirst leaves the position after the last row, so the loop
        // never runs and the views keep their layout defaults.
        curMeasurementAlarm.moveToFirst();
        while (!curMeasurementAlarm.isAfterLast())
        {
            String alarm_name = curMeasurementAlarm.getString(curMeasurementAlarm.getColumnIndex("Name"));
            switch (alarm_name)
            {
                case "Morning":
                {
                    m_tvMorning.setText(curMeasurementAlarm.getString(curMeasurementAlarm.getColumnIndex("Time")));
                    // The colours read the master switch as it stands at this moment. They match
                    // the stored AllSetting value only if that row was read earlier in the cursor;
                    // otherwise the switch still has its layout state.
                    if (m_switchAllSetting.isChecked())
                    {
                        // IsOnOff 0 means off, and any other value counts as on.
                        if (curMeasurementAlarm.getInt(curMeasurementAlarm.getColumnIndex("IsOnOff")) == 0)
                        {
                            m_switchMorning.setChecked(false);

                            m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        }
                        else
                        {
                            m_switchMorning.setChecked(true);

                            m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    }
                    else
                    {
                        // With the master switch off, both texts are greyed, but the child switch
                        // still shows its row's own stored state.
                        m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if (curMeasurementAlarm.getInt(curMeasurementAlarm.getColumnIndex("IsOnOff")) == 0)
                        {
                            m_switchMorning.setChecked(false);
                        }
                        else
                        {
                            m_switchMorning.setChecked(true);
                        }
                    }

                    break;
                }

                case "Evening":
                {
                    m_tvEvening.setText(curMeasurementAlarm.getString(curMeasurementAlarm.getColumnIndex("Time")));
                    if (m_switchAllSetting.isChecked())
                    {
                        if (curMeasurementAlarm.getInt(curMeasurementAlarm.getColumnIndex("IsOnOff")) == 0)
                        {
                            m_switchEvening.setChecked(false);

                            m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                            m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        }
                        else
                        {
                            m_switchEvening.setChecked(true);

                            m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                            m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                        }
                    }
                    else
                    {
                        m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                        m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                        if (curMeasurementAlarm.getInt(curMeasurementAlarm.getColumnIndex("IsOnOff")) == 0)
                        {
                            m_switchEvening.setChecked(false);
                        }
                        else
                        {
                            m_switchEvening.setChecked(true);
                        }
                    }

                    break;
                }

                case "AllSetting":
                {
                    // This row decides whether the two child switches accept input. It does not
                    // change their checked state.
                    if (curMeasurementAlarm.getInt(curMeasurementAlarm.getColumnIndex("IsOnOff")) == 0)
                    {
                        m_switchAllSetting.setChecked(false);
                        m_switchMorning.setEnabled(false);
                        m_switchEvening.setEnabled(false);
                    }
                    else
                    {
                        m_switchAllSetting.setChecked(true);
                        m_switchMorning.setEnabled(true);
                        m_switchEvening.setEnabled(true);
                    }

                    break;
                }
            }

            curMeasurementAlarm.moveToNext();
        }

        // The cursor is closed here after the loop has consumed every row.
        if (!curMeasurementAlarm.isClosed())
        {
            curMeasurementAlarm.close();
        }
    }

    private void setControlEvents()
    {
        // Leaves with the same animation as onBackPressed.
        m_layoutBtnBack.setOnClickListener(v ->
        {
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        m_layoutBtnMorning.setOnClickListener(v ->
        {
            // Reads the Morning row again instead of using the shown text, so the picker starts
            // from the stored name and time.
            Cursor curMeasAlarm = dbCommonManager.selectS02AlarmState("Morning");
            curMeasAlarm.moveToFirst();

            int data_count = curMeasAlarm.getCount();
            // The picker opens only when the row exists and the master switch is on. The cursor is
            // closed below in every case.
            if (data_count > 0)
            {
                if (m_switchAllSetting.isChecked())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Name", curMeasAlarm.getString(curMeasAlarm.getColumnIndex("Name")));
                    bundle.putString("Time", curMeasAlarm.getString(curMeasAlarm.getColumnIndex("Time")));

                    DialogFragment mTimePicker = new CustomTimePickerFragment();
                    // With setCancelable(false), neither back nor an outside tap dismisses the
                    // picker.
                    mTimePicker.setCancelable(false);
                    mTimePicker.setArguments(bundle);
                    mTimePicker.show(getFragmentManager(), "Time Picker");
                }
            }
            curMeasAlarm.close();
        });

        m_layoutBtnEvening.setOnClickListener(v ->
        {
            // Same flow as the morning button, for the Evening row.
            Cursor curMeasAlarm = dbCommonManager.selectS02AlarmState("Evening");
            curMeasAlarm.moveToFirst();

            int data_count = curMeasAlarm.getCount();
            if (data_count > 0)
            {
                if (m_switchAllSetting.isChecked())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Name", curMeasAlarm.getString(curMeasAlarm.getColumnIndex("Name")));
                    bundle.putString("Time", curMeasAlarm.getString(curMeasAlarm.getColumnIndex("Time")));

                    DialogFragment mTimePicker = new CustomTimePickerFragment();
                    mTimePicker.setCancelable(false);
                    mTimePicker.setArguments(bundle);
                    mTimePicker.show(getFragmentManager(), "Time Picker");
                }
            }
            curMeasAlarm.close();
        });

        m_switchAllSetting.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Turning the master on writes 1 for AllSetting, re-enables both children and
            // re-applies each child's current state. A checked child is coloured and registered
            // with the time read from the database; an unchecked one is greyed and unregistered.
            if (isChecked)
            {
                dbCommonManager.updateS02AlarmIsOnOff("AllSetting", 1);

                m_switchMorning.setEnabled(true);
                m_switchEvening.setEnabled(true);
                if (m_switchMorning.isChecked())
                {
                    m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    String alarm_name = "Morning";
                    String alarm_time = dbCommonManager.getTimeS02Alarm(alarm_name);

                    onRegisterAlarm(alarm_name, alarm_time);
                }
                else
                {
                    m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    String alarm_name = "Morning";
                    onUnregisterAlarm(alarm_name);
                }

                if (m_switchEvening.isChecked())
                {
                    m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                    m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                    String alarm_name = "Evening";
                    String alarm_time = dbCommonManager.getTimeS02Alarm(alarm_name);

                    onRegisterAlarm(alarm_name, alarm_time);
                }
                else
                {
                    m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                    m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                    String alarm_name = "Evening";
                    onUnregisterAlarm(alarm_name);
                }
            }
            else
            {
                // Turning the master off writes 0, disables and greys both children and
                // unregisters both alarms. Their own IsOnOff values stay as they are, so they take
                // effect again when the master is switched back on.
                dbCommonManager.updateS02AlarmIsOnOff("AllSetting", 0);

                m_switchMorning.setEnabled(false);
                m_switchEvening.setEnabled(false);

                m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                String alarm_name = "Morning";
                onUnregisterAlarm(alarm_name);
                alarm_name = "Evening";
                onUnregisterAlarm(alarm_name);
            }
        });

        // Toggling a child writes its IsOnOff, recolours its texts and registers or unregisters
        // its alarm. It does not read the master switch; it relies on the child being disabled
        // while the master is off.
        m_switchMorning.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            String alarm_name = "Morning";
            if (isChecked)
            {
                dbCommonManager.updateS02AlarmIsOnOff(alarm_name, 1);

                m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                m_switchMorning.setChecked(true);

                // The alarm time comes from the database, not from the text view.
                String alarm_time = dbCommonManager.getTimeS02Alarm(alarm_name);
                onRegisterAlarm(alarm_name, alarm_time);
            }
            else
            {
                dbCommonManager.updateS02AlarmIsOnOff(alarm_name, 0);

                m_tvMorningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvMorning.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                m_switchMorning.setChecked(false);

                onUnregisterAlarm(alarm_name);
            }
        });

        m_switchEvening.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            String alarm_name = "Evening";
            if (isChecked)
            {
                dbCommonManager.updateS02AlarmIsOnOff(alarm_name, 1);

                m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));
                m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_main_text));

                m_switchEvening.setChecked(true);

                String alarm_time = dbCommonManager.getTimeS02Alarm(alarm_name);
                onRegisterAlarm(alarm_name, alarm_time);
            }
            else
            {
                dbCommonManager.updateS02AlarmIsOnOff(alarm_name, 0);

                m_tvEveningTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));
                m_tvEvening.setTextColor(ContextCompat.getColor(this, R.color.gray_fourth_text));

                m_switchEvening.setChecked(false);

                onUnregisterAlarm(alarm_name);
            }
        });
    }

    /**
     * Schedules a daily broadcast to AlarmReceiver with Type S02, the alarm name and its time as
     * extras.
     */
    public void onRegisterAlarm(String alarmName, String alarmTime)
    {
        Context alarmContext = UserTestResultS02AlarmActivity.this;
        Intent intent = new Intent(alarmContext, AlarmReceiver.class);
        intent.putExtra("Type", "S02");
        intent.putExtra("Name", alarmName);
        intent.putExtra("Time", alarmTime);

        PendingIntent alarmIntent;
        // The request code is the name's hashCode, so Morning and Evening get separate
        // PendingIntents and onUnregisterAlarm can find each one again. FLAG_CANCEL_CURRENT drops
        // any existing one for that name so the new extras apply. From Android 12 on, a mutability
        // flag must be given, so FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            alarmIntent = PendingIntent.getBroadcast(alarmContext, alarmName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            alarmIntent = PendingIntent.getBroadcast(alarmContext, alarmName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        // alarmTime is read as HH:mm: the first two characters give the hour and everything from
        // index 3 gives the minute. For example, "07:30" becomes hour 7, minute 30; a string in
        // any other shape throws here.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(alarmTime.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.valueOf(alarmTime.substring(3)));
        // Seconds are set to zero; milliseconds keep the current value.
        calendar.set(Calendar.SECOND, 0);

        // 설정한 시간이 이전인 경우에는 다음날 설정한 시간에 알람이 울리도록 다음날 날짜를 지정한다.
        if (calendar.before(Calendar.getInstance()))
        {
            // For example, at 09:00 with 07:30 stored, the first trigger moves to 07:30 tomorrow;
            // at 06:00 it stays today.
            calendar.add(Calendar.DATE, 1);
        }
        // Repeats every INTERVAL_DAY from that first trigger. Because it is inexact, the system
        // may shift delivery to batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (AlarmManager.INTERVAL_DAY), alarmIntent);
    }

    /**
     * Finds the pending broadcast created by onRegisterAlarm and cancels it. PendingIntent lookup
     * compares the request code and the intent's target, not its extras, so a bare intent to
     * AlarmReceiver with the same name hash matches.
     */
    private void onUnregisterAlarm(String alarmName)
    {
        Context alarmContext = UserTestResultS02AlarmActivity.this;
        Intent cancelIntent = new Intent(alarmContext, AlarmReceiver.class);

        PendingIntent reservationCancelIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // With FLAG_NO_CREATE, the call returns null instead of creating a new intent when
            // nothing is registered for this name.
            reservationCancelIntent = PendingIntent.getBroadcast(alarmContext, alarmName.hashCode(), cancelIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            reservationCancelIntent = PendingIntent.getBroadcast(alarmContext, alarmName.hashCode(), cancelIntent, PendingIntent.FLAG_NO_CREATE);
        }

        // Cancels the scheduled alarm, then the PendingIntent itself, so a later FLAG_NO_CREATE
        // lookup no longer finds it.
        if (reservationCancelIntent != null)
        {
            alarmManager.cancel(reservationCancelIntent);
            reservationCancelIntent.cancel();
        }
    }
}
