/*
 * Shows a user's glucose readings for the date range chosen in the host activity, as a line chart
 * or as a table, picked by the "tabPosition" argument. Both paths read the start and end dates
 * from two activity TextViews and query the database once per day through getUserTestResultS01.
 * The table path appends one column per day, from start to end, to the table's first eight rows.
 * The graph path fills mGlucoseData with one record per day, then setGraphValue turns each day's
 * four before-meal and three after-meal readings into chart entries four x units apart, and
 * setVerticalDayLine labels each day. The two checkboxes toggle fixed reference lines on the left
 * axis of the chart that the graph path has already set up.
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
import rensavik.mobile.hospital.library.control.S01GlucoseData;

/**
 * Must be created with an arguments bundle holding "tabPosition"; onCreateView throws when the
 * bundle is missing.
 */
public class UserTestResultS01GlucoseFragment extends Fragment {
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the instance is constructed, with the application context, before the fragment
     * is attached to any activity; the table and graph queries both use it.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private final Calendar mTableCalendar = Calendar.getInstance();
    private final Calendar mGraphCalendar = Calendar.getInstance();

    /**
     * Display format for day labels. setTableDates or setGraphDates sets it before any per-day
     * call, and setTableData and setGraphData both read it.
     */
    private DateFormat dateFormat;
    /**
     * Rebuilt from the format_db_date string on every per-day query and used to format the date
     * key passed to the database.
     */
    private DateFormat dateFormatDB;
    /**
     * Holds one record per day of the graph range, with index 0 as the start date. setGraphDates
     * fills it from the end backwards, and setGraphValue and setVerticalDayLine read it in index
     * order.
     */
    private S01GlucoseData[] mGlucoseData;

    private TableLayout mTableGlucose;
    private HorizontalScrollView m_svGlucose;

    private TextView m_tvDatePeriodStart, m_tvDatePeriodEnd;
    private CheckBox m_cbBeforeReference, m_cbAfterReference;

    private String mDateFormatDB;

    /**
     * Parsed parts of the selected range. Months are held 1-based here and reduced by one only
     * when a Calendar is set.
     */
    private int mDayStart, mMonthStart, mYearStart;
    private int mDayEnd, mMonthEnd, mYearEnd;
    /**
     * Next x position for each series. Both start at 1 so that x 0 stays empty. mDataPosition is
     * the array index being filled, and it counts down.
     */
    private int mBeforeMealDataCount, mAfterMealDataCount, mDataPosition;
    /**
     * Each stays true until a nonzero reading of its kind is found, and together they choose which
     * datasets setGraphValue draws.
     */
    private boolean isBeforeDataEmpty, isAfterDataEmpty;

    /**
     * Floor for the y axis top. Only a reading above 180 raises it, and the axis is drawn to 1.2
     * times its value, so with no reading above 180 the axis ends at 216.
     */
    private float mAxisMax = 180.0f;
    private final float mAxisReferenceBeforeMax = 100f;
    private final float mAxisReferenceAfterMax = 140f;

    /**
     * Single instances, so each checkbox handler can remove the exact line it added earlier.
     */
    private final LimitLine beforeMaxLine = new LimitLine(mAxisReferenceBeforeMax);
    private final LimitLine afterMaxLine = new LimitLine(mAxisReferenceAfterMax);

    private LineChart m_chartGlucose;

    public UserTestResultS01GlucoseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must not be null. Tab 0 builds the chart and tab 1 the table; any other
        // position leaves view null, so the fragment shows no UI.
        int tabPosition = Objects.requireNonNull(getArguments()).getInt("tabPosition");
        RelativeLayout view = null;

