/*
 * A holo time picker whose minute wheel moves in 30-minute steps: the wheel stores a slot index (0
 * or 1), shown as "00" or "30". Each minute value crossing that boundary is converted, divided by
 * the interval on the way in and multiplied on the way out to the listener and to the automatic
 * title.
 */
package rensavik.mobile.hospital.library.control;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomTimePickerDialog extends TimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 30; // minutes
    private final OnTimeSetListener callback;
    private TimePicker timePicker;
    private boolean autoTitle = true;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callback, int hourOfDay, int minute,
                                  boolean is24HourView) {
        // The minute is passed as a slot index, e.g. 45 / 30 = 1, so the wheel starts on "30". Any
        // minute below 30 maps to slot 0.
        super(context, THEME_HOLO_LIGHT, callback, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Replaces the superclass handling so the listener receives real minutes, e.g. slot 1 × 30
        // = 30. clearFocus first commits a value that is still being typed. Other buttons report
        // nothing.
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
            timePicker.clearFocus();
            callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
        }
    }

    @Override
    protected void onStop() {
        // override and do nothing!
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Look up the internal view ids via reflection
            Class<?> classForID = Class.forName("com.android.internal.R$id");
            // This depends on platform-internal view ids. If the lookup fails, the exception is
            // logged, the wheel keeps its default 0–59 range, and timePicker is left null, in
            // which case onClick reports nothing.
            timePicker = findViewById(classForID.getField("timePicker").getInt(null));

            // Now have a handle to the minutes picker
            Field minuteField = classForID.getField("minute");
            NumberPicker minuteNumberPicker = timePicker.findViewById(minuteField.getInt(null));
            minuteNumberPicker.setMinValue(0);
            // (60 / 30) - 1 = 1 gives two slots, and the displayed list built below has exactly
            // two entries, "00" and "30", matching that range.
            minuteNumberPicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);

            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format(Locale.getDefault(), "%02d", i));
            }
            minuteNumberPicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            timePicker = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
        // The superclass refreshes the title from the time, and scaling the slot keeps the title
        // showing 30 rather than 1.
        if (autoTitle) {
            super.onTimeChanged(view, hourOfDay, minuteOfHour * TIME_PICKER_INTERVAL);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Any explicit title stops automatic title updates, and title id 0 turns them back on.
        autoTitle = titleId == 0;
    }
}
