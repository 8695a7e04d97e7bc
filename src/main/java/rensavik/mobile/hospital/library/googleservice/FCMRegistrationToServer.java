/*
 * Sends the device's push token and account identity to the backend on a background thread. It
 * looks up the user in the active hospital's database. With no matching row it only records a
 * mobile-certification flag. Otherwise it builds a JSON body with a hashed identity key, identity
 * codes, the account role and device and app versions, then posts it through PostWCFAsyncTask and
 * ignores the reply. Callers pass four strings in order: token, user index, main-account flag and
 * legal-representative key.
 */
package rensavik.mobile.hospital.library.googleservice;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTask;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class FCMRegistrationToServer extends AsyncTask<String, Void, Void> {

    private DBManager dbManager;

    /**
     * The JSON text is placed directly into the path, which gives "api/accounts{...}".
     */
    private static final String SERVICE_NAME = "api/accounts%s";

    /**
     * This is opened when the task object is created, before doInBackground runs.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    @Override
    protected Void doInBackground(String... params) {
        // Exactly four params are read, and fewer throws ArrayIndexOutOfBoundsException.
        sendRegistrationToServer(params[0], params[1], params[2], params[3]);
        return null;
    }

    private void sendRegistrationToServer(String deviceToken, String userIdx, String isMainAccount, String legalRepListUniqueKey) {
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        // userIdx must be a decimal integer string, or parseInt throws NumberFormatException.
        Cursor accountInfo = dbManager.getUserInformationById(Integer.parseInt(userIdx));

        String uniqueKey;
        // With no matching user, only the flag is stored and nothing is sent.
        if (accountInfo.getCount() == 0) {
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
        } else {
            accountInfo.moveToFirst();

            // Name + birth date (yyMMdd part) + phone number, hashed before sending
            uniqueKey = accountInfo.getString(accountInfo.getColumnIndex("Name")) + accountInfo.getString(accountInfo.getColumnIndex("BirthDate")).substring(2, 8) + accountInfo.getString(accountInfo.getColumnIndex("PhoneNumber"));

            JSONObject accountObject = new JSONObject();
            try {
                accountObject.put("pushKey", deviceToken);
                accountObject.put("uniqueKey", DataUtil.MD5Hash(uniqueKey));
                accountObject.put("appCode", "" + dbCommonManager.getActiveHospitalAppCode());
                accountObject.put("isAndroid", "1");
                accountObject.put("ci", accountInfo.getString(accountInfo.getColumnIndex("KMCCI")));
                accountObject.put("di", accountInfo.getString(accountInfo.getColumnIndex("KMCDI")));
                accountObject.put("isMainAccount", isMainAccount);
                accountObject.put("legRepUniqueKey", legalRepListUniqueKey);
                accountObject.put("osVersion", Build.VERSION.SDK_INT);
                accountObject.put("appVersion", SystemUtil.getVersion(ApplicationContextProvider.getAppContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String url = String.format(SERVICE_NAME, accountObject.toString());

            // The callback is empty, so the server's reply is not used.
            PostWCFAsyncTask asyncTask = new PostWCFAsyncTask(result -> {});

            asyncTask.execute("https://ws.backend.example/service/" + url, "YOUR_USERNAME", "YOUR_PASSWORD");
        }
        // The cursor is closed on both branches, after the request has been started.
        accountInfo.close();
    }
}