        switch (tabPosition) {
            case 0:
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_user_test_result_glucose_graph, container, false);
                ViewGroup fragmentGlucoseGraph = view.findViewById(R.id.fragment_user_test_result_glucose_graph);
                jobManager.SetFont(fragmentGlucoseGraph);
                // Controls are bound before setGraphDates because setGraphValue, called at its
                // end, configures m_chartGlucose.
                initGraphControls(view);
                setGraphDates();
                break;
            case 1:
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_user_test_result_glucose_table, container, false);
                ViewGroup fragmentGlucoseTable = view.findViewById(R.id.fragment_user_test_result_glucose_table);
                // Table and scroll view are bound before setTableDates because each per-day call
                // writes into them.
                mTableGlucose = fragmentGlucoseTable.findViewById(R.id.tb_glucose);
                m_svGlucose = fragmentGlucoseTable.findViewById(R.id.sv_glucose);
                jobManager.SetFont(fragmentGlucoseTable);
                setTableDates();
                break;
        }

        return view;
    }

    /**
     * Adds one table column per day, in ascending order, for every day from the start date through
     * the end date.
     */
    private void setTableDates() {
        String mDateFormat = getString(R.string.format_date_month_day_test_result);
        Calendar tmpCalendarStart = Calendar.getInstance();
        Calendar tmpCalendarEnd = Calendar.getInstance();

        dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());

        m_tvDatePeriodStart = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_glucose_selected_date_start);
        // Expects the text to hold a four-digit year in characters 0 to 3, the month in 5 and 6,
        // and the day in 8 and 9. Other text throws from substring or from the integer parse.
        mYearStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(0, 4));
        mMonthStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(5, 7));
        mDayStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(8, 10));
        // Calendar months are zero-based, hence the minus one. Only the date fields are set, so
        // both calendars keep the current time of day and compare by date.
        tmpCalendarStart.set(mYearStart, mMonthStart - 1, mDayStart);

        m_tvDatePeriodEnd = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_glucose_selected_date_end);
        mYearEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(0, 4));
        mMonthEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(5, 7));
        mDayEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(8, 10));
        tmpCalendarEnd.set(mYearEnd, mMonthEnd - 1, mDayEnd);

        // Includes the end date, since the loop stops only once start passes end. If the end comes
        // before the start, no columns are added.
        while (!tmpCalendarStart.after(tmpCalendarEnd)) {
            setTableData(tmpCalendarStart.getTime());
            tmpCalendarStart.add(Calendar.DATE, 1);
        }
    }


    /**
     * Appends a 60 dp wide white cell to the given row. Row 0 holds dates and rows 1 to 7 hold
     * readings, so the table must already contain TableRow children at those positions.
     */
    private void addTableColumn(int position, String data) {
        TableRow row = (TableRow) mTableGlucose.getChildAt(position);
        TextView text = new TextView(getContext());
        text.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_main_text));
        text.setGravity(Gravity.CENTER);
        text.setText(data);

        TableRow.LayoutParams params = new TableRow.LayoutParams(dpToPx(60), TableRow.LayoutParams.MATCH_PARENT);
        // The 1 dp bottom and end margins leave thin gaps between neighbouring cells.
        params.setMargins(0, 0, 0, dpToPx(1));
        params.setMarginEnd(dpToPx(1));
        row.addView(text, params);
    }

    // Method to convert DP to PX dynamically
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 1 dp at
        // density 2.75 gives 3.25 and so 3 px, and 60 dp at density 1.5 gives 90.5 and so 90 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Queries a single day and adds that day's date cell plus seven reading cells. Only the first
     * cursor row is read.
     */
    private void setTableData(Date date) {
        mDateFormatDB = getString(R.string.format_db_date);
        dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());
        // Measured with an unspecified size, so the width read below covers the columns already
        // added, before this day's cells are appended.
        mTableGlucose.measure(0, 0);
        Cursor mCursor = dbCommonManager.getUserTestResultS01(dateFormatDB.format(date));

        mCursor.moveToFirst();

        // Add the date column
        addTableColumn(0, dateFormat.format(date.getTime()));

        // Adding data based on whether any records exist
        if (mCursor.getCount() > 0) {
            // The order of these calls sets the row order: breakfast, lunch and dinner, each
            // before and then after, then before sleep, in rows 1 to 7.
            addTableColumn(1, mCursor.getString(mCursor.getColumnIndex("S01BeforeBreakfast")));
            addTableColumn(2, mCursor.getString(mCursor.getColumnIndex("S01AfterBreakfast")));
            addTableColumn(3, mCursor.getString(mCursor.getColumnIndex("S01BeforeLunch")));
            addTableColumn(4, mCursor.getString(mCursor.getColumnIndex("S01AfterLunch")));
            addTableColumn(5, mCursor.getString(mCursor.getColumnIndex("S01BeforeDinner")));
            addTableColumn(6, mCursor.getString(mCursor.getColumnIndex("S01AfterDinner")));
            addTableColumn(7, mCursor.getString(mCursor.getColumnIndex("S01BeforeSleep")));

            // Scroll to the end of the table
            int totalWidth = mTableGlucose.getMeasuredWidth();
            // Posted so the scroll runs after the pending layout pass. The scroll view clamps the
            // offset to its content, so it ends at the right edge.
            m_svGlucose.post(() -> m_svGlucose.scrollTo(totalWidth, 0));
        } else {
            // Adding empty columns if no data is available
            addTableColumn(1, "");
            // Blank cells keep each day's column aligned across all eight rows when the day has no
            // record.
            addTableColumn(2, "");
            addTableColumn(3, "");
            addTableColumn(4, "");
            addTableColumn(5, "");
            addTableColumn(6, "");
            addTableColumn(7, "");
        }

        // Close the cursor if it's not closed
        if (!mCursor.isClosed()) {
            // The cursor is closed here whichever branch ran.
            mCursor.close();
        }
    }


    /**
     * Binds the chart and checkboxes and sets up interaction only; chart data and axes are set
     * later in setGraphValue.
     */
    private void initGraphControls(RelativeLayout view) {
        // Initialize the chart
        m_chartGlucose = view.findViewById(R.id.glucose_chart);

        // Initialize checkboxes
        m_cbBeforeReference = view.findViewById(R.id.cb_glucose_before_reference);
        m_cbAfterReference = view.findViewById(R.id.cb_glucose_after_reference);

        // Set listeners using lambda expressions
        m_cbBeforeReference.setOnCheckedChangeListener((buttonView, isChecked) -> setBeforeReferenceLine());
        // Both listeners ignore isChecked; each handler reads its checkbox state again.
        m_cbAfterReference.setOnCheckedChangeListener((buttonView, isChecked) -> setAfterReferenceLine());

        // Enable chart interactions
        m_chartGlucose.setTouchEnabled(true);
        m_chartGlucose.setDragEnabled(true);
        m_chartGlucose.setScaleXEnabled(true);
        // Zoom is horizontal only, so the y range fixed in setGraphValue stays as set.
        m_chartGlucose.setScaleYEnabled(false); // Disable Y scaling
        m_chartGlucose.setPinchZoom(true);
        m_chartGlucose.setDoubleTapToZoomEnabled(true);

        // Disable chart description
        m_chartGlucose.getDescription().setEnabled(false);

        // Set minimum scale values
        m_chartGlucose.setScaleMinima(3.3f, 1f); // Disable zoom out

        // Set the typeface for "no data" text
        m_chartGlucose.setNoDataTextTypeface(JobManager.m_typeface);
    }


    /**
     * Resets the series counters and empty flags, parses the range, fills mGlucoseData from the
     * end date back to the start, and then draws the chart.
     */
    private void setGraphDates() {
        String mDateFormat = getString(R.string.format_date_month_day_test_result);
        Calendar tmpCalendarStart = Calendar.getInstance();
        Calendar tmpCalendarEnd = Calendar.getInstance();

        dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());
        // Counters start at 1 so the first day's first reading sits at x 1, the same place as the
        // first day line in setVerticalDayLine.
        mBeforeMealDataCount = 1;
        mAfterMealDataCount = 1;
        isBeforeDataEmpty = true;
        isAfterDataEmpty = true;

        // Parse the start date
        m_tvDatePeriodStart = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_glucose_selected_date_start);
        mYearStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(0, 4));
        mMonthStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(5, 7));
        mDayStart = Integer.valueOf(m_tvDatePeriodStart.getText().toString().substring(8, 10));
        tmpCalendarStart.set(mYearStart, mMonthStart - 1, mDayStart);

        // Parse the end date
        m_tvDatePeriodEnd = Objects.requireNonNull(getActivity()).findViewById(R.id.tv_glucose_selected_date_end);
        mYearEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(0, 4));
        mMonthEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(5, 7));
        mDayEnd = Integer.valueOf(m_tvDatePeriodEnd.getText().toString().substring(8, 10));
        tmpCalendarEnd.set(mYearEnd, mMonthEnd - 1, mDayEnd);

        // Calculate the number of days between start and end
        long diff = tmpCalendarEnd.getTime().getTime() - tmpCalendarStart.getTime().getTime();
        // Whole days by rounding, so a daylight saving hour does not change the count, and the
        // array holds days + 1 entries. For example, the 1st to the 3rd gives diff 2 and length 3.
        mDataPosition = (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
        // The end date must not come before the start date, because a negative difference would
        // give a negative array size.
        mGlucoseData = new S01GlucoseData[mDataPosition + 1];

        // Iterate and fetch graph data for each date
        while (tmpCalendarStart.compareTo(tmpCalendarEnd) <= 0) {
            // Fills backwards: the end date takes the last index, and each step decrements the
            // index, so index 0 ends up holding the start date. A three-day range fills positions
            // 2, 1 and 0 in that order.
            setGraphData(tmpCalendarEnd.getTime(), mDataPosition--);
            tmpCalendarEnd.add(Calendar.DATE, -1); // Decreasing the end calendar for correct iteration
        }

        // Set graph values after initializing data
        setGraphValue();
    }


    /**
     * Stores one day's record at the given index. A day with no row gets a record built from its
     * display date alone.
     */
    private void setGraphData(Date date, int position) {
        mDateFormatDB = getString(R.string.format_db_date);
        dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());
        // The query key uses the database date format, while the stored record uses the display
        // format.
        Cursor mCursor = dbCommonManager.getUserTestResultS01(dateFormatDB.format(date));
        mCursor.moveToFirst();

        // If cursor has data
        if (mCursor.getCount() > 0) {
            // Initialize mGlucoseData and set the column values
            mGlucoseData[position] = new S01GlucoseData(
                    dateFormat.format(date),
                    mCursor.getString(mCursor.getColumnIndex("S01BeforeBreakfast")),
                    mCursor.getString(mCursor.getColumnIndex("S01AfterBreakfast")),
                    mCursor.getString(mCursor.getColumnIndex("S01BeforeLunch")),
                    mCursor.getString(mCursor.getColumnIndex("S01AfterLunch")),
                    mCursor.getString(mCursor.getColumnIndex("S01BeforeDinner")),
                    mCursor.getString(mCursor.getColumnIndex("S01AfterDinner")),
                    mCursor.getString(mCursor.getColumnIndex("S01BeforeSleep")),
                    mCursor.getString(mCursor.getColumnIndex("S01Memo")),
                    true
            );
        } else {
            // If no data is returned, initialize with default values

            mGlucoseData[position] = new S01GlucoseData(dateFormat.format(date), true);
        }

        // The cursor is closed whether or not a row was found.
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
    }


    /**
     * Builds the before-meal and after-meal entry lists from mGlucoseData, raises the axis maximum
     * to the largest reading, then sets up the axes and data for whichever series have readings.
     */
    private void setGraphValue() {
        // Indexed by x modulo 4. Remainders 1, 2 and 3 give breakfast, lunch and dinner, and 0
        // gives before sleep, matching the four slots each day takes.
        String[] valuesStrings = {getString(R.string.caption_glucose_before_sleep), getString(R.string.caption_glucose_breakfast), getString(R.string.caption_glucose_lunch), getString(R.string.caption_glucose_dinner)};
        final List<Entry> beforeData = new ArrayList<>();
        final List<Entry> afterData = new ArrayList<>();

        // x 0 lies before the first day and gets no label. For example, x 6 gives 6 % 4 = 2, the
        // lunch caption, and x 8 gives 0, before sleep.
        IAxisValueFormatter xAxisFormatter = (value, axis) -> {
            if (value == 0) {
                return "";
            }
            return valuesStrings[(int) value % 4];
        };

        // Each day takes four x slots in both series. Before-meal readings fill slots 1 to 4 of
        // the day (breakfast, lunch, dinner, sleep), and after-meal readings fill slots 1 to 3. So
        // the second day's before-lunch reading sits at x 6.
        for (S01GlucoseData glucoseData : mGlucoseData) {
            // A stored "0" means no reading. It adds no entry but still uses up its slot, so later
            // readings keep their positions. Any other value must parse as a float.
            if (!glucoseData.getBeforeBreakfast().equals("0")) {
                beforeData.add(new Entry(mBeforeMealDataCount++, Float.valueOf(glucoseData.getBeforeBreakfast())));
                isBeforeDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getBeforeBreakfast())) {
                    mAxisMax = Float.valueOf(glucoseData.getBeforeBreakfast());
                }
            } else {
                mBeforeMealDataCount++;
            }

            if (!glucoseData.getBeforeLunch().equals("0")) {
                beforeData.add(new Entry(mBeforeMealDataCount++, Float.valueOf(glucoseData.getBeforeLunch())));
                isBeforeDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getBeforeLunch())) {
                    mAxisMax = Float.valueOf(glucoseData.getBeforeLunch());
                }
            } else {
                mBeforeMealDataCount++;
            }

            if (!glucoseData.getBeforeDinner().equals("0")) {
                beforeData.add(new Entry(mBeforeMealDataCount++, Float.valueOf(glucoseData.getBeforeDinner())));
                isBeforeDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getBeforeDinner())) {
                    mAxisMax = Float.valueOf(glucoseData.getBeforeDinner());
                }
            } else {
                mBeforeMealDataCount++;
            }

            if (!glucoseData.getBeforeSleep().equals("0")) {
                beforeData.add(new Entry(mBeforeMealDataCount++, Float.valueOf(glucoseData.getBeforeSleep())));
                isBeforeDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getBeforeSleep())) {
                    mAxisMax = Float.valueOf(glucoseData.getBeforeSleep());
                }
            } else {
                mBeforeMealDataCount++;
            }

            if (!glucoseData.getAfterBreakfast().equals("0")) {
                afterData.add(new Entry(mAfterMealDataCount++, Float.valueOf(glucoseData.getAfterBreakfast())));
                isAfterDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getAfterBreakfast())) {
                    mAxisMax = Float.valueOf(glucoseData.getAfterBreakfast());
                }
            } else {
                mAfterMealDataCount++;
            }

            if (!glucoseData.getAfterLunch().equals("0")) {
                afterData.add(new Entry(mAfterMealDataCount++, Float.valueOf(glucoseData.getAfterLunch())));
                isAfterDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getAfterLunch())) {
                    mAxisMax = Float.valueOf(glucoseData.getAfterLunch());
                }
            } else {
                mAfterMealDataCount++;
            }

            if (!glucoseData.getAfterDinner().equals("0")) {
                afterData.add(new Entry(mAfterMealDataCount++, Float.valueOf(glucoseData.getAfterDinner())));
                isAfterDataEmpty = false;

                if (mAxisMax < Float.valueOf(glucoseData.getAfterDinner())) {
                    mAxisMax = Float.valueOf(glucoseData.getAfterDinner());
                }
            } else {
                mAfterMealDataCount++;
            }

            // Skips the fourth slot, which has no after-meal reading, so the after series also
            // advances four slots per day.
            mAfterMealDataCount++;
        }

        // With no readings at all, one blank point at the origin gives the chart data to lay out
        // its axes, and no day lines are added.
        if (isBeforeDataEmpty && isAfterDataEmpty) {
            YAxis yLeft = m_chartGlucose.getAxisLeft();
            yLeft.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.black_main));
            // The axis top is 1.2 times the larger of 180 and the highest reading; a peak of 250
            // gives 300.
            yLeft.setAxisMaximum(mAxisMax * 1.2f);
            yLeft.setAxisMinimum(0f);
            yLeft.setTypeface(JobManager.m_typeface);

            YAxis yRight = m_chartGlucose.getAxisRight();
            yRight.setDrawLabels(false);
            yRight.setDrawGridLines(false);
            yRight.setDrawAxisLine(false);

            XAxis xAxis = m_chartGlucose.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setValueFormatter(xAxisFormatter);
            xAxis.setAxisMinimum(0f);
            // Half a unit past the last day's fourth slot; three days give 12.5.
            xAxis.setAxisMaximum(mGlucoseData.length * 4f + 0.5f);

            List<Entry> emptyEntries = new ArrayList<>();
            emptyEntries.add(new Entry(0, 0));

            LineDataSet blankDataSet = new LineDataSet(emptyEntries, "");
            LineData lineData = new LineData(blankDataSet);

            m_chartGlucose.setData(lineData);
            // 28 x units show seven days of four slots at a time.
            m_chartGlucose.setVisibleXRangeMaximum(28);
            m_chartGlucose.invalidate();
        } else {
            YAxis yLeft = m_chartGlucose.getAxisLeft();
            yLeft.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.black_main));
            yLeft.setAxisMaximum(mAxisMax * 1.2f);
            yLeft.setAxisMinimum(0f);
            yLeft.setTypeface(JobManager.m_typeface);

            YAxis yRight = m_chartGlucose.getAxisRight();
            yRight.setDrawLabels(false);
            yRight.setDrawGridLines(false);
            yRight.setDrawAxisLine(false);

            XAxis xAxis = m_chartGlucose.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setValueFormatter(xAxisFormatter);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(mGlucoseData.length * 4f + 0.5f);
            xAxis.setTypeface(JobManager.m_typeface);
            // Day lines are added only when at least one series has a reading.
            setVerticalDayLine(xAxis);

            // if user before meal data is not empty
            if (!isBeforeDataEmpty && isAfterDataEmpty) {
                LineDataSet setBefore;
                setBefore = new LineDataSet(beforeData, getString(R.string.caption_glucose_before_meals));
                setBefore.setAxisDependency(YAxis.AxisDependency.LEFT);
                setBefore.setValueTypeface(JobManager.m_typeface);
                setBefore.setValueTextSize(10f);
                setBefore.setLineWidth(2f);
                setBefore.setCircleColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setDrawCircleHole(true);
                setBefore.setDrawCircles(true);
                setBefore.setDrawValues(true);
                setBefore.setDrawHighlightIndicators(false);

                Legend legend = m_chartGlucose.getLegend();
                legend.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(setBefore);

                m_chartGlucose.setData(lineData);
                m_chartGlucose.setVisibleXRangeMaximum(28); // scale range of visible chart
                // Centres on the last before-meal entry. Entries are added in x order, so it is
                // the rightmost point.
                m_chartGlucose.centerViewTo(
                        beforeData.get(beforeData.size() - 1).getX(),
                        beforeData.get(beforeData.size() - 1).getY(),
                        m_chartGlucose.getAxisLeft().getAxisDependency()
                );
                m_chartGlucose.invalidate();
            }

            // if user after meal data is not empty
            if (isBeforeDataEmpty && !isAfterDataEmpty) {
                LineDataSet setAfter;
                setAfter = new LineDataSet(afterData, getString(R.string.caption_glucose_after_meals));
                setAfter.setAxisDependency(YAxis.AxisDependency.LEFT);
                setAfter.setValueTypeface(JobManager.m_typeface);
                setAfter.setValueTextSize(10f);
                setAfter.setLineWidth(2f);
                setAfter.setCircleColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setDrawCircleHole(true);
                setAfter.setDrawCircles(true);
                setAfter.setDrawValues(true);
                setAfter.setDrawHighlightIndicators(false);

                Legend legend = m_chartGlucose.getLegend();
                legend.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(setAfter);

                m_chartGlucose.setData(lineData);
                m_chartGlucose.setVisibleXRangeMaximum(28); // scale range of visible chart
                m_chartGlucose.centerViewTo(
                        afterData.get(afterData.size() - 1).getX(),
                        afterData.get(afterData.size() - 1).getY(),
                        m_chartGlucose.getAxisLeft().getAxisDependency()
                );
                m_chartGlucose.invalidate();
            }

            // If both glucose data are not empty
            if (!isBeforeDataEmpty && !isAfterDataEmpty) {
                LineDataSet setBefore;
                setBefore = new LineDataSet(beforeData, getString(R.string.caption_glucose_before_meals));
                setBefore.setAxisDependency(YAxis.AxisDependency.LEFT);
                setBefore.setValueTypeface(JobManager.m_typeface);
                setBefore.setValueTextSize(10f);
                setBefore.setLineWidth(2f);
                setBefore.setCircleColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setColor(ContextCompat.getColor(getActivity(), R.color.black_main));
                setBefore.setDrawCircleHole(true);
                setBefore.setDrawCircles(true);
                setBefore.setDrawValues(true);
                setBefore.setDrawHighlightIndicators(false);

                LineDataSet setAfter;
                setAfter = new LineDataSet(afterData, getString(R.string.caption_glucose_after_meals));
                setAfter.setAxisDependency(YAxis.AxisDependency.LEFT);
                setAfter.setValueTypeface(JobManager.m_typeface);
                setAfter.setValueTextSize(10f);
                setAfter.setLineWidth(2f);
                setAfter.setCircleColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setColor(ContextCompat.getColor(getActivity(), R.color.orange_main));
                setAfter.setDrawCircleHole(true);
                setAfter.setDrawCircles(true);
                setAfter.setDrawValues(true);
                setAfter.setDrawHighlightIndicators(false);

                List<ILineDataSet> lineDataSets = new ArrayList<>();
                lineDataSets.add(setBefore);
                lineDataSets.add(setAfter);

                Legend legend = m_chartGlucose.getLegend();
                legend.setTypeface(JobManager.m_typeface);

                LineData lineData = new LineData(lineDataSets);

                m_chartGlucose.setData(lineData);
                m_chartGlucose.setVisibleXRangeMaximum(28); // scale range of visible chart

                // Centres on whichever series' last point lies further right, and the after-meal
                // point wins a tie. If the before series ends at x 8 and the after series at x 7,
                // the view centres on x 8.
                if (beforeData.get(beforeData.size() - 1).getX() > afterData.get(afterData.size() - 1).getX()) {
                    m_chartGlucose.centerViewTo(
                            beforeData.get(beforeData.size() - 1).getX(),
                            beforeData.get(beforeData.size() - 1).getY(),
                            m_chartGlucose.getAxisLeft().getAxisDependency()
                    );
                } else {
                    m_chartGlucose.centerViewTo(
                            afterData.get(afterData.size() - 1).getX(),
                            afterData.get(afterData.size() - 1).getY(),
                            m_chartGlucose.getAxisLeft().getAxisDependency()
                    );
                }

                m_chartGlucose.invalidate();
            }
        }
    }

    /**
     * Adds one labelled vertical line per day at x 1, 5, 9 and so on, each day's breakfast slot,
     * labelled with the display date stored in that day's record.
     */
    private void setVerticalDayLine(XAxis xAxis) {
        float k = 1;

        for (S01GlucoseData glucose : mGlucoseData) {
            LimitLine line = new LimitLine(k, glucose.getDate());
            line.setLineColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_third_line));
            line.setLineWidth(1f);
            line.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_main_text));
            line.setTypeface(JobManager.m_typeface);
            line.setTextSize(10f);
            xAxis.addLimitLine(line);
            k = k + 4;
        }
    }

    /**
     * Adds or removes the shared 100 line to match the checkbox state, and reapplies the styling
     * each time the line is shown. Removal works because it is the same instance that was added.
     */
    private void setBeforeReferenceLine() {
        if (m_cbBeforeReference.isChecked()) {
            beforeMaxLine.setLineWidth(2f);
            beforeMaxLine.setLineColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.red_main));
            beforeMaxLine.setLabel(getString(R.string.caption_test_result_reference_high_before_meal));
            beforeMaxLine.setTextSize(10f);
            beforeMaxLine.enableDashedLine(10f, 10f, 0f);
            beforeMaxLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            beforeMaxLine.setTypeface(JobManager.m_typeface);
            m_chartGlucose.getAxisLeft().addLimitLine(beforeMaxLine);
        } else {
            m_chartGlucose.getAxisLeft().removeLimitLine(beforeMaxLine);
        }

        // Redraws so the change appears without setting new data.
        m_chartGlucose.invalidate();
    }

    /**
     * Same toggle as setBeforeReferenceLine, but for the 140 line and its after-meal label.
     */
    private void setAfterReferenceLine() {
        if (m_cbAfterReference.isChecked()) {
            afterMaxLine.setLineWidth(2f);
            afterMaxLine.setLineColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.red_main));
            afterMaxLine.setLabel(getString(R.string.caption_test_result_reference_high_after_meal));
            afterMaxLine.setTextSize(10f);
            afterMaxLine.enableDashedLine(10f, 10f, 0f);
            afterMaxLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            afterMaxLine.setTypeface(JobManager.m_typeface);
            m_chartGlucose.getAxisLeft().addLimitLine(afterMaxLine);
        } else {
            m_chartGlucose.getAxisLeft().removeLimitLine(afterMaxLine);
        }

        // Redraws so the change appears without setting new data.
        m_chartGlucose.invalidate();
    }
}
