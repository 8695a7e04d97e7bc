/*
 * Each time Firebase issues a new registration token, the service stores it in shared preferences
 * and subscribes the device to the app-wide push topic.
 */
package rensavik.mobile.hospital.library.googleservice;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMInstanceIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        // The token is stored under "registrationId" for later reads through SharedPrefUtil.
        SharedPrefUtil.setString("registrationId", refreshedToken);

        // The topic name is the app code plus "_ALL", so an app code of "ABC" gives "ABC_ALL".
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.app_code) + "_ALL");
    }
}
