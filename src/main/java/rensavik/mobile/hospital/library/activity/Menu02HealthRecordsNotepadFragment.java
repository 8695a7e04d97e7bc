/*
 * Shows one lab test for the selected user in one of two tab layouts, picked by the "tabPosition"
 * argument. Tab 0 reads that user's stored results for the test from the active hospital database
 * and plots them as a line chart, with limit lines taken from each row's reference text. Tab 1
 * shows the test's name and purpose, looked up by its EDI code. onCreateView must run first,
 * because it opens the database and copies the arguments into the fields the other methods read.
 * On tab 1 a button sends the EDI code to a web service through WCFAsyncTask, and WCFCallback
 * turns the JSON reply into a detail dialog.
 */
package rensavik.mobile.hospital.library.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PatternTestReference;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

public class Menu02HealthRecordsNotepadFragment extends Fragment {

    /**
     * The %s is filled with the EDI code in SendCodeToServer; for example a code "X1" gives
     * "api/test-contents/X1".
     */
    private static final String SERVICE_NAME = "api/test-contents/%s";

    /**
     * Used twice: as the x-axis label count and as the widest x range shown at once, so at most
     * five results are on screen before scrolling.
     */
    private final int CHART_RESULT_VIEW_COUNT = 5;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Stays null until onCreateView opens it on the database named by dbCommonManager, so both
     * setTest methods depend on that call having happened.
     */
    private DBManager dbManager;
    /**
     * Opened when the fragment object is built; here it is only asked for the name of the active
     * hospital database.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private LineChart m_lineChart;
    private TextView m_tvLineChartNone;
    private LinearLayout m_layoutTestInformation;
    private TextView m_tvTestName;
    private TextView m_tvTestPurpose;
    private TextView m_tvTestInformationNone;

    /**
     * Filled from the arguments in onCreateView. EDICode can later be overwritten by
     * setTestResultInformation with the stored value, and the button click sends whatever value it
     * holds at that moment.
     */
    private String testCategory, testName, standardCode, EDICode;
    private Integer userId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle data) {

        // requireNonNull makes a fragment built without arguments fail here with a
        // NullPointerException, instead of at a later getString call.
        int tab = Objects.requireNonNull(getArguments()).getInt("tabPosition");
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        testCategory = getArguments().getString("testCategory");
        testName = getArguments().getString("testName");
        standardCode = getArguments().getString("standardCode");
        EDICode = getArguments().getString("EDICode");

        userId = getArguments().getInt("selectedUserId");
        RelativeLayout view = null;

        // Only positions 0 and 1 inflate a layout; any other position leaves view null, and that
        // null is what gets returned.
        switch (tab) {
            case 0: {
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_notepad_test_result_graph, container, false);

                ViewGroup layout = view.findViewById(R.id.fragment_notepad_test_result_graph);
                // Fonts are applied to the whole inflated tree before the controls are looked up
                // and filled.
                jobManager.SetFont(layout);

                initGraphControls(view);
                // The graph controls must be bound first, because setTestResultGraph writes to
                // m_lineChart and m_tvLineChartNone.
                setTestResultGraph();

                break;
            }
            case 1: {
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_notepad_test_result_information, container, false);

                ViewGroup layout = view.findViewById(R.id.fragment_notepad_test_result_information);
                jobManager.SetFont(layout);

                initInformationControls(view);
                setTestResultInformation();

                break;
            }
        }

        return view;
    }

    private void initGraphControls(RelativeLayout view) {
        m_lineChart = view.findViewById(R.id.chart_test_result);

        m_tvLineChartNone = view.findViewById(R.id.tv_test_result_graph_none);
    }

    /**
     * Builds the chart in one pass over the cursor: each row adds a point at x = row index and may
     * overwrite the shared reference type and limits. After the loop, the y-axis is widened to fit
     * the limits, padded, and the limit lines are drawn from whatever the last parsed reference
     * left behind.
     */
    private void setTestResultGraph() {

        // Columns used: 0 is the test date, 1 is the result text and 3 is the reference text.
        // Points are plotted in the order the cursor returns them.
        @SuppressLint("Recycle") Cursor cursor = dbManager.getInfoTestResult(testCategory, standardCode, this.userId);
        cursor.moveToFirst();

        // With no rows, the "none" caption keeps its layout text and the chart is hidden and
        // emptied.
        if (cursor.getCount() == 0) {
            m_tvLineChartNone.setVisibility(View.VISIBLE);

            m_lineChart.setVisibility(View.GONE);
            m_lineChart.clear();
            m_lineChart.invalidate();

            cursor.close();
            return;
        }

        List<Entry> entries = new ArrayList<>();
        final String[] labels = new String[cursor.getCount()];

        String result, normal, testDate, referenceString;
        String lineName = "", lineName2 = "";

        int type = 0;
        // These are "not set" markers. Later checks compare against these exact values, so a
        // parsed limit equal to -100000 or 100000 is treated as absent.
        float limit1 = -100000, limit2 = 100000;

        // max starts at the low marker and min at the high one, so the first result replaces both.
        float max = -100000, min = 100000, resultValue;

        int i = 0;
        while (!cursor.isAfterLast()) {

            testDate = cursor.getString(0);
            result = cursor.getString(1);
            referenceString = cursor.getString(3).trim();

            // Drops every character outside digits, '.' and '?', so "12.5" stays "12.5" and "12.5
            // H" becomes "12.5".
            normal = result.replaceAll("[^.?0-9]+", "");

            // A row counts as numeric only if stripping changed nothing and the text is a plain
            // decimal. "12.5" passes, while "12.5 H" fails the equality and "?" fails the pattern.
            // One non-numeric row stops the whole chart and shows the no-numeric caption.
            if (!cursor.getString(1).equals(normal) || !normal.matches("\\d+\\.?\\d*|\\.\\d+")) {
                m_tvLineChartNone.setVisibility(View.VISIBLE);
                m_tvLineChartNone.setText(getString(R.string.caption_test_result_chart_no_numeric));

                m_lineChart.setVisibility(View.GONE);
                m_lineChart.clear();
                m_lineChart.invalidate();

                cursor.close();
                return;
            }

            resultValue = Float.valueOf(normal.trim());

            try {
                // A blank reference leaves type and the limits as earlier rows set them.
                if (!referenceString.trim().equals("")) {

                    referenceString = referenceString.replaceAll(" ", "");
                    // Spaces are removed before classifying, so the resource patterns below are
                    // matched against text without spaces. Types not listed in the switch leave
                    // the limits unchanged.
                    type = PatternTestReference.TestString(referenceString);

                    Matcher matcher;
                    switch (type) {
                        case Constants.TESTREFERENCE_TYPE_MF_RANGE:

                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_range_float)).matcher(referenceString);
                            // Each match is one "low~high" range. j counts matches, so for this
                            // type a male user takes the first range and a female user the second;
                            // with a single match, a female user gets no limits from this row.
                            for (int j = 0; matcher.find(); j++) {
                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 0) {

                                    // For a range "a~b", the first number a is the low limit and
                                    // goes into limit2, and b is the high limit and goes into
                                    // limit1.
                                    limit2 = Float.valueOf(range.split("~")[0]);
                                    limit1 = Float.valueOf(range.split("~")[1]);

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 1) {

                                    limit2 = Float.valueOf(range.split("~")[0]);
                                    limit1 = Float.valueOf(range.split("~")[1]);
                                }
                            }

                            lineName = getString(R.string.caption_test_result_reference_high);
                            lineName2 = getString(R.string.caption_test_result_reference_low);

                            break;
                        case Constants.TESTREFERENCE_TYPE_MF_GT:

                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_gt_float)).matcher(referenceString);
                            // Only limit2 is set for one-sided bounds. The matched text is reduced
                            // to digits and dots, so a bound such as ">=10" yields 10.
                            for (int j = 0; matcher.find(); j++) {
                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 0) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 1) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));
                                }
                            }

                            lineName2 = getString(R.string.caption_test_result_reference_greater_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_MF_LT:

                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_lt_float)).matcher(referenceString);
                            for (int j = 0; matcher.find(); j++) {
                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 0) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 1) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));
                                }
                            }

                            lineName2 = getString(R.string.caption_test_result_reference_less_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_FM_RANGE:

                            // Same parsing as the male-first range type, with the order swapped: a
                            // female user takes the first range and a male user the second.
                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_range_float)).matcher(referenceString);
                            for (int j = 0; matcher.find(); j++) {

                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 1) {

                                    limit2 = Float.valueOf(range.split("~")[0]);
                                    limit1 = Float.valueOf(range.split("~")[1]);

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 0) {

                                    limit2 = Float.valueOf(range.split("~")[0]);
                                    limit1 = Float.valueOf(range.split("~")[1]);
                                }
                            }

                            lineName = getString(R.string.caption_test_result_reference_high);
                            lineName2 = getString(R.string.caption_test_result_reference_low);

                            break;
                        case Constants.TESTREFERENCE_TYPE_FM_GT:

                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_gt_float)).matcher(referenceString);
                            for (int j = 0; matcher.find(); j++) {

                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 1) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 0) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));
                                }
                            }

                            lineName2 = getString(R.string.caption_test_result_reference_greater_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_FM_LT:

                            matcher = Pattern.compile(getString(R.string.caption_test_result_pattern_lt_float)).matcher(referenceString);
                            for (int j = 0; matcher.find(); j++) {

                                String range = referenceString.substring(matcher.start(), matcher.end());

                                if (jobManager.GetUserInfoGender().equals("M") && j == 1) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));

                                } else if (jobManager.GetUserInfoGender().equals("F") && j == 0) {

                                    limit2 = Float.valueOf(range.replaceAll("[^.?0-9]+", ""));
                                }
                            }

                            lineName2 = getString(R.string.caption_test_result_reference_less_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_GT_OPER_AND_ATOR:
                        case Constants.TESTREFERENCE_TYPE_GT_OPER_ATOR_AND:

                            // The whole reference is reduced to digits and dots, so it must hold
                            // exactly one number. Text with two numbers would join them into one
                            // string, and Float.valueOf would throw or misread it.
                            limit2 = Float.valueOf(referenceString.replaceAll("[^.?0-9]+", ""));

                            lineName2 = getString(R.string.caption_test_result_reference_greater_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_LT_OPER_AND_ATOR:
                        case Constants.TESTREFERENCE_TYPE_LT_OPER_ATOR_AND:

                            limit2 = Float.valueOf(referenceString.replaceAll("[^.?0-9]+", ""));

                            lineName2 = getString(R.string.caption_test_result_reference_less_than);
                            lineName = "";

                            break;
                        case Constants.TESTREFERENCE_TYPE_DEFAULT_RANGE:

                            // The text is split at "~", and the first two parts are stripped to
                            // numbers: the low bound goes to limit2 and the high bound to limit1.
                            String[] tempRef = referenceString.split("~");

                            limit2 = Float.valueOf(tempRef[0].replaceAll("[^.?0-9]+", ""));
                            limit1 = Float.valueOf(tempRef[1].replaceAll("[^.?0-9]+", ""));

                            lineName2 = getString(R.string.caption_test_result_reference_low);
                            lineName = getString(R.string.caption_test_result_reference_high);

                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Drops everything up to and including the first hyphen. When there is no hyphen,
            // indexOf returns -1 and the whole date text becomes the label.
            labels[i] = testDate.substring(testDate.indexOf("-") + 1, testDate.length());
            entries.add(new Entry(i, resultValue));

            // Tracks the plotted range so the y-axis can be padded around it later.
            if (resultValue >= max) max = resultValue;
            if (resultValue <= min) min = resultValue;

            i++;
            cursor.moveToNext();
        }
        cursor.close();

        // Widen the axis range so the reference lines stay visible
        switch (type % 10) {
            // The remainder of type by ten picks the widening rule: this case pulls in both
            // limits; the next uses only limit2 and skips it for the top while it is still the
            // marker. Any other remainder leaves the range as the data set it.
            case 1:
                if (limit1 >= max) max = limit1;
                if (limit2 <= min) min = limit2;
                break;
            case 2:
            case 3:
                if (limit2 >= max && limit2 != 100000) max = limit2;
                if (limit2 <= min) min = limit2;
                break;
        }

        // testName is the data set label and appears in the chart legend.
        LineDataSet dataSet = new LineDataSet(entries, testName);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(6f);
        dataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.turquoise_main));
        dataSet.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.holo_blue));
        dataSet.setColor(ContextCompat.getColor(getActivity(), R.color.turquoise_main));
        dataSet.setValueTypeface(JobManager.m_typeface);

        dataSet.setDrawCircleHole(true);
        dataSet.setDrawCircles(true);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawValues(false);

        LineData lineData = new LineData(dataSet);
        m_lineChart.setData(lineData);

        XAxis xAxis = m_lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        xAxis.setTypeface(JobManager.m_typeface);
        xAxis.enableGridDashedLine(4f, 24f, 0f);

        // The axis can ask for positions outside the data, such as negative x or x past the last
        // point. Those return an empty label instead of indexing labels out of range.
        xAxis.setValueFormatter((value, axis) -> {
            if (value < 0) return "";
            if (labels.length <= (int) value) return "";

            return labels[(int) value];
        });

        xAxis.setGranularityEnabled(false);
        xAxis.setGranularity(1f);
        xAxis.setXOffset(2f);

        YAxis leftAxis = m_lineChart.getAxisLeft();
        leftAxis.setTypeface(JobManager.m_typeface);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setGranularityEnabled(true);

        // Clears any limit lines still on the axis before this method adds new ones.
        leftAxis.removeAllLimitLines();

        YAxis rightAxis = m_lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        // The upper line is drawn only when a high-limit caption was set and limit1 left its
        // marker; one-sided types clear lineName, so they draw no upper line.
        if (!lineName.equals("") && limit1 != -100000) {
            LimitLine upper_limit = new LimitLine(limit1, lineName);
            upper_limit.setLineWidth(3f);
            upper_limit.setLineColor(ContextCompat.getColor(getActivity(), R.color.test_reference_high));
            upper_limit.enableDashedLine(10f, 10f, 0f);
            upper_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            upper_limit.setTypeface(JobManager.m_typeface);
            upper_limit.setTextSize(10f);

            leftAxis.addLimitLine(upper_limit);
        }

        if (!lineName2.equals("") && limit2 != 100000) {
            LimitLine lower_limit = new LimitLine(limit2, lineName2);
            lower_limit.setLineWidth(3f);

            // The low-range caption gets the low-reference colour; the greater-than and less-than
            // captions are drawn in grey.
            if (lineName2.equals(getString(R.string.caption_test_result_reference_low))) {
                lower_limit.setLineColor(ContextCompat.getColor(getActivity(), R.color.test_reference_low));
            } else {
                lower_limit.setLineColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
            }

            lower_limit.enableDashedLine(10f, 10f, 0f);
            lower_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            lower_limit.setTypeface(JobManager.m_typeface);
            lower_limit.setTextSize(10f);

            leftAxis.addLimitLine(lower_limit);
        }

        // Pads each end of the y-axis by 30% of the range. For example, min 4 and max 14 give a
        // padding of 3 and an axis from 1 to 17. With one point and no limits the padding is 0.
        float component = (max - min) * 0.3f;

        if (max != -100000) {
            leftAxis.setAxisMaximum(max + component);
        }

        if (min != 100000) {
            leftAxis.setAxisMinimum(min - component);
        }

        Description description = new Description();
        description.setText("");

        m_lineChart.setDoubleTapToZoomEnabled(true);
        m_lineChart.setDrawGridBackground(false);
        m_lineChart.setDescription(description);
        m_lineChart.getXAxis().setDrawGridLines(true);
        m_lineChart.getXAxis().setLabelCount(CHART_RESULT_VIEW_COUNT);
        m_lineChart.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        m_lineChart.setScrollBarSize(50);
        m_lineChart.setHorizontalScrollBarEnabled(true);
        m_lineChart.setScrollBarDefaultDelayBeforeFade(100000);
        m_lineChart.setPinchZoom(true);

        m_tvLineChartNone.setVisibility(View.GONE);
        m_lineChart.setVisibility(View.VISIBLE);
        m_lineChart.getViewPortHandler().setMaximumScaleX(2f);
        m_lineChart.getViewPortHandler().setMaximumScaleY(2f);
        m_lineChart.getLegend().setTypeface(JobManager.m_typeface);

        // fitScreen resets any zoom first, and then the visible x range is capped. With more than
        // five results the chart opens showing five and scrolls horizontally.
        m_lineChart.fitScreen();

        m_lineChart.setVisibleXRangeMaximum(CHART_RESULT_VIEW_COUNT);
        m_lineChart.invalidate();
    }

    /**
     * Binds the information views. The button sends the current EDICode, which may already be the
     * database value copied in setTestResultInformation.
     */
    private void initInformationControls(RelativeLayout view) {
        m_layoutTestInformation = view.findViewById(R.id.layout_test_result_information);

        LinearLayout btn_more_Information = view.findViewById(R.id.layout_btn_result_more_information);

        m_tvTestName = view.findViewById(R.id.tv_result_test_name);
        m_tvTestPurpose = view.findViewById(R.id.tv_result_test_purpose);

        m_tvTestInformationNone = view.findViewById(R.id.tv_test_result_information_none);

        btn_more_Information.setOnClickListener(v -> {
            SendCodeToServer(SERVICE_NAME, EDICode);
        });
    }

    private void setTestResultInformation() {

        // An empty EDI code skips the database lookup and shows only the "none" text.
        if (EDICode.equals("")) {
            m_layoutTestInformation.setVisibility(View.GONE);
            m_tvTestInformationNone.setVisibility(View.VISIBLE);

        } else {

            @SuppressLint("Recycle") Cursor cursor = dbManager.getTestInformationFromEDICode(EDICode);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                m_layoutTestInformation.setVisibility(View.VISIBLE);
                m_tvTestInformationNone.setVisibility(View.GONE);

                // Decoded twice: the first pass turns escaped markup such as
                // "&lt;b&gt;x&lt;/b&gt;" into "<b>x</b>", and the second strips the tags, leaving
                // "x".
                m_tvTestName.setText(Html.fromHtml(Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestName"))).toString()).toString());
                m_tvTestPurpose.setText(Html.fromHtml(Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestPurpose"))).toString()).toString());

                // Overwrites the argument value with the stored code, so a later button click
                // sends the database's form of the code.
                EDICode = cursor.getString(cursor.getColumnIndex("EDICode"));

            } else {
                m_layoutTestInformation.setVisibility(View.GONE);
                m_tvTestInformationNone.setVisibility(View.VISIBLE);
            }
            cursor.close();
        }
    }

    /**
     * Fills the service path with the code and starts WCFAsyncTask with the full address and
     * credentials. The reply arrives later in WCFCallback.onWCFTaskCompleted, not in this method.
     */
    private void SendCodeToServer(String url, String value) {

        String request = String.format(url, value);

        WCFAsyncTask async = new WCFAsyncTask(new WCFCallback());
        async.execute("https://ws.sample-host.example/service/" + request, "<USERNAME>", "<PASSWORD>");
    }

    /**
     * Receives the service reply and, when it parses, shows the four test detail fields in a
     * dialog. Any failure is only logged, and no dialog appears.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {

        WCFCallback() {}

        @Override
        public void onWCFTaskCompleted(String response) {

            String testName, testPurpose, testSuspectedDisease, testOtherInformation;

            try {
                // Unwraps a JSON object that arrived escaped inside a string. Quotes next to
                // brackets are removed, then literal "\n" sequences, then every backslash, so
                // {\"testName\":\"A\"} becomes {"testName":"A"}.
                response = response.replace("\"[", "[").replace("\"]", "]").replace("\\n", "").replace("\\", "");

                JSONObject jsonObject = new JSONObject(response);

                // getString throws a JSONException when a key is missing, so all four keys must be
                // present for the dialog to appear.
                testName = jsonObject.getString("testName");
                testPurpose = jsonObject.getString("testPurpose");
                testSuspectedDisease = jsonObject.getString("testSuspectedDisease");
                testOtherInformation = jsonObject.getString("testOtherInformation");

                // If the fragment is no longer attached when the reply arrives, getActivity is
                // null. requireNonNull then throws, the catch below takes it, and no dialog is
                // shown.
                final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_library_test_detail_information);
                dialog.setCanceledOnTouchOutside(true);

                // Define Font Style
                ViewGroup layout = dialog.findViewById(R.id.dialog_library_test_detail_information);
                jobManager.SetFont(layout);

                TextView tv_test_name = dialog.findViewById(R.id.tv_test_name);
                TextView tv_test_purpose = dialog.findViewById(R.id.tv_test_purpose);
                TextView tv_test_suspected_disease = dialog.findViewById(R.id.tv_test_suspected_disease);
                TextView tv_test_other_information = dialog.findViewById(R.id.tv_test_other_information);

                // Each field uses the same two-pass HTML decoding as setTestResultInformation, so
                // escaped markup ends up as plain text.
                tv_test_name.setText(Html.fromHtml(Html.fromHtml(testName).toString()).toString());
                tv_test_purpose.setText(Html.fromHtml(Html.fromHtml(testPurpose).toString()).toString());
                tv_test_suspected_disease.setText(Html.fromHtml(Html.fromHtml(testSuspectedDisease).toString()).toString());
                tv_test_other_information.setText(Html.fromHtml(Html.fromHtml(testOtherInformation).toString()).toString());

                View v_btn_close = dialog.findViewById(R.id.v_btn_close);
                // The close view dismisses the dialog; tapping outside it also cancels it, as set
                // above.
                v_btn_close.setOnClickListener(v -> dialog.dismiss());

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
