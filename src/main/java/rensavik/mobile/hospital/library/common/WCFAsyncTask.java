/*
 * Performs one authenticated HTTP GET off the main thread and hands the response body back on the
 * main thread. The caller passes the URL, the user name and the password as the three execute
 * arguments. doInBackground builds a Basic Authorization header from the last two and reads the
 * body line by line when the status is 200. onPostExecute then forwards the text to the listener
 * given at construction. Any non-200 status or exception yields an empty string, so the listener
 * cannot tell a failure apart from an empty body.
 */
package rensavik.mobile.hospital.library.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WCFAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Receives the result in onPostExecute; it may be null, in which case the result is dropped.
     */
    private final OnWCFTaskCompleted listener;

    public interface OnWCFTaskCompleted{
        void onWCFTaskCompleted(String response);
    }

    public WCFAsyncTask(OnWCFTaskCompleted listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... arrUrl) {
        StringBuilder result = new StringBuilder();

        try{
            URL url = new URL(arrUrl[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if(connection != null){
                try {
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-type", "application/json");
                // Index 1 is the user and index 2 the password; fewer than three arguments throws
                // inside the try and ends as an empty result. The pair is joined as user:password
                // and Base64-encoded without line wrapping, because a wrapped value would break
                // the header.
                String basicAuth = "Basic " + Base64.encodeToString((String.format("%s:%s", arrUrl[1], arrUrl[2])).getBytes("UTF-8"), Base64.NO_WRAP);
                connection.setRequestProperty ("Authorization", basicAuth);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                int resCode = connection.getResponseCode();

                if(resCode == HttpURLConnection.HTTP_OK){
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    try {
                    while((line=reader.readLine()) != null){
                        // readLine strips line endings, so each line gets a newline back; a body
                        // with lines "a" and "b" returns as "a\nb\n".
                        result.append(line).append("\n");
                    }
                    } finally {
                    reader.close();
                    }
                }
                } finally {
                connection.disconnect();
                }
            }
        }catch (Exception ex){
            // Drops any partly read text, so a failure mid-read returns an empty string rather
            // than a truncated body.
            result.setLength(0);
            Log.e("HttpErr", "Error parsing json", ex);
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        if(listener!=null){
            listener.onWCFTaskCompleted(s);
        }
    }
}
