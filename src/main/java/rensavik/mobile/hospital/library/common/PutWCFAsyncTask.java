/*
 * Sends an authenticated JSON PUT on a background thread and optionally reports the response text
 * on the main thread. The first argument is the URL with an optional JSON body after the first
 * "{"; the second and third are the user name and password for Basic authentication. Text comes
 * back only for 200 or 201; other statuses and exceptions give an empty string.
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

public class PutWCFAsyncTask extends AsyncTask<String, String, String> {
    /**
     * Stays null unless the one-argument constructor is used, and then onPostExecute skips
     * delivery.
     */
    private OnWCFTaskCompletedPut listener = null;

    /**
     * For calls whose reply is not needed: the response is still read, then discarded.
     */
    public PutWCFAsyncTask()
    {

    }

    public PutWCFAsyncTask(OnWCFTaskCompletedPut listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... strings) {
        boolean bJsonBody = false;
        String serverURL = "";
        int JsonFlag = 0;

        // strings[0] 은 URL 뒤에 JSON 본문이 붙어 있을 수 있음
        if(strings[0].indexOf("{") == -1)
        {
            serverURL = strings[0];
        }
        else
        {
            // "…/Update{\"id\":2}" gives the URL "…/Update" and the body "{\"id\":2}"; without a
            // "{" no body is written.
            JsonFlag = strings[0].indexOf("{");
            bJsonBody = true;
            serverURL = strings[0].substring(0, JsonFlag);
        }

        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();
        String line = "";

        try
        {
            URL url = new URL(serverURL);
            conn = (HttpURLConnection)url.openConnection();

            if (conn != null)
            {
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                // Base64 of "user:password" in UTF-8; NO_WRAP keeps the header on one line.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", strings[1], strings[2]).getBytes("UTF-8"), Base64.NO_WRAP));
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestMethod("PUT");
                if(bJsonBody)
                {
                    OutputStream os = conn.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String body = strings[0].substring(JsonFlag, strings[0].length());

                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Other statuses leave result empty, indistinguishable from an empty successful
                // reply.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                {
                    BufferedReader bufferChar = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // Each line gets "\n" appended, so non-empty text ends with a newline.
                    while((line = bufferChar.readLine()) != null)
                        result.append(line + "\n");

                    bufferChar.close();
                }

                conn.disconnect();
            }
        }
        catch(IOException e)
        {
            Log.e("PUT", "IOException", e);
        }
        catch(Exception e)
        {
            Log.e("PUT", "Exception", e);
        }
        finally
        {
            // Runs even after an exception, so the connection is released on every path.
            if (conn != null)
                conn.disconnect();
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String data) {
        if (listener != null)
            listener.onWCFTaskCompletedPut(data);
    }

    public interface OnWCFTaskCompletedPut {
        void onWCFTaskCompletedPut(String result);
    }
}
