/*
 * Sends an authenticated JSON POST on a background thread and passes the response text to a
 * listener on the main thread. Unlike a plain success-only read, it also returns the body of a 400
 * reply. The first argument is the URL with an optional JSON body after the first "{"; the second
 * and third form the Basic authentication pair. Any other status or an exception yields an empty
 * string.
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

public class PostWCFAsyncTaskForBadReq extends AsyncTask<String, String, String> {
    private final OnWCFTaskCompletedPost listener;

    public PostWCFAsyncTaskForBadReq(OnWCFTaskCompletedPost listener) {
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
            // Splits at the first "{": "…/Add{\"a\":1}" becomes the URL "…/Add" and the body
            // "{\"a\":1}".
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
                // Base64 of "user:password" in UTF-8; NO_WRAP avoids line breaks inside the header
                // value.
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

                // For 200 or 201 the body comes from the normal input stream.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader bufferChar = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                    String line;
                    while ((line = bufferChar.readLine()) != null) {
                        result.append(line).append("\n");
                    }

                    bufferChar.close();
                }
                else if(conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    // A 400 body must be read from getErrorStream, because getInputStream throws
                    // for error statuses. The text is returned exactly like a success, so the
                    // caller has to tell them apart from its content.
                    BufferedReader bufferChar = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));

                    String line;
                    while ((line = bufferChar.readLine()) != null) {
                        // A "\n" follows every line, including the last.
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
            // Disconnects when an exception skipped the call inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String data) {
        // Runs on the main thread; a null listener means the text is discarded.
        if (listener != null) {
            listener.onWCFTaskCompletedPost(data);
        }
    }

    public interface OnWCFTaskCompletedPost {
        void onWCFTaskCompletedPost(String result);
    }
}
