/*
 * Builds a frozen-header grid of test results for one user and test category. Table A is a fixed
 * corner cell, B a horizontally scrolling row of reception dates, C a vertically scrolling column
 * of test names, and D a body of result cells that scrolls both ways. GetSourceFromDB fills the
 * headers array first, then the A and B header rows are built and set to the same height. After
 * that, C is filled from a second query, along with D when init mode is off. The custom scroll
 * views mirror offsets so that B and D share a horizontal position and C and D a vertical one.
 */
package rensavik.mobile.hospital.library.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity;

public class CustomTableLayout extends RelativeLayout {

    private final Context context;
    private TableLayout tableA, tableB, tableC, tableD;
    private View viewFooter;
    private HorizontalScrollView horizontal_scroll_view_b, horizontal_scroll_view_d;
    private ScrollView scrollViewC, scrollViewD;
    //
    private String[] headers;
    /**
     * Allocated in GetSourceFromDB to headers.length, but only index 0 and index 1 are ever
     * assigned and read: index 0 is the width of the A/C test-name column, and index 1 is the
     * width shared by every B/D result column.
     */
    private int[] headerCellsWidth;
    //
    private DBManager dbManager;
    //
    private static final String ENG_LANGUAGE_FLAG_SUFFIX = "language_flag";
    /**
     * User whose results are queried; it starts as the main user from the database and is replaced
     * through SetInitMode.
     */
    private Integer mSelectedUserId;
    //
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Field initializers run before the constructor body, so this manager is ready when the
     * constructor asks it for the active hospital database name.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Read once at construction; it keys both the database queries and the language preference for
     * the whole life of the view.
     */
    private final String m_strTestCategoryNo;

    /**
     * Tables C and D are padded with empty rows up to this count.
     */
    private final int MINIMUM_DRAW_TEST_COUNT = 13;
    /**
     * Number of reception rows found by the last GetSourceFromDB; in tableRowForTableD, columns at
     * or past this index stay blank.
     */
    private int m_nRececeptionCount = 0;
    /**
     * While true, the grid shows only test names in C with six empty date columns; false also
     * loads dates and result cells into B and D.
     */
    private boolean m_bInitMode = true;

