/*
 * Turns an alarm broadcast into a notification chosen by its "Type" extra. "S01" and "S02" produce
 * a glucose or blood pressure reminder that shows the "Time" extra and opens the matching result
 * screen. "Checkup" parses the "Date" and "Time" extras and posts a reservation reminder only when
 * the date is 1 or 3 days away. Every notification goes to the "Notification" channel with one
 * shared ID, so a newer one replaces the one before it. After the switch, whatever the type, a
 * 3-second wake lock turns the screen on.
 */
package rensavik.mobile.hospital.library.alarm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS02BloodPressureActivity;
import rensavik.mobile.hospital.library.common.DataUtil;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by all three cases, so each notify call replaces any notification this receiver
     * posted earlier.
     */
    private static final int NOTIFICATION_ID = 5;
    /**
     * 86,400 seconds, used to turn the millisecond gap between two dates into days.
     */
    private static final int DAY_OF_SECONDS = 24 * 60 * 60;

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getStringExtra("Type")) {
            case "S01":
                NotificationManager notificationManagerS01 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                // From Android S every PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added there. Request code 0 with FLAG_UPDATE_CURRENT reuses
                // one PendingIntent for this target activity.
                PendingIntent pendingIntentS01 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.getActivity(context, 0, new Intent(context, UserTestResultS01GlucoseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(context, 0, new Intent(context, UserTestResultS01GlucoseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                // Channels exist only from Android O. Creating a channel again with the same ID
                // and values changes nothing, so doing it on every alarm is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                    Objects.requireNonNull(notificationManagerS01).createNotificationChannel(notificationChannel);
                }

                // The channel ID must match the one created above, or the notification has no
                // channel on Android O and later.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"Notification");
                builder.setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(String.format(context.getString(R.string.notification_glucose_alarm_contents), intent.getStringExtra("Time")))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getString(R.string.notification_glucose_alarm_title))
                        .setContentText(String.format(context.getString(R.string.notification_glucose_alarm_contents), intent.getStringExtra("Time")))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(pendingIntentS01)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                Objects.requireNonNull(notificationManagerS01).notify(NOTIFICATION_ID, builder.build());
                break;
            case "S02":
                NotificationManager notificationManagerS02 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent pendingIntentS02 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.getActivity(context, 0, new Intent(context, UserTestResultS02BloodPressureActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(context, 0, new Intent(context, UserTestResultS02BloodPressureActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                    Objects.requireNonNull(notificationManagerS02).createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context,"Notification");
                builder2.setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(String.format(context.getString(R.string.notification_blood_pressure_alarm_contents), intent.getStringExtra("Time")))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getString(R.string.notification_blood_pressure_alarm_title))
                        .setContentText(String.format(context.getResources().getString(R.string.notification_blood_pressure_alarm_contents), intent.getStringExtra("Time")))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(pendingIntentS02)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                Objects.requireNonNull(notificationManagerS02).notify(NOTIFICATION_ID, builder2.build());
                break;
            case "Checkup":
                // Time is expected as hour:minute on a 24-hour clock, and Date as year-month-day.
                String[] timeSplit = intent.getStringExtra("Time").split(":");
                String[] daySplit = intent.getStringExtra("Date").split("-");

                String amPm = DataUtil.GetAMPM(Integer.valueOf(timeSplit[0]), true);
                // Converts to a 12-hour clock, for example "14:30" gives hour 2. Hours 0 through
                // 12 pass through unchanged, so "00:15" shows as 00 and "12:00" as 12.
                int hour = Integer.valueOf(timeSplit[0]) > 12 ? Integer.valueOf(timeSplit[0]) - 12 : Integer.valueOf(timeSplit[0]);
                int minute = Integer.valueOf(timeSplit[1]);

                // Example: "14:30" becomes the AM/PM text from DataUtil, then " 02:30".
                String strTime = String.format(Locale.getDefault(), "%s %02d:%02d", amPm, hour, minute);

                Calendar calendarToday = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, hence the minus one. Only the date fields
                // change, so this calendar keeps the current time of day and the gap below is
                // close to a whole number of days.
                calendar.set(Integer.valueOf(daySplit[0]), Integer.valueOf(daySplit[1]) - 1, Integer.valueOf(daySplit[2]));

                // Days remaining until the checkup date
                long diff = calendar.getTimeInMillis() - calendarToday.getTimeInMillis();
                // Rounding absorbs the milliseconds between the two getInstance calls and
                // daylight-saving shifts. Example: a 23-hour gap is 82,800,000 ms, which gives
                // 0.958 days and rounds to 1.
                diff = Math.round(diff / 1000.0 / DAY_OF_SECONDS);

                // Only 1 and 3 days ahead produce a notification. Any other gap, including today
                // or a past date, posts nothing but still reaches the wake lock below.
                if(diff == 1) {
                    NotificationManager notificationManagerD1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    PendingIntent pendingIntentD1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getActivity(context, 0, new Intent(context, HospitalReserveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(context, 0, new Intent(context, HospitalReserveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                        Objects.requireNonNull(notificationManagerD1).createNotificationChannel(notificationChannel);
                    }

                    NotificationCompat.Builder builder3 = new NotificationCompat.Builder(context, "Notification");
                    // The one-day message is formatted with both the time and the hospital name.
                    // The three-day message below uses only the hospital name and a different
                    // title.
                    builder3.setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(String.format(context.getString(R.string.notification_checkup_reserve_day_one), strTime, intent.getStringExtra("HospitalName")))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(context.getString(R.string.notification_checkup_reserve_title))
                            .setContentText(String.format(context.getString(R.string.notification_checkup_reserve_day_one), strTime, intent.getStringExtra("HospitalName")))
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentIntent(pendingIntentD1)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    Objects.requireNonNull(notificationManagerD1).notify(NOTIFICATION_ID, builder3.build());
                }
                else if(diff == 3) {
                    NotificationManager notificationManagerD3 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    PendingIntent pendingIntentD3 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getActivity(context, 0, new Intent(context, HospitalReserveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(context, 0, new Intent(context, HospitalReserveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH);
                        Objects.requireNonNull(notificationManagerD3).createNotificationChannel(notificationChannel);
                    }

                    NotificationCompat.Builder builder3 = new NotificationCompat.Builder(context, "Notification");
                    builder3.setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(String.format(context.getString(R.string.notification_checkup_reserve_day_three), intent.getStringExtra("HospitalName")))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(context.getString(R.string.notification_reservation_title))
                            .setContentText(String.format(context.getString(R.string.notification_checkup_reserve_day_three), intent.getStringExtra("HospitalName")))
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentIntent(pendingIntentD3)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    Objects.requireNonNull(notificationManagerD3).notify(NOTIFICATION_ID, builder3.build());
                }
                break;
        }

        // Runs for every type, including unmatched ones. ACQUIRE_CAUSES_WAKEUP turns the screen
        // on, and the 3000 ms timeout on acquire releases the lock by itself, so no release call
        // is needed.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(3000);
    }
}
