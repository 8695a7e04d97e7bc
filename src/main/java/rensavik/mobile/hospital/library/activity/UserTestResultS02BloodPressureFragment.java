/*
 * Shows the blood pressure readings stored for the date range displayed in the host activity,
 * either as a line chart (tab position 0) or as a scrolling table (tab position 1). Both paths
 * read the start and end dates back from two TextViews in the activity, then query the shared
 * database once per day through getUserTestResultS02. The table path appends one column per day to
 * seven existing rows. The graph path first fills mBloodPressureData with one slot per day, then
 * setGraphValue turns it into systolic and diastolic entries that use two x positions per day,
 * morning then evening. A checkbox adds or removes dashed reference lines on the graph's left
 * axis.
 */
package rensavik.mobile.hospital.library.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.S02BloodPressureData;

/**
 * Needs an arguments Bundle holding an int "tabPosition"; onCreateView throws NullPointerException
 * through requireNonNull when no arguments were set. The host activity must already contain the
 * two date TextViews that the date setup methods read.
 */
public class UserTestResultS02BloodPressureFragment extends Fragment {
    // 데이터 작업 객체
    private final JobManager jobManager = JobManager.getInstance();

    // 공용 DB 핸들러
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    // 선택 기간 표시 텍스트뷰
    private TextView m_tvDatePeriodStart, m_tvDatePeriodEnd;

    // 날짜 포멧
    private DateFormat dateFormat;
    /**
     * Pattern string and formatter that build the date key passed to the database query;
     * setTableData and setGraphData rebuild both on every per-day call.
     */
    private String mDateFormatDB;
    private DateFormat dateFormatDB;

    // 검색 시작/종료 날짜
    private int mYearStart, mMonthStart, mDayStart;
    /**
     * Parsed from the activity's date TextViews; the month values are 1-based as displayed and are
     * shifted to Calendar's 0-based months before use.
     */
    private int mYearEnd, mMonthEnd, mDayEnd;

    // 표 데이터
    private TableLayout mTableBloodPressure;
    /**
     * Scroll container around the table; setTableData scrolls it horizontally so that recent days
     * with data come into view.
     */
    private HorizontalScrollView m_svBloodPressure;

    // 그래프 데이터
    private LineChart m_chartBloodPressure;
    /**
     * Toggles the reference lines through setReferenceLine.
     */
    private CheckBox m_cbReference;
    /**
     * Starting upper bound for the y-axis. setGraphValue raises it to the largest systolic
     * reading, and the axis maximum is this value times 1.2, so with no reading above 180 the axis
     * tops out at 216, while a reading of 200 gives 240. It is never reset, so it only grows for
     * the life of the fragment instance.
     */
    private float mAxisMax = 180f;
    private final float mAxisReferenceMin = 80f, mAxisReferenceMax = 120f;
    /**
     * Kept as fields so that setReferenceLine removes the same LimitLine objects it added; they
     * sit at y = 80 and y = 120 on the left axis.
     */
    private final LimitLine MinLine = new LimitLine(mAxisReferenceMin);
    private final LimitLine MaxLine = new LimitLine(mAxisReferenceMax);
    /**
     * One slot per day of the selected range: index 0 is the start date and the last index is the
     * end date. setGraphData fills it before setGraphValue reads it.
     */
    private S02BloodPressureData[] mBloodPressureData;
    /**
     * setGraphDates uses this first as the last array index and then as a countdown, so it ends at
     * -1 once every day has been loaded.
     */
    private int mDataPosition;
    /**
     * Next x position for systolic and for diastolic entries. They start at 1 and advance once per
     * morning and once per evening reading, whether or not the reading is present, so each day
     * keeps two fixed x slots.
     */
    private int mSysDataCount, mDiaDataCount;
    /**
     * Stay true until at least one nonzero reading of that kind is found; setGraphValue uses the
     * pair to choose which data sets to draw.
     */
    private boolean isSysDataEmpty, isDiaDataEmpty;

