/*
 * Shows a dimmed dialog listing the test results of one room in a checkup. onCreateView reads the
 * checkup id, room id and room name from the fragment arguments, shows a loading spinner and
 * starts an asynchronous GET against the web service. WCFCallback later receives the response
 * text, parses its TResults array and adds one row per test to m_layoutTestResults. The spinner is
 * hidden when parsing ends, whether it succeeded or threw. The close area dismisses the fragment
 * at any time, and a callback that arrives after the fragment has left its activity does nothing.
 */
package rensavik.mobile.hospital.library.control;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.GetLegacyAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;

public class CheckupTestResultRoomDialog extends DialogFragment {

    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Request path template: %d takes the room id and %s the checkup id suffix. For example, room
     * 3 and id 123 give Get_RoomInformation?roomId=3&HWCheckupId=123, which is appended to the
     * service address.
     */
    private static final String SERVICE_NAME_GETCHECKUPSTATUS = "Get_RoomInformation?roomId=%d&HWCheckupId=%s";

    /**
     * Holds the part of the HWCheckupId argument after its first underscore; it is sent as the
     * HWCheckupId query value.
     */
    private String m_strHWCheckupId;
    private int m_nRoomId;
    private String m_strRoomName;

    private LinearLayout m_layoutTestResults;
    private ProgressBar m_pbProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_checkup_testresult_room, container);
        ViewGroup dialogViewGroup = view.findViewById(R.id.dialog_checkup_testresult_room);
        // Color.BLACK has alpha 255, so a ratio of 0.5 gives round(127.5) = 128, a
        // half-transparent black backdrop behind the dialog content.
        dialogViewGroup.setBackgroundColor(getColorWithAlpha(Color.BLACK, 0.5f));
        jobManager.SetFont(dialogViewGroup);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Takes the second underscore-separated piece, so "X_123" yields "123". The argument
            // must be present and contain an underscore, or this throws. With no arguments at all,
            // the three fields keep their defaults (null, 0, null).
            m_strHWCheckupId = Objects.requireNonNull(bundle.getString("HWCheckupId")).split("_")[1];
            m_nRoomId = bundle.getInt("roomId");
            m_strRoomName = bundle.getString("roomName");
        }

        m_layoutTestResults = view.findViewById(R.id.layout_testresults);

        TextView tvGuideMessage = view.findViewById(R.id.tv_guide_msg);
        String strGuideMesage = String.format(getString(R.string.dialog_checkup_test_finished_room), m_strRoomName);
        tvGuideMessage.setText(strGuideMesage);

        m_pbProgress = view.findViewById(R.id.progressBar_loading);
        m_pbProgress.setVisibility(View.VISIBLE);

        // The request runs off the main thread, and WCFCallback gets the response text once it
        // completes, after this method has already returned the view.
        GetLegacyAsyncTask getLegacyAsyncTask = new GetLegacyAsyncTask(new WCFCallback());
        String serviceURL = jobManager.GetWebServiceAddress() +
                String.format(Locale.getDefault(), SERVICE_NAME_GETCHECKUPSTATUS, m_nRoomId, m_strHWCheckupId);
        getLegacyAsyncTask.execute(serviceURL, jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword());

        view.findViewById(R.id.v_btn_click_area_close).setOnClickListener(v -> dismiss());

        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    /**
     * Keeps the red, green and blue channels and scales the existing alpha by ratio, rounding to
     * the nearest integer.
     */
    private int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    protected class WCFCallback implements GetLegacyAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {
            if (getActivity() == null) {
                return;
            }
            // The response carries TResults as a JSON string that holds an escaped array. Dropping
            // the quotes around the brackets and every backslash turns it into a plain array, e.g.
            // {"TResults":"[{\"TName\":\"A\"}]"} becomes {"TResults":[{"TName":"A"}]}. Backslashes
            // inside test names or results are removed as well.
            String modifiedJSONString = result.replace("\"[", "[");
            modifiedJSONString = modifiedJSONString.replace("\"]", "]");
            modifiedJSONString = modifiedJSONString.replace("\\", "");

            try {
                JSONObject jsonObj = new JSONObject(modifiedJSONString);
                // getString returns the array's text, which is parsed a second time into a
                // JSONArray. A missing TResults, TName or Result key throws JSONException, and
                // because rows are only added after the whole list is built, none appear.
                JSONArray jsonCheckupResult = new JSONArray(jsonObj.getString("TResults"));

                ArrayList<HashMap<String, Object>> testResultList = new ArrayList<>();

                for (int i = 0; i < jsonCheckupResult.length(); i++) {
                    JSONObject obj = jsonCheckupResult.getJSONObject(i);
                    String testName = obj.getString("TName");
                    String testResult = obj.getString("Result");

                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("TESTNAME", testName);
                    hashMap.put("TESTRESULT", testResult);

                    testResultList.add(hashMap);
                }

                if (testResultList.size() > 0) {
                    for (int i = 0; i < testResultList.size(); i++) {
                        HashMap<String, Object> hashMap = testResultList.get(i);
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT);

                        RelativeLayout relativeLayout;
                        // Rows alternate between two layouts: indexes 0, 2, 4 (the first, third,
                        // fifth rows) use the _odd layout, and the rest use the plain one.
                        if (i % 2 == 0) {
                            relativeLayout = (RelativeLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.layout_item_testresult_odd, null);
                        } else {
                            relativeLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_item_testresult, null);
                        }

                        LinearLayout layoutTestResult = relativeLayout.findViewById(R.id.layout_item_testresult_main);
                        TextView tvTestName = layoutTestResult.findViewById(R.id.tv_testname);
                        TextView tvTestResult = layoutTestResult.findViewById(R.id.tv_testresult);

                        tvTestName.setText((CharSequence) hashMap.get("TESTNAME"));
                        tvTestResult.setText((CharSequence) hashMap.get("TESTRESULT"));

                        relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);

                        m_layoutTestResults.addView(relativeLayout, params);
                    }

                    // The font is applied after all rows are inserted, so the newly inflated text
                    // views get it too. An empty result list skips both the rows and this call.
                    jobManager.SetFont((ViewGroup) m_layoutTestResults);
                }
            } catch (JSONException exp) {
                exp.printStackTrace();
            } finally {
                // Runs both on success and on JSONException, so the spinner is hidden whether
                // parsing succeeds or throws.
                if (m_pbProgress != null) {
                    m_pbProgress.setVisibility(View.GONE);
                }
            }
        }
    }
}
