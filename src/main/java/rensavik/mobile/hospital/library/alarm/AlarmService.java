/*
 * Re-registers every reminder alarm, typically after a boot. onStartCommand goes foreground on
 * Android O and later, opens the active hospital's database, fetches the AlarmManager, then posts
 * the runnable. The runnable starts a worker thread that registers one daily repeating alarm per
 * enabled common-database row, then one checkup alarm per reservation row, and finally drops the
 * foreground notification. The two fields must be assigned before the runnable is posted because
 * the worker thread reads them.
 */
package rensavik.mobile.hospital.library.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class AlarmService extends Service {
    /** The notification shown while the reminders are registered after a boot. */
    private static final int NOTIFICATION_ID = 6;

    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * Assigned in onStartCommand before the runnable is posted and read only on the worker thread.
     */
    private DBManager dbManager;
    private AlarmManager alarmManager;

    /**
     * A Handler built without a Looper uses the creating thread's Looper, here the service's main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The handler runs this on the main thread, but the database and alarm work happens on a new
     * thread so the main thread is not blocked.
     */
    private final Runnable runnable = () -> new Thread(() -> {
        getUserTestAlarmInfo();
        getCheckupAlarmInfo();
        // Removes the foreground notification once registration is done; the service itself keeps
        // running.
        stopForeground(true);
    }).start();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O, BootReceiver starts this service with startForegroundService, which
        // requires startForeground promptly. The notification goes once the reminders are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("Notification", "NotificationName", NotificationManager.IMPORTANCE_HIGH));
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "Notification").setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build());
        }
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        // Drops a run that is still queued, so rapid repeated starts leave one pending run. A
        // thread that has already started keeps going.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }

    private void getUserTestAlarmInfo() {
        Cursor rs = dbCommonManager.getAlarmManagerEnable();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        rs.moveToFirst();
        while(!rs.isAfterLast()) {
            onRegisterAlarm(rs.getString(rs.getColumnIndex("Type")), rs.getString(rs.getColumnIndex("Name")), rs.getString(rs.getColumnIndex("Time")));
            rs.moveToNext();
        }

        if(!rs.isClosed()) {
            rs.close();
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void onRegisterAlarm(String pType, String pName, String pTime) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("Type", pType);
        intent.putExtra("Name", pName);
        intent.putExtra("Time", pTime);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code comes from the name, so rows with the same name map to the same
            // PendingIntent. FLAG_CANCEL_CURRENT then replaces it, which means registering again
            // overwrites the alarm instead of adding a second one.
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), pName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), pName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        // Time is read as two hour digits, a separator, then minutes; for example "07:30" gives
        // hour 7 and minute 30.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(pTime.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.valueOf(pTime.substring(3)));
        calendar.set(Calendar.SECOND, 0);

        // A time already passed today starts tomorrow. For example, 07:30 registered at 09:00
        // first fires at 07:30 the next day.
        if(calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        // The repeat is inexact, so the system may shift each daily delivery to batch it with
        // other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void getCheckupAlarmInfo() {
        Cursor rs = dbManager.GetAllReserveItems();
        rs.moveToFirst();
        while(!rs.isAfterLast()) {
            // The type string "Checkup" is the one AlarmReceiver handles in its reservation case.
            JobManager.getInstance().onRegisterCheckupAlarm("Checkup", rs.getString(rs.getColumnIndex("HospitalName")), rs.getString(rs.getColumnIndex("HWCheckUpId")), rs.getString(rs.getColumnIndex("ReceptionCDate")), rs.getString(rs.getColumnIndex("ReceptionCTime")));
            rs.moveToNext();
        }

        if(!rs.isClosed()) {
            rs.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