    /**
     * Inflates the graph layout for tab position 0 or the table layout for 1 and fills it right
     * away; any other position leaves rlLayout null and returns no view. SetFont runs on the
     * inflated tree before the per-day cells are added.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 탭 포지션
        int tabPosition = Objects.requireNonNull(getArguments()).getInt("tabPosition");

        RelativeLayout rlLayout = null;

        switch (tabPosition) {
            case 0:
                rlLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_user_test_result_blood_pressure_graph, container, false);
                ViewGroup vTableS00Graph = rlLayout.findViewById(R.id.fragment_user_test_result_blood_pressure_graph);
                jobManager.SetFont(vTableS00Graph);
                // initGraphControls must run before setGraphDates, because setGraphValue
                // configures m_chartBloodPressure, which is only looked up there.
                initGraphControls(rlLayout);
                setGraphDates();
                break;
            case 1:
                rlLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_user_test_result_blood_pressure_table, container, false);
                ViewGroup vTableS00Table = rlLayout.findViewById(R.id.fragment_user_test_result_blood_pressure_table);
                // addTableColumn indexes rows 0 to 6 of this TableLayout, so the layout must
                // supply at least seven TableRow children: row 0 for dates and rows 1 to 6 for the
                // readings.
                mTableBloodPressure = vTableS00Table.findViewById(R.id.tb_blood_pressure);
                m_svBloodPressure = vTableS00Table.findViewById(R.id.sv_blood_pressure);
                jobManager.SetFont(vTableS00Table);
                setTableDates();
                break;
        }
        return rlLayout;
    }

    // Table 날짜 설정
    private void setTableDates() {

        // Builds the formatter for the date header, then walks every day from start to end
        // inclusive and adds one column per day.
        String mDateFormat = getString(R.string.format_date_month_day_test_result);

        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();
        dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());

        // 연, 월, 일 set
        m_tvDatePeriodStart = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_blood_pressure_selected_date_start);
        // Fixed substrings: characters 0-3 are the year, 5-6 the month and 8-9 the day. The text
        // therefore needs a four-digit year and a two-digit month and day with one separator
        // between them. Shorter text throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        mYearStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(0, 4));
        mMonthStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(5, 7));
        mDayStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(8, 10));
        // Calendar months are zero-based, hence the minus one. Only the date fields are set, so
        // both calendars keep the current time of day from getInstance.
        calFrom.set(mYearStart, mMonthStart - 1, mDayStart);

        m_tvDatePeriodEnd = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_blood_pressure_selected_date_end);
        mYearEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(0, 4));
        mMonthEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(5, 7));
        mDayEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(8, 10));
        calTo.set(mYearEnd, mMonthEnd - 1, mDayEnd);

        // Includes the end day: when start equals end one column is added, and when start is after
        // end none is added.
        while (!calFrom.after(calTo)) {
            setTableData(calFrom.getTime());
            calFrom.add(Calendar.DATE, 1);
        }
    }

    // Table 데이터 set
    private void addTableColumn(int iPosition, String sValue) {

        // Appends one cell to the end of row iPosition. Calling it for rows 0 to 6 once per day
        // keeps all rows the same length, with each column holding a single day.
        TableRow row = (TableRow) mTableBloodPressure.getChildAt(iPosition);
        TextView description = new TextView(getContext());
        description.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        description.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_main_text));
        description.setGravity(Gravity.CENTER);
        description.setText(sValue);
        // Cells are 60dp wide and fill the row's height; the 1dp bottom and end margins leave a
        // gap between neighbouring cells.
        TableRow.LayoutParams params = new TableRow.LayoutParams(dpToPx(60), TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, dpToPx(1));
        params.setMarginEnd(dpToPx(1));
        row.addView(description, params);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 60dp gives
        // 165.5 and becomes 165, and 1dp gives 3.25 and becomes 3.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5);
    }

    private void setTableData(Date date) {

        // 검색을 위한 날짜형식 설정
        mDateFormatDB = getString(R.string.format_db_date);
        dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());

        // Measures with unspecified size before this day's cells are added, so the width read
        // below covers only the earlier columns.
        mTableBloodPressure.measure(0, 0);

        // One query per day, keyed by the formatted date; only the first row of the result is
        // read.
        Cursor cursor = dbCommonManager.getUserTestResultS02(dateFormatDB.format(date));
        cursor.moveToFirst();

        // The date column is added whether or not a record exists.
        addTableColumn(0, dateFormat.format(date.getTime()));
        if (cursor.getCount() > 0) {
            addTableColumn(1, cursor.getString(cursor.getColumnIndex("S02MorningSys")));
            addTableColumn(2, cursor.getString(cursor.getColumnIndex("S02MorningDia")));
            addTableColumn(3, cursor.getString(cursor.getColumnIndex("S02MorningPulse")));
            addTableColumn(4, cursor.getString(cursor.getColumnIndex("S02EveningSys")));
            addTableColumn(5, cursor.getString(cursor.getColumnIndex("S02EveningDia")));
            addTableColumn(6, cursor.getString(cursor.getColumnIndex("S02EveningPulse")));
            int x = mTableBloodPressure.getMeasuredWidth();
            // Posting defers the scroll until after layout, and HorizontalScrollView clamps
            // scrollTo to its range. Each day with data posts again, so the last posted scroll,
            // the one for the latest day with a record, sets the final position.
            m_svBloodPressure.post(() -> m_svBloodPressure.scrollTo(x, 0));
        } else {
            // A day without a record still gets six empty cells, so every row stays aligned with
            // the date row.
            addTableColumn(1, "");
            addTableColumn(2, "");
            addTableColumn(3, "");
            addTableColumn(4, "");
            addTableColumn(5, "");
            addTableColumn(6, "");
        }

        // Closing the cursor each day keeps at most one cursor open during the loop.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    // Graph Controls 초기화
    private void initGraphControls(RelativeLayout rlLayout) {

        m_chartBloodPressure = rlLayout.findViewById(R.id.blood_pressure_chart);
        m_cbReference = rlLayout.findViewById(R.id.cb_blood_pressure_reference);

        // Set Controls Listener
        m_cbReference.setOnCheckedChangeListener((buttonView, isChecked) -> setReferenceLine());

        // 그래프 차트 설정
        m_chartBloodPressure.setTouchEnabled(true);
        m_chartBloodPressure.setDragEnabled(true);
        m_chartBloodPressure.setScaleXEnabled(true);
        // Only horizontal zoom is allowed. setScaleMinima(3.3f, 1f) starts the chart zoomed 3.3
        // times along x, so a few days fill the width.
        m_chartBloodPressure.setScaleYEnabled(false);
        m_chartBloodPressure.setPinchZoom(true);
        m_chartBloodPressure.setDoubleTapToZoomEnabled(true);
        m_chartBloodPressure.getDescription().setEnabled(false);
        m_chartBloodPressure.setScaleMinima(3.3f, 1f);
        m_chartBloodPressure.setNoDataTextTypeface(JobManager.m_typeface);
    }

    // Graph 날짜 설정
    private void setGraphDates() {

        // Before loading, the x counters are reset to 1 and the empty flags to true, so a rebuild
        // starts from the first slot.
        String mDateFormat = getString(R.string.format_date_month_day_test_result);

        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();
        dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());
        mSysDataCount = 1;
        mDiaDataCount = 1;
        isSysDataEmpty = true;
        isDiaDataEmpty = true;

        // 연, 월, 일 set
        m_tvDatePeriodStart = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_blood_pressure_selected_date_start);
        mYearStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(0, 4));
        mMonthStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(5, 7));
        mDayStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(8, 10));
        calFrom.set(mYearStart, mMonthStart - 1, mDayStart);

        m_tvDatePeriodEnd = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_blood_pressure_selected_date_end);
        mYearEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(0, 4));
        mMonthEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(5, 7));
        mDayEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(8, 10));
        calTo.set(mYearEnd, mMonthEnd - 1, mDayEnd);

        // 기간 설정
        long diff = calTo.getTime().getTime() - calFrom.getTime().getTime();
        // Rounding the millisecond gap instead of truncating it absorbs a 23 or 25 hour day around
        // daylight-saving changes; both calendars share the same time of day. Start and end seven
        // days apart give a diff of 7 days, so mDataPosition is 7 and the array has 8 slots.
        mDataPosition = (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
        mBloodPressureData = new S02BloodPressureData[mDataPosition + 1];

        // 종료일부터 역순으로 일자별 데이터 조회
        while (!calFrom.after(calTo)) {
            // Walks back from the end date and stores each day at its offset from the start, so
            // the array ends up in ascending date order. calFrom never moves; calTo stops one day
            // before it.
            setGraphData(calTo.getTime(), mDataPosition--);
            calTo.add(Calendar.DATE, -1);
        }
        // Runs only after every slot is filled, because setGraphValue reads all of them.
        setGraphValue();
    }

    // 새 데이터 Set
    private void setGraphData(Date date, int count) {

        // 검색을 위한 날짜형식 설정
        mDateFormatDB = getString(R.string.format_db_date);
        dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());

        // Same per-day query as the table path; the first row of the record fills this day's slot.
        Cursor cursor = dbCommonManager.getUserTestResultS02(dateFormatDB.format(date));
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            // The last argument is true in both branches; a day without a record uses the
            // two-argument constructor with only the date label.
            mBloodPressureData[count] = new S02BloodPressureData(
                    dateFormat.format(date),
                    cursor.getString(cursor.getColumnIndex("S02MorningSys")),
                    cursor.getString(cursor.getColumnIndex("S02MorningDia")),
                    cursor.getString(cursor.getColumnIndex("S02MorningPulse")),
                    cursor.getString(cursor.getColumnIndex("S02EveningSys")),
                    cursor.getString(cursor.getColumnIndex("S02EveningDia")),
                    cursor.getString(cursor.getColumnIndex("S02EveningPulse")),
                    cursor.getString(cursor.getColumnIndex("S02Memo")),
                    true);
        } else {
            mBloodPressureData[count] = new S02BloodPressureData(
                    dateFormat.format(date),
                    true);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    // 그래프 데이터 set
    private void setGraphValue() {

        // The formatter below indexes this by x modulo 2: even x gets the evening caption at index
        // 0 and odd x the morning caption at index 1.
        final String[] arrGraphLabel = {
                getString(R.string.caption_blood_pressure_evening),
                getString(R.string.caption_blood_pressure_morning),
        };

        List<Entry> sysEntry = new ArrayList<>();
        List<Entry> diaEntry = new ArrayList<>();

        // Labels x = 0 with nothing and every other x by parity. The int cast happens before the
        // modulo, so x = 3 gives 1 (morning) and x = 4 gives 0 (evening).
        IAxisValueFormatter formatter = (value, axis) -> {
            if(value == 0f) return "";
            int position = (int) value % 2;
            return arrGraphLabel[position];
        };

        // Day d (0-based) puts its morning reading at x = 2d + 1 and its evening reading at x = 2d
        // + 2, so the first day uses x 1 and 2 and the second uses 3 and 4. The string "0" marks a
        // missing reading: it adds no entry but still advances the counter, so later points keep
        // their slots.
        for (S02BloodPressureData bpData : mBloodPressureData) {

            if (!bpData.getMorningSys().equals("0")) {
                // Readings are parsed with Float.valueOf, so a value that is not a number throws
                // NumberFormatException. Only systolic readings can raise mAxisMax.
                sysEntry.add(new Entry(mSysDataCount++, Float.valueOf(bpData.getMorningSys())));
                isSysDataEmpty = false;
                if (mAxisMax < Float.valueOf(bpData.getMorningSys())) {
                    mAxisMax = Float.valueOf(bpData.getMorningSys());
                }
            } else {
                mSysDataCount++;
            }

            if (!bpData.getMorningDia().equals("0")) {
                diaEntry.add(new Entry(mDiaDataCount++, Float.valueOf(bpData.getMorningDia())));
                isDiaDataEmpty = false;
            } else {
                mDiaDataCount++;
            }

            if (!bpData.getEveningSys().equals("0")) {
                sysEntry.add(new Entry(mSysDataCount++, Float.valueOf(bpData.getEveningSys())));
                isSysDataEmpty = false;
                if (mAxisMax < Float.valueOf(bpData.getEveningSys())) {
                    mAxisMax = Float.valueOf(bpData.getEveningSys());
                }
            } else {
                mSysDataCount++;
            }

            if (!bpData.getEveningDia().equals("0")) {
                diaEntry.add(new Entry(mDiaDataCount++, Float.valueOf(bpData.getEveningDia())));
                isDiaDataEmpty = false;
            } else {
                mDiaDataCount++;
            }
        }

        // With no readings at all, the axes are still configured and a single placeholder entry at
        // (0, 0) is set, so the chart draws axes over the full range instead of its no-data text.
        // No day lines are added in this case.
        if (isSysDataEmpty && isDiaDataEmpty) {

            // 세로 Y축
            YAxis leftAxis = m_chartBloodPressure.getAxisLeft();
            leftAxis.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.black_main));
            // Leaves 20 percent headroom above mAxisMax.
            leftAxis.setAxisMaximum(mAxisMax * 1.2f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setTypeface(JobManager.m_typeface);
            YAxis rightAxis = m_chartBloodPressure.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);

            // 가로 X축
            XAxis xAxis = m_chartBloodPressure.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setAxisMinimum(0f);
            xAxis.setValueFormatter(formatter);
            // Each day takes two x units, and the extra 0.5 leaves room past the last evening
            // slot: 8 days give a maximum of 16.5, with the last point at 16.
            xAxis.setAxisMaximum(mBloodPressureData.length * 2.0f + 0.5f);

            List<Entry> lineValues = new ArrayList<>();
            lineValues.add(new Entry(0f, 0f));

            LineDataSet line = new LineDataSet(lineValues, "");
            LineData lineData = new LineData(line);

            m_chartBloodPressure.setData(lineData);
            // At most 14 x units, which is seven days, are visible at once.
            m_chartBloodPressure.setVisibleXRangeMaximum(14f);
            m_chartBloodPressure.invalidate();
        } else {

            // 세로 Y축
            YAxis leftAxis = m_chartBloodPressure.getAxisLeft();
            leftAxis.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.black_main));
            leftAxis.setAxisMaximum(mAxisMax * 1.2f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setTypeface(JobManager.m_typeface);
            YAxis rightAxis = m_chartBloodPressure.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);

            // 가로 X축
            XAxis xAxis = m_chartBloodPressure.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            xAxis.setValueFormatter(formatter);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(mBloodPressureData.length * 2.0f + 0.5f);
            xAxis.setTypeface(JobManager.m_typeface);

            // 라벨 설정
            setVerticalDayLine(xAxis);

            // This branch runs only when at least one kind has data. A single set is drawn when
            // the other kind has no reading, and the final else covers the case where both kinds
            // have data.
            if (!isSysDataEmpty && isDiaDataEmpty) {
                LineDataSet lineDataSet = new LineDataSet(sysEntry, getString(R.string.caption_blood_pressure_sys));
                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineDataSet.setValueTypeface(JobManager.m_typeface);
                lineDataSet.setValueTextSize(10f);
                lineDataSet.setLineWidth(2f);
                lineDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSet.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSet.setDrawCircleHole(true);
                lineDataSet.setDrawCircles(true);
                lineDataSet.setDrawValues(true);
                lineDataSet.setDrawHighlightIndicators(false);

                Legend l = m_chartBloodPressure.getLegend();
                l.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(lineDataSet);

                m_chartBloodPressure.setData(lineData);
                m_chartBloodPressure.setVisibleXRangeMaximum(14f);
                // Entries are added in ascending x, so the last entry is the rightmost reading;
                // centering on it shows the latest data first.
                m_chartBloodPressure.centerViewTo(sysEntry.get(sysEntry.size() - 1).getX(), sysEntry.get(sysEntry.size() - 1).getY(), m_chartBloodPressure.getAxisLeft().getAxisDependency());
                m_chartBloodPressure.invalidate();
            } else if (isSysDataEmpty && !isDiaDataEmpty) {
                LineDataSet lineDataSet = new LineDataSet(diaEntry, getString(R.string.caption_blood_pressure_dia));
                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineDataSet.setValueTypeface(JobManager.m_typeface);
                lineDataSet.setValueTextSize(10f);
                lineDataSet.setLineWidth(2f);
                lineDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSet.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSet.setDrawCircleHole(true);
                lineDataSet.setDrawCircles(true);
                lineDataSet.setDrawValues(true);
                lineDataSet.setDrawHighlightIndicators(false);

                Legend l = m_chartBloodPressure.getLegend();
                l.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(lineDataSet);
                m_chartBloodPressure.setData(lineData);
                m_chartBloodPressure.setVisibleXRangeMaximum(14f);
                m_chartBloodPressure.centerViewTo(diaEntry.get(diaEntry.size() - 1).getX(), diaEntry.get(diaEntry.size() - 1).getY(), m_chartBloodPressure.getAxisLeft().getAxisDependency());
                m_chartBloodPressure.invalidate();
            } else {
                LineDataSet lineDataSets1 = new LineDataSet(sysEntry, getString(R.string.caption_blood_pressure_sys));
                lineDataSets1.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineDataSets1.setValueTypeface(JobManager.m_typeface);
                lineDataSets1.setValueTextSize(10f);
                lineDataSets1.setLineWidth(2f);
                lineDataSets1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSets1.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSets1.setColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                lineDataSets1.setDrawCircleHole(true);
                lineDataSets1.setDrawCircles(true);
                lineDataSets1.setDrawValues(true);
                lineDataSets1.setDrawHighlightIndicators(false);

                LineDataSet lineDataSets2 = new LineDataSet(diaEntry, getString(R.string.caption_blood_pressure_dia));
                lineDataSets2.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineDataSets2.setValueTypeface(JobManager.m_typeface);
                lineDataSets2.setValueTextSize(10f);
                lineDataSets2.setLineWidth(2f);
                lineDataSets2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSets2.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSets2.setColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                lineDataSets2.setDrawCircleHole(true);
                lineDataSets2.setDrawCircles(true);
                lineDataSets2.setDrawValues(true);
                lineDataSets2.setDrawHighlightIndicators(false);

                List<ILineDataSet> listDataSets = new ArrayList<>();
                listDataSets.add(lineDataSets1);
                listDataSets.add(lineDataSets2);

                Legend l = m_chartBloodPressure.getLegend();
                l.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(listDataSets);
                m_chartBloodPressure.setData(lineData);
                m_chartBloodPressure.setVisibleXRangeMaximum(14f);

                // Centers on whichever series reaches further right, so the latest reading of
                // either kind is in view.
                if (diaEntry.get(diaEntry.size() - 1).getX() > sysEntry.get(sysEntry.size() - 1).getX()) {
                    m_chartBloodPressure.centerViewTo(diaEntry.get(diaEntry.size() - 1).getX(), diaEntry.get(diaEntry.size() - 1).getY(), m_chartBloodPressure.getAxisLeft().getAxisDependency());
                } else {
                    m_chartBloodPressure.centerViewTo(sysEntry.get(sysEntry.size() - 1).getX(), sysEntry.get(sysEntry.size() - 1).getY(), m_chartBloodPressure.getAxisLeft().getAxisDependency());
                }

                m_chartBloodPressure.invalidate();
            }
        }
    }

    // 수직 일 라벨 설정
    private void setVerticalDayLine(XAxis xAxis) {

        // Adds one vertical line per day at x = i + 1, with i stepping by 2. The lines fall at 1,
        // 3, 5 and so on, which are the morning slots, and each carries that day's date string as
        // its label.
        int i = 0;

        for (S02BloodPressureData bloodPressureData : mBloodPressureData) {
            LimitLine llv1 = new LimitLine(i + 1f, bloodPressureData.getDate());
            llv1.setLineColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_third_line));
            llv1.setLineWidth(1f);
            llv1.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
            llv1.setTypeface(JobManager.m_typeface);
            llv1.setTextSize(10f);
            xAxis.addLimitLine(llv1);
            i += 2;
        }
    }

    // 기준 선 설정
    private void setReferenceLine() {

        // Adding on check and removing on uncheck works because the same two LimitLine field
        // objects are used each time; removeLimitLine matches those exact instances.
        YAxis leftAxis = m_chartBloodPressure.getAxisLeft();
        if (m_cbReference.isChecked()) {
            // Styling is reapplied on every check. The dashes are 10 long with gaps of 10 and no
            // phase offset, and labels sit at the right, below each line.
            MinLine.setLineWidth(2f);
            MinLine.setLineColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.blue_main));
            MinLine.setLabel(getString(R.string.caption_test_result_reference_low));
            MinLine.setTextSize(10f);
            MinLine.enableDashedLine(10f, 10f, 0f);
            MinLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            MinLine.setTypeface(JobManager.m_typeface);

            MaxLine.setLineWidth(2f);
            MaxLine.setLineColor(ContextCompat.getColor(getActivity(), R.color.red_main));
            MaxLine.setLabel(getString(R.string.caption_test_result_reference_high));
            MaxLine.setTextSize(10f);
            MaxLine.enableDashedLine(10f, 10f, 0f);
            MaxLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            MaxLine.setTypeface(JobManager.m_typeface);

            leftAxis.addLimitLine(MinLine);
            leftAxis.addLimitLine(MaxLine);
        } else {
            leftAxis.removeLimitLine(MinLine);
            leftAxis.removeLimitLine(MaxLine);
        }

        // Redraws so that the added or removed lines appear immediately.
        m_chartBloodPressure.invalidate();
    }
}