    public CustomTableLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        this.m_strTestCategoryNo = this.jobManager.GetCurrentTestCategory();
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
        this.mSelectedUserId = this.dbManager.getUserIdMain();
        // The grid is built right away, so the database manager and user id must be set before
        // this call.
        this.SetTable();
    }

    @Override
    public void invalidate() {
        // Each invalidate call removes every child and requeries the database instead of only
        // scheduling a redraw; this is how SetInitMode and new data reach the screen.
        this.Reload();
    }

    /**
     * Only stores the values; nothing on screen changes until the next invalidate() rebuilds the
     * grid.
     */
    public void SetInitMode(boolean initMode, Integer selectedUserId) {
        this.m_bInitMode = initMode;
        this.mSelectedUserId = selectedUserId;
    }

    private void Reload() {
        this.DeleteTable();
        this.SetTable();
    }

    private void DeleteTable() {
        this.removeAllViews();
    }

    /*
     * 테이블 생성하기
     */
    private void SetTable() {

        // New tables and scroll views are created on every build, so the views from the previous
        // build are dropped.
        this.initComponents();
        // Ids must exist before addComponentToMainLayout uses them in RelativeLayout rules, and
        // tags before any scroll, because the scroll views find their partner by tag.
        this.setComponentsId();
        this.setScrollViewAndHorizontalScrollViewTag();

        // add child to parent
        this.horizontal_scroll_view_b.addView(tableB);
        this.scrollViewC.addView(tableC);
        // Table D sits in a horizontal scroll view inside a vertical one, so the body scrolls on
        // both axes.
        this.scrollViewD.addView(horizontal_scroll_view_d);
        this.horizontal_scroll_view_d.addView(tableD);

        // Must run before the width assignments below, because it allocates headerCellsWidth to
        // match the header count.
        this.GetSourceFromDB(m_strTestCategoryNo);

        // 테이블들 가로길이 비율지정
        this.headerCellsWidth[0] = ((MainActivity.displaySizeX / 20) * 7);   // 첫 번째 셀 (가로 길이 비율 35%)
        // With displaySizeX 1080, 1080 / 19 truncates to 56, and 56 * 5 = 280; this one width is
        // used for every date column in B and D.
        this.headerCellsWidth[1] = ((MainActivity.displaySizeX / 19) * 5);   // 두 번째 셀 (가로 길이 비율 약 26%)

        // 테이블 추가
        this.addComponentToMainLayout();

        this.setBackgroundColor(Color.WHITE);
        this.addTableRowToTableA();
        this.addTableRowToTableB();

        // Needs the header rows just added; the D rows built next copy their column count from the
        // B header row.
        this.resizeHeaderHeight();
        if (m_bInitMode) {
            // The language flag reads as true when it was never stored.
            this.generateTableC(SharedPrefUtil.getBoolean(m_strTestCategoryNo + ENG_LANGUAGE_FLAG_SUFFIX, true));
        } else {
            this.generateTableC_AndTable_D(SharedPrefUtil.getBoolean(m_strTestCategoryNo + ENG_LANGUAGE_FLAG_SUFFIX, true));
        }
    }

    private void GetSourceFromDB(String strMainClass) {
        Cursor receptionHNotepadCursor = this.dbManager.getReceptionHNotepad(strMainClass, this.mSelectedUserId);
        Cursor libraryTestCursor = this.dbManager.GetLibraryTest(strMainClass);

        // Stored even in init mode, where the date headers are left empty.
        this.m_nRececeptionCount = receptionHNotepadCursor.getCount();
        // 0번째 column은 검사명 헤더, 1번부터 (날짜, HWResultId, IsNew) 3개씩 저장
        int columnIdx = 1;
        // 가로 (7건 미만이거나 초기 모드이면 6개 열 고정)
        this.headers = new String[(receptionHNotepadCursor.getCount() >= 7 && !m_bInitMode) ? (receptionHNotepadCursor.getCount() * 3) + 1 : 19];
        this.headers[0] = this.context.getString(R.string.caption_test_name);

        this.headerCellsWidth = new int[this.headers.length];
        // In init mode or with no receptions only the caption is set, so every date header stays
        // null.
        if (receptionHNotepadCursor.getCount() != 0 && !m_bInitMode) {
            receptionHNotepadCursor.moveToFirst();

            while (!receptionHNotepadCursor.isAfterLast()) {
                this.headers[columnIdx++] = receptionHNotepadCursor.getString(receptionHNotepadCursor.getColumnIndex("ReceptionHDate"));
                this.headers[columnIdx++] = receptionHNotepadCursor.getString(receptionHNotepadCursor.getColumnIndex("HWResultId"));
                this.headers[columnIdx++] = receptionHNotepadCursor.getString(receptionHNotepadCursor.getColumnIndex("IsNew"));
                receptionHNotepadCursor.moveToNext();
            }
        }

        // Closed here, so everything needed later must already be copied into headers and
        // m_nRececeptionCount.
        if (!receptionHNotepadCursor.isClosed())
            receptionHNotepadCursor.close();
        if (!libraryTestCursor.isClosed())
            libraryTestCursor.close();
    }

    /**
     * Initialize table components.
     */
    private void initComponents() {

        // create tables
        this.tableA = new TableLayout(this.context);
        this.tableB = new TableLayout(this.context);
        this.tableC = new TableLayout(this.context);
        this.tableD = new TableLayout(this.context);

        // initialize scrollViews
        this.horizontal_scroll_view_b = new MyHorizontalScrollView(this.context);
        this.horizontal_scroll_view_d = new MyHorizontalScrollView(this.context);
        this.scrollViewC = new MyScrollView(this.context);
        this.scrollViewD = new MyScrollView(this.context);

        // set background color of the header parts
        this.tableA.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_bg));
        this.horizontal_scroll_view_b.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_bg));

        // B and C hide their bars; they move in step with D through the mirroring subclasses.
        this.horizontal_scroll_view_b.setHorizontalScrollBarEnabled(false);
        this.scrollViewC.setVerticalScrollBarEnabled(false);

        // initialize footer view
        this.viewFooter = new View(this.context);
        this.viewFooter.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
    }

    private void setComponentsId() {
        // These ids feed the RIGHT_OF and BELOW rules; horizontal_scroll_view_d needs none because
        // it sits inside scrollViewD.
        this.tableA.setId(1);
        this.horizontal_scroll_view_b.setId(2);
        this.scrollViewC.setId(3);
        this.scrollViewD.setId(4);
        this.viewFooter.setId(5);
    }

    private void setScrollViewAndHorizontalScrollViewTag() {
        // MyHorizontalScrollView and MyScrollView compare against these exact strings, ignoring
        // case, to pick their partner, so renaming one here breaks scroll syncing.
        this.horizontal_scroll_view_b.setTag("horizontal scroll view b");
        this.horizontal_scroll_view_d.setTag("horizontal scroll view d");
        this.scrollViewC.setTag("scroll view c");
        this.scrollViewD.setTag("scroll view d");
    }

    private void addComponentToMainLayout() {

        // Resulting layout: A at top left, B to its right, C below A, and D right of C and below
        // B, so D's corner meets both headers.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, this.tableA.getId());

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, this.tableA.getId());

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.RIGHT_OF, this.scrollViewC.getId());
        params3.addRule(RelativeLayout.BELOW, this.horizontal_scroll_view_b.getId());

        this.addView(this.tableA);
        this.addView(this.horizontal_scroll_view_b, params);
        this.addView(this.scrollViewC, params2);
        this.addView(this.scrollViewD, params3);

        RelativeLayout.LayoutParams paramsFooterView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                DataUtil.ApplyDimension(1));
        paramsFooterView.addRule(RelativeLayout.BELOW, this.scrollViewC.getId());
        this.addView(this.viewFooter, paramsFooterView);
    }

    private void addTableRowToTableA() {

        this.tableA.addView(componentATableRow());

    }

    private void addTableRowToTableB() {

        this.tableB.addView(componentBTableRow());

    }

    private TableRow componentATableRow() {

        // Same width as the C rows, so the corner cell lines up with the name column below it.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.headerCellsWidth[0], TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 2, 0);

        TableRow tableRow = new TableRow(this.context);
        TextView tv = headerTextView(this.headers[0]);
        // Tapping the caption flips the language flag and rebuilds only table C.
        tv.setOnClickListener(v -> ChangeLanguage());

        tableRow.addView(tv, layoutParams);
        return tableRow;
    }

    /**
     * Reads the stored flag (true when unset), saves its negation and regenerates C with that
     * negated value; table D keeps its rows, and the new C rows get generateTableC's white
     * background.
     */
    private void ChangeLanguage() {
        boolean bIsKorean = SharedPrefUtil.getBoolean(m_strTestCategoryNo + ENG_LANGUAGE_FLAG_SUFFIX, true);
        SharedPrefUtil.setBoolean(m_strTestCategoryNo + ENG_LANGUAGE_FLAG_SUFFIX, !bIsKorean);
        this.tableC.removeAllViews();
        this.generateTableC(!bIsKorean);
    }

    private TableRow componentBTableRow() {

        TableRow tableRow = new TableRow(this.context);

        final int columnCount = this.headers.length;

        // This one LayoutParams object is shared by every cell of the row, so a height later set
        // by matchLayoutHeight on any cell applies to all of them.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.headerCellsWidth[1], TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 2, 0);

        // Walks the triples: i = 0 reads the date at 1 and id at 2, i = 3 reads 4 and 5, and so
        // on; 19 headers give six columns, 31 give ten.
        for (int i = 0; i < columnCount - 1; i = i + 3) {
            TextView tv = headerTextView(this.headers[i + 1]);    //array의 1번 index부터 받아오야 한다.
            tv.setLayoutParams(layoutParams);
            // An unfilled slot leaves the tag null, and showTestResultHandler ignores taps on such
            // a header.
            tv.setTag(this.headers[i + 2]);    //HWResultId를 tag에 넣기
            tv.setOnClickListener(showTestResultHandler);
            tableRow.addView(tv);
        }

        return tableRow;
    }


    private void generateTableC_AndTable_D(boolean bIsKorean) {
        // Each row gives a test name in column 0, StandardCode and EDICode for table C, and
        // per-reception results that tableRowForTableD reads.
        Cursor cursor = this.dbManager.getInfoTestResult(m_strTestCategoryNo, bIsKorean, this.mSelectedUserId);

        cursor.moveToFirst();

        /**
         * Rows. width x height (wrap content)
         */
        for (int i = 0; i < cursor.getCount(); i++) {
            TableRow tableRowForTableC = tableRowForTableC(cursor.getString(0), cursor.getString(cursor.getColumnIndex("StandardCode")), cursor.getString(cursor.getColumnIndex("EDICode")), this.mSelectedUserId);
            TableRow tableRowForTableD = tableRowForTableD(cursor, false);
            tableRowForTableC.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_line));
            tableRowForTableD.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_line));
            this.tableC.addView(tableRowForTableC);
            this.tableD.addView(tableRowForTableD);
            cursor.moveToNext();
        }

        // Example: 5 tests add 8 empty rows for 13 in all; the empty D rows pass true so their
        // text is blanked, as the cursor is already past its last row.
        if (cursor.getCount() < MINIMUM_DRAW_TEST_COUNT) {
            for (int i = 0; i < MINIMUM_DRAW_TEST_COUNT - cursor.getCount(); i++) {
                TableRow tableRowForTableC = tableRowForTableC("", "", "", this.mSelectedUserId);
                TableRow tableRowForTableD = tableRowForTableD(cursor, true);
                tableRowForTableC.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_line));
                tableRowForTableD.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_line));

                this.tableC.addView(tableRowForTableC);
                this.tableD.addView(tableRowForTableD);
            }
        }

        if (!cursor.isClosed())
            cursor.close();
    }

    /**
     * Like generateTableC_AndTable_D but without table D and with white row backgrounds; used in
     * init mode and by ChangeLanguage.
     */
    private void generateTableC(boolean bIsKorean) {

        Cursor cursor = this.dbManager.getInfoTestResult(m_strTestCategoryNo, bIsKorean, this.mSelectedUserId);

        cursor.moveToFirst();

        /**
         * Rows. width x height (wrap content)
         */
        for (int i = 0; i < cursor.getCount(); i++) {
            TableRow tableRowForTableC = tableRowForTableC(cursor.getString(0), cursor.getString(cursor.getColumnIndex("StandardCode")), cursor.getString(cursor.getColumnIndex("EDICode")), this.mSelectedUserId);

            tableRowForTableC.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
            this.tableC.addView(tableRowForTableC);
            cursor.moveToNext();
        }

        if (cursor.getCount() < MINIMUM_DRAW_TEST_COUNT) {
            for (int i = 0; i < MINIMUM_DRAW_TEST_COUNT - cursor.getCount(); i++) {
                TableRow tableRowForTableC = tableRowForTableC("", "", "", this.mSelectedUserId);
                tableRowForTableC.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));

                this.tableC.addView(tableRowForTableC);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed())
            cursor.close();
    }

    private TableRow tableRowForTableC(String testName, String standardCode, String ediCode, int selectedUserId) {

        TableRow tableRow = new TableRow(this.context);

        // Same width as the corner cell, and the same DataUtil.ApplyDimension(29) height as the D
        // cells so the two tables' rows line up.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.headerCellsWidth[0], DataUtil.ApplyDimension(29));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, 0, 2, 0);

        TextView tv = bodyTextView((testName));
        tableRow.addView(tv, layoutParams);
        // The listener captures this row's values; padding rows pass empty strings and still
        // respond to taps.
        tv.setOnClickListener(v -> {
            // Clears every highlight in C first, so only the tapped name shows in turquoise.
            InitializeSelected();
            ((TextView) v).setTextColor(ContextCompat.getColor(this.context, R.color.turquoise_main));
            tableRow.requestLayout();
            // Goes through the static activity instance on Menu02HealthRecordsNotepadActivity,
            // which must be set while this view is shown.
            Menu02HealthRecordsNotepadActivity.mHealthRecordsNotepadActivity.setTestDetailResultLayout(testName, standardCode, ediCode, selectedUserId);
        });
        return tableRow;
    }

    private TableRow tableRowForTableD(Cursor receptionHRetValues, boolean bIsNull) {
        TableRow tableRow = new TableRow(this.context);

        // Column count comes from the B header row, so addTableRowToTableB must already have run,
        // and each body row lines up with the date headers.
        int columnCount = ((TableRow) this.tableB.getChildAt(0)).getChildCount();

        String value = "";
        String strResultDecision = "";
        for (int i = 0; i < columnCount; i++) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.headerCellsWidth[1], DataUtil.ApplyDimension(29));
            layoutParams.setMargins(0, 0, 2, 0);

            // A cursor with only one column carries no results, so every cell in the row shows a
            // dot.
            if (receptionHRetValues.getColumnCount() > 1) {
                if (i < m_nRececeptionCount) {
                    value = "";
                    // An exception while reading is swallowed, so the cell keeps the value
                    // assigned before it, an empty string if the read itself failed.
                    try {
                        // 결과 값은 "값_판정" 형태로 i + 2 번째 column에 있다.
                        if (!receptionHRetValues.isNull(i + 2)) {
                            String strEncodedResultNStatus = receptionHRetValues.getString(i + 2);
                            // Splits at the last underscore: "12.5_X" gives value "12.5" and
                            // decision "X"; text without an underscore becomes the whole value
                            // with an empty decision.
                            if (strEncodedResultNStatus.lastIndexOf('_') >= 0) {
                                value = strEncodedResultNStatus.substring(0, strEncodedResultNStatus.lastIndexOf('_'));
                                strResultDecision = strEncodedResultNStatus.substring(strEncodedResultNStatus.lastIndexOf('_') + 1, strEncodedResultNStatus.length());
                            } else {
                                value = strEncodedResultNStatus;
                                strResultDecision = "";
                            }
                            value = value.trim();
                            // A stored string of only blanks shows a dot, just like a null column.
                            if (strEncodedResultNStatus.trim().equals("")) {
                                value = ".";
                            }

                        } else {
                            value = ".";
                            strResultDecision = null;
                        }
                    } catch (Exception ex) {
                    }
                }
            } else {
                value = ".";
            }

            // Columns past the last reception are blanked; with 4 receptions in the six-column
            // layout, columns 4 and 5 stay empty.
            if (i > m_nRececeptionCount - 1)
                value = "";

            // Padding rows pass bIsNull, which blanks the text whatever was read.
            TextView tv = TestResultTextView(bIsNull ? "" : value);

            // The decision is compared with three string resources: high shows red, low blue,
            // asterisk violet, and anything else keeps the default gray.
            if (strResultDecision != null && strResultDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_high)))
                tv.setTextColor(ContextCompat.getColor(this.context, R.color.red_main));
            else if (strResultDecision != null && strResultDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_low)))
                tv.setTextColor(ContextCompat.getColor(this.context, R.color.blue_main));
            else if (strResultDecision != null && strResultDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_asterisk)))
                tv.setTextColor(ContextCompat.getColor(this.context, R.color.violet_main));

            tv.setSingleLine(true);
            tableRow.addView(tv, layoutParams);
        }
        return tableRow;
    }

    private TextView bodyTextView(String text) {
        TextView textView = new TextView(this.context);
        textView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.gray_main_text));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(false);
        // One line with end ellipsis keeps long names within the fixed row height.
        textView.setLines(1);
        textView.setPadding(DataUtil.ApplyDimension(16), 5, 5, 5);
        this.jobManager.SetFont(textView);
        return textView;
    }

    private void InitializeSelected() {
        // Resets the first cell of every C row, padding rows included, to the normal text color.
        int cnt = this.tableC.getChildCount();
        for (int i = 0; i < cnt; i++) {
            TableRow tr = (TableRow) this.tableC.getChildAt(i);
            ((TextView) tr.getChildAt(0)).setTextColor(ContextCompat.getColor(this.context, R.color.gray_main_text));
        }
    }

    private TextView TestResultTextView(String text) {
        TextView textView = new TextView(this.context);
        textView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.gray_main_text));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(5, 5, 5, 5);
        this.jobManager.SetFont(textView);
        return textView;
    }

    private TextView headerTextView(String text) {
        TextView textView = new TextView(this.context);
        textView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_main_bg));
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.gray_main_text));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(5, 5, 5, 5);
        this.jobManager.SetFont(textView);
        return textView;
    }

    /**
     * Resize header height.
     */
    private void resizeHeaderHeight() {

        // Both rows are measured without limits. If A is at least as tall as B, A is raised to
        // DataUtil.ApplyDimension(31) when below that; otherwise B's height wins. Both rows then
        // get the result, so A 40 and B 60 give 60 for both.
        TableRow headerA = (TableRow) this.tableA.getChildAt(0);
        TableRow headerB = (TableRow) this.tableB.getChildAt(0);

        int headerAHeight = this.viewHeight(headerA);
        int headerBHeight = this.viewHeight(headerB);

        if (headerAHeight >= headerBHeight) {
            if (headerAHeight < DataUtil.ApplyDimension(31))
                headerAHeight = DataUtil.ApplyDimension(31);
        } else
            headerAHeight = headerBHeight;


        this.matchLayoutHeight(headerA, headerAHeight);
        this.matchLayoutHeight(headerB, headerAHeight);
    }

    private void matchLayoutHeight(TableRow tableRow, int height) {

        int tvChildLen = tableRow.getChildCount();
        TableRow.LayoutParams layoutParams;

        // A one-child row such as table A gets the height directly, less its vertical margins,
        // which are zero here.
        if (tableRow.getChildCount() == 1) {

            layoutParams = (TableRow.LayoutParams) tableRow.getChildAt(0).getLayoutParams();
            layoutParams.height = height - (layoutParams.bottomMargin + layoutParams.topMargin);

            return;
        }

        // With several children only the first child that is not the tallest is changed before
        // returning; in row B that still resizes every cell through the shared LayoutParams. With
        // heights 30 and 30, child 0 counts as tallest, so child 1 is set.
        for (int i = 0; i < tvChildLen; i++) {
            layoutParams = (TableRow.LayoutParams) tableRow.getChildAt(i).getLayoutParams();
            if (!this.isTheHeighestLayout(tableRow, i)) {
                layoutParams.height = height - (layoutParams.bottomMargin + layoutParams.topMargin);
                return;
            }
        }
    }

    /**
     * True only for the first child holding the greatest measured height; when every height is 0
     * no child qualifies.
     */
    private boolean isTheHeighestLayout(TableRow tableRow, int layoutPosition) {

        int size = tableRow.getChildCount();
        int heighestViewPosition = -1;
        int viewHeight = 0;

        for (int i = 0; i < size; i++) {
            final View view = tableRow.getChildAt(i);
            int height = this.viewHeight(view);
            if (viewHeight < height) {
                heighestViewPosition = i;
                viewHeight = height;
            }
        }

        return heighestViewPosition == layoutPosition;
    }

    /**
     * The tapped header's tag carries the HWResultId; the user id sent along is looked up from
     * that id, not taken from mSelectedUserId.
     */
    private final View.OnClickListener showTestResultHandler = new View.OnClickListener() {

        @Override
        public void onClick(View hwResultIdView) {

            if (hwResultIdView.getTag() == null)
                return;

            Intent intent = new Intent(context, Menu02HealthRecordsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("HWResultId", hwResultIdView.getTag().toString());
            bundle.putString("ResultType", "1");
            bundle.putString("ResultTitle", context.getString(R.string.menu_title_out_clinic_result));
            bundle.putInt("selectedUserId", dbManager.getUserIdFromHWResultId(hwResultIdView.getTag().toString()));
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    };

    /**
     * Mirrors the horizontal offset to its partner; View.scrollTo fires onScrollChanged only when
     * the offset changes, so the echo back stops after one round.
     */
    class MyHorizontalScrollView extends HorizontalScrollView {

        public MyHorizontalScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {

            // The cast needs the tag set by setScrollViewAndHorizontalScrollViewTag; any tag other
            // than B's is treated as D.
            if (((String) getTag()).equalsIgnoreCase("horizontal scroll view b")) {
                CustomTableLayout.this.horizontal_scroll_view_d.scrollTo(left, 0);
            } else {
                CustomTableLayout.this.horizontal_scroll_view_b.scrollTo(left, 0);
            }
        }
    }

    /**
     * Same mirroring on the vertical axis, between C and D.
     */
    class MyScrollView extends ScrollView {

        public MyScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {

            if (((String) getTag()).equalsIgnoreCase("scroll view c")) {
                CustomTableLayout.this.scrollViewD.scrollTo(0, top);
            } else {
                CustomTableLayout.this.scrollViewC.scrollTo(0, top);
            }
        }
    }

    /**
     * Get the height of the view.
     *
     * @return the view's measured height.
     */
    private int viewHeight(View view) {
        // UNSPECIFIED used as a whole measure spec means size 0 with no limit, so the result is
        // the height the view asks for, not its laid-out height.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }
}
