package rensavik.mobile.hospital.library.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import rensavik.mobile.hospital.library.bluetooth.BloodPressureBleService;
import rensavik.mobile.hospital.library.bluetooth.GlucoseBleService;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;

/**
 * After boot, starts AlarmService, and each BLE service whose auto-download flag is set. The two
 * flags are independent.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarms do not survive a reboot, so AlarmService registers them again. From Android O
        // the app is in the background here, so the service is started in the foreground.
        ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class));

        if(SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
            Intent glucoseIntent =  new Intent(context, GlucoseBleService.class);

            // From Android O, starting a service from the background needs startForegroundService,
            // and the service must then call startForeground promptly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(glucoseIntent);
            }
            else {
                context.startService(glucoseIntent);
            }
        }

        if(SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD")) {
            Intent bloodPressureIntent =  new Intent(context, BloodPressureBleService.class);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(bloodPressureIntent);
            }
            else {
                context.startService(bloodPressureIntent);
            }
        }
    }
}
