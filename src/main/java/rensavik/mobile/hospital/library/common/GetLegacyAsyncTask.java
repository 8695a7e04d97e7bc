/*
 * Performs an HTTP GET on a background thread and delivers the response body to the listener on
 * the UI thread. args[0] is the URL, and args[1] and args[2] are the user and password. Only a 200
 * response is read. Any exception is logged with a fixed message, leaving the result empty or
 * partial.
 */
package rensavik.mobile.hospital.library.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * WCF GET 조회 (레거시 인증 헤더 형식 사용)
 */
public class GetLegacyAsyncTask extends AsyncTask<String, String, String> {
    private final OnWCFTaskCompleted listener;

    /**
     * WCF 호출 성공 이벤트 인터페이스
     * @param listener WCF 호출 성공 이벤트 인터페이스
     */
    public GetLegacyAsyncTask(OnWCFTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConn = null;

        try {
            URL obj = new URL(args[0]);
            urlConn = (HttpURLConnection) obj.openConnection();

            if (urlConn != null) {
                urlConn.setConnectTimeout(5000);
                urlConn.setRequestProperty("Accept", "application/json");
                urlConn.setRequestProperty("Content-type", "application/json");

                // "Basic id:password" 전체를 인코딩
                String outputString = String.format("Basic %s:%s", args[1], args[2]);
                // Unlike DeleteWCFAsyncTask, the word Basic is encoded together with id:password
                // as one string, so the header value is the Base64 text alone with no scheme
                // prefix in front.
                String authString = Base64.encodeToString(outputString.getBytes("UTF-8"), Base64.NO_WRAP);
                urlConn.setRequestProperty("Authorization", authString);

                urlConn.setUseCaches(false);
                urlConn.setDoInput(true);
                // No output stream is requested, and only a 5-second connect timeout is set.
                urlConn.setRequestMethod("GET");

                // HTTP_OK = 200
                int responseCode = urlConn.getResponseCode();

                // 200 오케이 떨어졋을경우
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                    String line;

                    // The inner finally closes the reader even if a read fails midway; the outer
                    // finally then disconnects.
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    } finally {
                        br.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("HttpErr", "Error parsing json");
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onWCFTaskCompleted(result);
        }
    }

    /**
     * WCF 호출 성공 이벤트 인터페이스
     */
    public interface OnWCFTaskCompleted {
        void onWCFTaskCompleted(String result);
    }
}
