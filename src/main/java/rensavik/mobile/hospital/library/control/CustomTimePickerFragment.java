/*
 * Time picker dialog that changes one named alarm time. onCreateDialog reads the current "HH:mm"
 * value from the Time argument and opens a 24-hour picker. onTimeSet saves the new time under the
 * Name argument in the common database and switches that alarm on. It then updates the matching
 * title, time text and switch in the hosting activity and asks the activity to register the alarm.
 * Morning and Evening go through UserTestResultS02AlarmActivity and the other seven names through
 * UserTestResultS01AlarmActivity, so the host must be that type and hold those view ids.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.UserTestResultS01AlarmActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS02AlarmActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;

public class CustomTimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Arguments saved in onCreateDialog so that onTimeSet can read Name again, which means
     * onTimeSet depends on onCreateDialog having run first.
     */
    private Bundle bundle;
    /**
     * Opened when the fragment is constructed, on the HWCommon.db file through the application
     * context rather than the activity.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        bundle = this.getArguments();
        // Time must be "HH:mm" with a two-digit hour: "07:30" gives 7 from the first two
        // characters and 30 from index 3 onward. A missing Time or a non-numeric piece throws.
        int hour = Integer.valueOf(Objects.requireNonNull(bundle.getString("Time")).substring(0, 2));
        int minute = Integer.valueOf(Objects.requireNonNull(bundle.getString("Time")).substring(3));

        // true selects the 24-hour view, matching the 0–23 hour read from the argument, and this
        // fragment receives the chosen time.
        return new TimePickerDialog(getActivity(),
                TimePickerDialog.THEME_HOLO_LIGHT,
                this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The database is written before any view, setting both the time and the on flag for Name.
        // "%02d:%02d" renders 9 and 5 as "09:05", the same layout that Time is parsed from.
        dbCommonManager.updateS01AlarmTime(bundle.getString("Name"),
                String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        dbCommonManager.updateS01AlarmIsOnOff(bundle.getString("Name"), 1);

        // Each case repeats the same steps for its own view ids: set the title and time text to
        // gray_main_text, show the new time, check the switch, and register the alarm with the
        // host activity.
        switch (Objects.requireNonNull(bundle.getString("Name"))) {
            // Morning is registered through UserTestResultS02AlarmActivity, and a host of another
            // type throws ClassCastException here after the database has already been updated.
            case "Morning":
                TextView tvS02MorningTitle = getActivity().findViewById(R.id.tv_morning_title);
                TextView tvS02MorningTime = getActivity().findViewById(R.id.tv_morning_time);
                Switch switchS02Morning = getActivity().findViewById(R.id.switch_morning_setting);

                tvS02MorningTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS02MorningTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS02MorningTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                // Checking the switch may fire any change listener the host attached to it, and by
                // this point the database already records the alarm as on.
                switchS02Morning.setChecked(true);

                ((UserTestResultS02AlarmActivity) getActivity()).onRegisterAlarm("Morning",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            // AfterLunch and the cases below use UserTestResultS01AlarmActivity as the host,
            // unlike Morning and Evening.
            case "AfterLunch":
                TextView tvS01AfterLunchTitle = getActivity().findViewById(R.id.tv_after_lunch_title);
                TextView tvS01AfterLunchTime = getActivity().findViewById(R.id.tv_after_lunch_time);
                Switch switchS01AfterLunch = getActivity().findViewById(R.id.switch_after_lunch_setting);

                tvS01AfterLunchTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterLunchTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterLunchTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01AfterLunch.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("AfterLunch",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            case "BeforeDinner":
                TextView tvS01BeforeDinnerTitle = getActivity().findViewById(R.id.tv_before_dinner_title);
                TextView tvS01BeforeDinnerTime = getActivity().findViewById(R.id.tv_before_dinner_time);
                Switch switchS01BeforeDinner = getActivity().findViewById(R.id.switch_before_dinner_setting);

                tvS01BeforeDinnerTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeDinnerTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeDinnerTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01BeforeDinner.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("BeforeDinner",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            // Evening, like Morning, is registered through UserTestResultS02AlarmActivity.
            case "Evening":
                TextView tvS02EveningTitle = getActivity().findViewById(R.id.tv_evening_title);
                TextView tvS02EveningTime = getActivity().findViewById(R.id.tv_evening_time);
                Switch switchS02Evening = getActivity().findViewById(R.id.switch_evening_setting);

                tvS02EveningTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS02EveningTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS02EveningTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS02Evening.setChecked(true);

                ((UserTestResultS02AlarmActivity) getActivity()).onRegisterAlarm("Evening",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            // BeforeLunch through AfterBreakfast follow the AfterLunch steps exactly; only the
            // view ids and the name passed to onRegisterAlarm differ.
            case "BeforeLunch":
                TextView tvS01BeforeLunchTitle = getActivity().findViewById(R.id.tv_before_lunch_title);
                TextView tvS01BeforeLunchTime = getActivity().findViewById(R.id.tv_before_lunch_time);
                Switch switchS01BeforeLunch = getActivity().findViewById(R.id.switch_before_lunch_setting);

                tvS01BeforeLunchTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeLunchTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeLunchTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01BeforeLunch.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("BeforeLunch",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            case "BeforeSleep":
                TextView tvS01BeforeSleepTitle = getActivity().findViewById(R.id.tv_before_sleep_title);
                TextView tvS01BeforeSleepTime = getActivity().findViewById(R.id.tv_before_sleep_time);
                Switch switchS01BeforeSleep = getActivity().findViewById(R.id.switch_before_sleep_setting);

                tvS01BeforeSleepTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeSleepTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeSleepTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01BeforeSleep.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("BeforeSleep",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            case "AfterDinner":
                TextView tvS01AfterDinnerTitle = getActivity().findViewById(R.id.tv_after_dinner_title);
                TextView tvS01AfterDinnerTime = getActivity().findViewById(R.id.tv_after_dinner_time);
                Switch switchS01AfterDinner = getActivity().findViewById(R.id.switch_after_dinner_setting);

                tvS01AfterDinnerTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterDinnerTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterDinnerTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01AfterDinner.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("AfterDinner",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            case "BeforeBreakfast":
                TextView tvS01BeforeBreakfastTitle = getActivity().findViewById(R.id.tv_before_breakfast_title);
                TextView tvS01BeforeBreakfastTime = getActivity().findViewById(R.id.tv_before_breakfast_time);
                Switch switchS01BeforeBreakfast = getActivity().findViewById(R.id.switch_before_breakfast_setting);

                tvS01BeforeBreakfastTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeBreakfastTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01BeforeBreakfastTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01BeforeBreakfast.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("BeforeBreakfast",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
            // This is the last case. A Name not listed in this switch changes no view and
            // registers no alarm, although the database already holds the new time and the on
            // flag.
            case "AfterBreakfast":
                TextView tvS01AfterBreakfastTitle = getActivity().findViewById(R.id.tv_after_breakfast_title);
                TextView tvS01AfterBreakfastTime = getActivity().findViewById(R.id.tv_after_breakfast_time);
                Switch switchS01AfterBreakfast = getActivity().findViewById(R.id.switch_after_breakfast_setting);

                tvS01AfterBreakfastTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterBreakfastTime.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
                tvS01AfterBreakfastTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                switchS01AfterBreakfast.setChecked(true);

                ((UserTestResultS01AlarmActivity) getActivity()).onRegisterAlarm("AfterBreakfast",
                        String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                break;
        }
    }
}
