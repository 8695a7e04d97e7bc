/*
 * Sends an HTTP DELETE on a background thread and hands the response body to an optional listener
 * on the UI thread. args[0] is the URL, optionally followed directly by a JSON body that starts at
 * the first "{". args[1] and args[2] are the user and password for a Basic Authorization header.
 * The body text is returned only for 200 or 201 responses; any other status or a failure yields an
 * empty or partial string, never null.
 */
package rensavik.mobile.hospital.library.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 삭제 요청시 사용하는 클래스
 */
public class DeleteWCFAsyncTask extends AsyncTask<String, String, String>
{
	/**
	 * Delete 성공 이벤트 인터페이스
	 */
	private OnWCFTaskCompletedDelete listener			= null;

	/**
	 * Delete 성공 이벤트 인터페이스
	 * @param listener
	 */
	public DeleteWCFAsyncTask(OnWCFTaskCompletedDelete listener)
	{
		this.listener	= listener;
	}

	/**
	 * Without a listener the request still runs, but its result is discarded.
	 */
	public DeleteWCFAsyncTask(){}

	/**
	 * Lets the finally block release streams left open when an exception skipped the normal close
	 * calls; errors from closing are swallowed.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try { c.close(); } catch (IOException ignored) {}
		}
	}

	@Override
	protected String doInBackground(String... args)
	{
		StringBuilder sb				= new StringBuilder();
		HttpURLConnection urlConn 		= null;
		OutputStream os					= null;
		BufferedWriter bw				= null;
		BufferedReader br				= null;
		String line;

		int separateIdx                 = 0;
		boolean isJson                  = false;

		// 데이터 가 있는지 없는지 판정 에러 발생시 체크
		if(args[0].indexOf("{") == -1) {
			isJson = false;
		} else {
			isJson = true;
			// Everything from the first brace on is the body and everything before it is the URL,
			// so a URL that itself contains "{" is split at that point.
			separateIdx = args[0].indexOf("{");
		}

		// json data
		String url = "";
		if(isJson == true)
			url = args[0].substring(0, separateIdx);
		else
			url = args[0];

		try {
			URL obj = new URL(url);
			urlConn = (HttpURLConnection) obj.openConnection();

			if (urlConn != null)
			{
				// Only a 5-second connect timeout is set; reads use the connection's default.
				urlConn.setConnectTimeout(5000);
				urlConn.setRequestProperty("Accept", "application/json");
				urlConn.setRequestProperty("Content-type", "application/json");

				// id:password
				String outputString = String.format("%s:%s", args[1], args[2]);
				// Standard Basic scheme: "id:password" is Base64-encoded without line breaks and
				// then prefixed with "Basic ".
				String authString = Base64.encodeToString(outputString.getBytes("UTF-8"), Base64.NO_WRAP);
				urlConn.setRequestProperty("Authorization", "Basic " + authString);

				urlConn.setUseCaches(false);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setRequestMethod("DELETE");

				if(isJson == true)
				{
					os = urlConn.getOutputStream();
					bw = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
					bw.write(args[0].substring(separateIdx, args[0].length()));
					bw.flush();
					bw.close();
					os.close();
				}

				// getResponseCode sends the request, so the body has to be written and closed
				// before this call.
				int responseCode = urlConn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
				{
					br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(),"UTF-8"));

					while ((line = br.readLine()) != null)
					{
						// Each line is re-terminated with \n, so a non-empty result ends with a
						// newline.
						sb.append(line+"\n");
					}

					br.close();
				}

				urlConn.disconnect();
			}
		}
		catch (IOException i)
		{
			Log.e("DELETE", "IOException", i);
		}
		catch (Exception e)
		{
			Log.e("DELETE", "Exception", e);
		}
		finally
		{
			closeQuietly(bw);
			closeQuietly(os);
			closeQuietly(br);
			if (urlConn != null)
				urlConn.disconnect();
		}
		
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) 
	{
		// Runs on the UI thread with whatever doInBackground returned.
		if(listener != null)
		{
			listener.onWCFTaskCompletedDelete(result);
		}
	}

	/**
	 * Delete 성공 이벤트 인터페이스
	 */
	public interface OnWCFTaskCompletedDelete
	{
		void onWCFTaskCompletedDelete(String result);
	}
}
