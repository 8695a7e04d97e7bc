/*
 * Sends an authenticated JSON POST on a background thread and hands the response text to a
 * listener on the main thread. The first argument is the URL with an optional JSON body appended;
 * the second and third are the user name and password for Basic authentication. Only a 200 or 201
 * reply yields text; any other status or any exception yields an empty string.
 */
package rensavik.mobile.hospital.library.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostWCFAsyncTask extends AsyncTask<String, String, String> {
    /**
     * May be null, in which case the result is dropped.
     */
    private final OnWCFTaskCompletedPost listener;

    public PostWCFAsyncTask(OnWCFTaskCompletedPost listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... strings) {
        boolean bJsonBody = false;
        String serverURL = "";
        int JsonFlag = 0;

        // strings[0] 은 URL 뒤에 JSON 본문이 붙어 있을 수 있음
        if (!strings[0].contains("{")) {
            serverURL = strings[0];
        } else {
            // The URL ends at the first "{", so "…/Save{\"id\":1}" gives the URL "…/Save" and the
            // body "{\"id\":1}".
            JsonFlag = strings[0].indexOf("{");
            bJsonBody = true;
            serverURL = strings[0].substring(0, JsonFlag);
        }

        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(serverURL);
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                // Encodes "user:password" as UTF-8 Base64; NO_WRAP keeps the value on one line,
                // since a line break would break the header.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", strings[1], strings[2]).getBytes("UTF-8"), Base64.NO_WRAP));
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                if (bJsonBody) {
                    OutputStream os = conn.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String body = strings[0].substring(JsonFlag, strings[0].length());

                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Other status codes leave result empty, so callers cannot tell a server error
                // from an empty reply.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader bufferChar = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                    String line;
                    while ((line = bufferChar.readLine()) != null) {
                        // Each line gets "\n", so a non-empty result always ends with a newline.
                        result.append(line).append("\n");
                    }

                    bufferChar.close();
                }

                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e("Post", "IOException", e);
        } catch (Exception e) {
            Log.e("Post", "Exception", e);
        } finally {
            // Disconnects here too when an exception skipped the call inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String data) {
        // Runs on the main thread, so the listener may touch views.
        if (listener != null) {
            listener.onWCFTaskCompletedPost(data);
        }
    }

    public interface OnWCFTaskCompletedPost {
        void onWCFTaskCompletedPost(String result);
    }
}
