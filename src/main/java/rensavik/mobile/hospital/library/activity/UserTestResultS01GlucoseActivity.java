/*
 * Lets the user record seven glucose readings and a memo for one day at a time and stores them
 * through DBCommonManager under the day's database-formatted date; a period history is shown in
 * two tabbed fragments. A single selected day, mSelectedDate, drives the screen:
 * setSelectedDateGlucoseData loads that day's row into the fields and into the mGlucoseData
 * snapshot, and compareGlucoseValue sets mIsDataChanged and enables the save button once a field
 * differs from that snapshot. Previous-day, next-day and calendar navigation each offer to save
 * pending edits first, then move the date, reload the fields and disable saving. Saving, changing
 * the period or importing Bluetooth readings rebuilds the history pager through setHistoryData.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.GlucoseRecord;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomViewPager;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.control.BluetoothGlucoseDataAdapter;
import rensavik.mobile.hospital.library.control.BluetoothGlucoseDataDialog;
import rensavik.mobile.hospital.library.control.CustomEditText;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.S01GlucoseData;

/**
 * onCreate wires the views and listeners and builds the pager, and onResume fills the fields for
 * the selected day while no edits are pending. The static instance field is the context that the
 * dialogs, toasts, pickers and menus in this class are built with.
 */
public class UserTestResultS01GlucoseActivity extends AppCompatActivity {
    /**
     * Number of pager pages. getItem builds pages only for positions 0 and 1, and tabTitles holds
     * two captions, so raising this value without extending both would produce null fragments or
     * an out-of-range title lookup.
     */
    private final int TAB_COUNT = 2;
    /**
     * Supplies the graph page and the table page of the history pager. setHistoryData discards the
     * current instance and builds a new one, so fresh fragments are created whenever the period or
     * the stored data changes.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final int tabCount;
        /**
         * Built from string resources when the adapter is constructed, so an instance can only be
         * made once the activity has its resources, as it does in onCreate and setHistoryData.
         * Index 0 holds the graph caption and index 1 the table caption, matching the positions in
         * getItem.
         */
        private final String[] tabTitles = new String[]{getString(R.string.caption_test_result_history_graph), getString(R.string.caption_test_result_history_table)};
        TabPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            tabCount = count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Both pages are the same fragment class, and the "tabPosition" argument (0 or 1) is
            // the only thing that tells the two instances apart. Any other position returns null,
            // which getCount keeps out of reach.
            switch (position) {
                case 0:
                    UserTestResultS01GlucoseFragment firstFragment = new UserTestResultS01GlucoseFragment();

                    Bundle bundle = new Bundle(1);
                    bundle.putInt("tabPosition", position);   // 전달할 값

                    firstFragment.setArguments(bundle);

                    return firstFragment;
                case 1:
                    UserTestResultS01GlucoseFragment secondFragment = new UserTestResultS01GlucoseFragment();

                    Bundle bundle1 = new Bundle(1);
                    bundle1.putInt("tabPosition", position);   // 전달할 값

                    secondFragment.setArguments(bundle1);

                    return secondFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
    /**
     * Inflated layout root. The menu button and selectCloseButton open the side menu through it,
     * and selectSideMenuButton passes it to jobManager.
     */
    private FlyOutContainer root;
    /**
     * Holds the most recently created instance. It is used as the context for dialogs and toasts,
     * and it is cleared when this activity is destroyed.
     */
    public static UserTestResultS01GlucoseActivity mS01GlucoseActivity;
    /**
     * Shared helper that applies the app font and fills the side menu and header. Almost every
     * layout built here, including each dialog, is passed through its SetFont before being shown.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Next-day arrow. Its drawable and rotation are switched by the date-step and picker methods,
     * depending on whether the selected day is today.
     */
    private ImageView m_ivGlucoseNextDate;
    /**
     * Main date label. It shows the today caption for the current day and otherwise the date
     * rendered with dateFormatSelected.
     */
    private TextView m_tvGlucoseDate;
    private TextView m_tvGlucoseDayOfWeek;
    /**
     * The period labels are parsed back by character position when their pickers open, so they
     * must keep year, month and day at fixed offsets.
     */
    private TextView m_tvGlucoseDateStart;
    private TextView m_tvGlucoseDateEnd;

    // 혈당 input
    private CustomEditText m_edBeforeBreakfast;
    private CustomEditText m_edAfterBreakfast;
    private CustomEditText m_edBeforeLunch;
    private CustomEditText m_edAfterLunch;
    private CustomEditText m_edBeforeDinner;
    private CustomEditText m_edAfterDinner;
    private CustomEditText m_edBeforeSleep;
    private CustomEditText m_edMemo;
    /**
     * Clear buttons, one for each reading field. A field's watcher shows its button only while the
     * field contains text.
     */
    private ImageButton m_ibBeforeBreakfast;
    private ImageButton m_ibAfterBreakfast;
    private ImageButton m_ibBeforeLunch;
    private ImageButton m_ibAfterLunch;
    private ImageButton m_ibBeforeDinner;
    private ImageButton m_ibAfterDinner;
    private ImageButton m_ibBeforeSleep;
    /**
     * Turns turquoise and becomes enabled on the first detected edit. It is greyed and disabled
     * again after a save or a change of day.
     */
    private Button m_btnDataSave;

    /**
     * Scratch calendar reused for every day change. Each use first loads mSelectedDate, or sets
     * year, month and day, before adding days, so values left from an earlier call do not affect
     * the result.
     */
    private final Calendar mSelectedCalendar = Calendar.getInstance();
    /**
     * The day whose readings the fields show and to which saves are written. It starts as the
     * current moment, and every database lookup uses its text formatted by dateFormatDB.
     */
    private Date mSelectedDate = new Date();
    /**
     * True once the user has stepped back from today. setPreviousDateGlucoseData sets it on the
     * first step back, and the next-day and picker paths clear it when they land on today.
     */
    private boolean mIsNextButtonState = false;
    /**
     * mDateFormat is a String.format pattern that takes year, month, day and weekday text for the
     * period labels. mDateFormatDB is the SimpleDateFormat pattern for database keys.
     */
    private String mDateFormat, mDateFormatDB;
    /**
     * dateFormatDB stays null until setSelectedDateGlucoseData first runs. onResume runs it on the
     * first resume, because no edits can be pending yet, and every save and lookup handler depends
     * on it.
     */
    private DateFormat dateFormatSelected, dateFormatSelectedDayOfWeek, dateFormatDB;
    /**
     * Shared by the three date pickers, their listeners and the period-label click handlers, each
     * of which overwrites them, so a picker opens at whatever values were stored last. mMonth is
     * one-based while Calendar and DatePicker months are zero-based, hence the +1 and -1 at every
     * hand-off.
     */
    private int mYear, mMonth, mDay;

    // picker 로 계측일 선택
    private boolean mIsDataChanged = false;
    /**
     * Snapshot of the current moment, taken when the next-day button or the selected-date picker
     * fires. The dialog callbacks read it later to decide whether the new day is today.
     */
    private Date date;

    // 기기 연동
    private BluetoothGlucoseDataDialog mBluetoothGlucoseDataDialog;

    /**
     * Swiping is turned off in onCreate, so pages change only through tab selection.
     */
    private CustomViewPager m_viewPagerGlucose;
    private TabLayout m_tabLayoutGlucose;
    /**
     * Both listeners are kept in fields so that setHistoryData can remove these exact instances
     * before adding new ones, which leaves one of each attached after every rebuild.
     */
    private TabLayout.TabLayoutOnPageChangeListener mTabLayoutOnPageChangeListener;
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener;

    /**
     * Moves to a day chosen in the calendar. DatePicker months are zero-based: picking the third
     * month gives month 2, which is stored as mMonth 3 and turned back into 2 for Calendar.set.
     * With unsaved edits a confirmation dialog comes first. Either answer then moves the date, but
     * only "yes" writes the fields to the old mSelectedDate before it is replaced.
     */
    private final DatePickerDialog.OnDateSetListener selectedDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            date = new Date();
            mYear = year;
            mMonth = month + 1;
            mDay = dayOfMonth;

            //    지금까지 입력한 데이터가 있으면 저장 포크업 출력
            if (mIsDataChanged) {
                final Dialog dialog = new Dialog(mS01GlucoseActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                // Touches outside the dialog do not close it, so a tap outside cannot skip the
                // save-or-discard choice.
                dialog.setCanceledOnTouchOutside(false);

                final ViewGroup layoutRoot = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(layoutRoot);

                // 메시지
                TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
                // The message names the day that is still selected, formatted with dateFormatDB,
                // because its edits are the ones that would be saved.
                tvMessage.setText(String.format(getString(R.string.dialog_glucose_information_modify), dateFormatDB.format(mSelectedDate)));

                // '예' 버튼
                Button btnOK = dialog.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(view1 -> {

                    //    선택된 날짜의 데이터를 찾아서 업데이트
                    final Cursor cursorGlucoseDB = dbCommonManager.getUserTestResultS01(dateFormatDB.format(mSelectedDate));
                    cursorGlucoseDB.moveToFirst();

                    if (cursorGlucoseDB.getCount() > 0) {
                        dbCommonManager.updateUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                    }
                    else {
                        dbCommonManager.insertUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                    }

                    if (!cursorGlucoseDB.isClosed()) {
                        cursorGlucoseDB.close();
                    }

                    // The toast reports the old day, because mSelectedDate has not moved yet at
                    // this point.
                    Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_glucose_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();

                    // mSelectedDate moves to the picked day only after the write, so the saved
                    // values land on the day they were entered for.
                    mSelectedCalendar.set(mYear, mMonth - 1, mDay);
                    mSelectedDate = mSelectedCalendar.getTime();

                    // Passes the now snapshot so that the labels and the arrow can treat the
                    // picked day as either today or a past day.
                    setSelectedDatePickerGlucoseData(date);

                    dialog.dismiss();
                });

                // '아니요' 버튼
                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(view2 -> {
                    // Discards the edits. The date moves, and the reload inside
                    // setSelectedDatePickerGlucoseData overwrites the fields from the database.
                    mSelectedCalendar.set(mYear, mMonth - 1, mDay);
                    mSelectedDate = mSelectedCalendar.getTime();

                    setSelectedDatePickerGlucoseData(date);
                    dialog.dismiss();
                });

                dialog.show();
            }
            else {
                // No pending edits, so the date moves at once.
                mSelectedCalendar.set(mYear, mMonth - 1, mDay);
                mSelectedDate = mSelectedCalendar.getTime();

                setSelectedDatePickerGlucoseData(date);
            }
        }
    };

    // 기간 선택
    private final DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            mYear = year;
            mMonth = month + 1;
            mDay = dayOfMonth;

            // Writes the period start label with mDateFormat. The year must stay at characters
            // 0-3, the month at 5-6 and the day at 8-9, because the start and end click handlers
            // read the label back by those positions.
            String strDate = String.format(mDateFormat, mYear, mMonth, mDay, DataUtil.GetDayOfWeek(mYear, mMonth, mDay));
            m_tvGlucoseDateStart.setText(strDate);

            // Rebuilds the history pager after the label has changed.
            setHistoryData();
        }
    };

    /**
     * Counterpart of the start listener for the period end label. The end picker's bounds, from
     * the start date up to now, are set where the picker is opened.
     */
    private final DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            mYear = year;
            mMonth = month + 1;
            mDay = dayOfMonth;

            String strDate = String.format(mDateFormat, mYear, mMonth, mDay, DataUtil.GetDayOfWeek(mYear, mMonth, mDay));
            m_tvGlucoseDateEnd.setText(strDate);

            setHistoryData();
        }
    };

    /**
     * When the field reports a back press, its text is compared with the loaded value before focus
     * is cleared, so an edit is noticed even when the keyboard is dismissed with back instead of
     * Done. Each of the seven reading fields and the memo has a listener like this, using its own
     * mGlucoseData getter.
     */
    private final CustomEditText.OnBackPressListener onBackPressBeforeBreakfastListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), mGlucoseData.getBeforeBreakfast());
            m_edBeforeBreakfast.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressAfterBreakfastListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(), mGlucoseData.getAfterBreakfast());
            m_edAfterBreakfast.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressBeforeLunchListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), mGlucoseData.getBeforeLunch());
            m_edBeforeLunch.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressAfterLunchListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edAfterLunch.getText()).toString(), mGlucoseData.getAfterLunch());
            m_edAfterLunch.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressBeforeDinnerListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeDinner.getText()).toString(), mGlucoseData.getBeforeDinner());
            m_edBeforeDinner.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressAfterDinnerListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edAfterDinner.getText()).toString(), mGlucoseData.getAfterDinner());
            m_edAfterDinner.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressBeforeSleepListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), mGlucoseData.getBeforeSleep());
            m_edBeforeSleep.clearFocus();
        }
    };

    private final CustomEditText.OnBackPressListener onBackPressMemoListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPress() {
            // The memo is compared in the same way as the readings, so a changed note alone
            // enables saving.
            compareGlucoseValue(Objects.requireNonNull(m_edMemo.getText()).toString(), mGlucoseData.getMemo());
            m_edMemo.clearFocus();
        }
    };

    // 데이터 저장
    private DBManager dbManager;
    /**
     * Opened with the application context when the activity object is constructed, so it exists
     * before onCreate, which reads the active hospital database name from it to open dbManager.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * The selected day's values as last loaded, either the stored row or a new record's defaults.
     * compareGlucoseValue measures edits against it; it is replaced on every reload and is null
     * until the first load.
     */
    private S01GlucoseData mGlucoseData;
    /**
     * Application object cast to its own class. onResume and onPause report to it.
     */
    private ApplicationContextProvider globalApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dbManager works on the hospital-specific database whose name the common database
        // supplies, and it feeds the side menu, header and user-information helpers.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) this.getApplication();

        // Assigned before anything below uses it as a context.
        mS01GlucoseActivity = this;
        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_user_test_result_glucose, null);
        this.setContentView(root);

        final ViewGroup layoutRoot = findViewById(R.id.activity_user_test_result_glucose);
        // Applies the app font to the whole inflated layout.
        jobManager.SetFont(layoutRoot);

        m_tabLayoutGlucose = findViewById(R.id.layout_tab_glucose_history);
        m_viewPagerGlucose = findViewById(R.id.viewpager_glucose_history);
        // Tabs are the only way to change pages.
        m_viewPagerGlucose.setSwipePagingEnabled(false);

        // 혈당
        m_edBeforeBreakfast = findViewById(R.id.ed_glucose_before_breakfast);
        m_edAfterBreakfast = findViewById(R.id.ed_glucose_after_breakfast);
        m_edBeforeLunch = findViewById(R.id.ed_glucose_before_lunch);
        m_edAfterLunch = findViewById(R.id.ed_glucose_after_lunch);
        m_edBeforeDinner = findViewById(R.id.ed_glucose_before_dinner);
        m_edAfterDinner = findViewById(R.id.ed_glucose_after_dinner);
        m_edBeforeSleep = findViewById(R.id.ed_glucose_before_sleep);
        m_edMemo = findViewById(R.id.ed_memo);

        m_ibBeforeBreakfast = findViewById(R.id.ib_glucose_before_breakfast);
        m_ibAfterBreakfast = findViewById(R.id.ib_glucose_after_breakfast);
        m_ibBeforeLunch = findViewById(R.id.ib_glucose_before_lunch);
        m_ibAfterLunch = findViewById(R.id.ib_glucose_after_lunch);
        m_ibBeforeDinner = findViewById(R.id.ib_glucose_before_dinner);
        m_ibAfterDinner = findViewById(R.id.ib_glucose_after_dinner);
        m_ibBeforeSleep = findViewById(R.id.ib_glucose_before_sleep);
        m_btnDataSave = findViewById(R.id.btn_glucose_date_save);

        // Stays disabled until compareGlucoseValue detects a difference.
        m_btnDataSave.setEnabled(false);    // 비 활성화

        m_edBeforeBreakfast.setOnBackPressListener(onBackPressBeforeBreakfastListener);
        m_edAfterBreakfast.setOnBackPressListener(onBackPressAfterBreakfastListener);
        m_edBeforeLunch.setOnBackPressListener(onBackPressBeforeLunchListener);
        m_edAfterLunch.setOnBackPressListener(onBackPressAfterLunchListener);
        m_edBeforeDinner.setOnBackPressListener(onBackPressBeforeDinnerListener);
        m_edAfterDinner.setOnBackPressListener(onBackPressAfterDinnerListener);
        m_edBeforeSleep.setOnBackPressListener(onBackPressBeforeSleepListener);
        m_edMemo.setOnBackPressListener(onBackPressMemoListener);

        // Builds the date formats, labels and navigation handlers. The fields are not filled here
        // but in onResume, through setSelectedDateGlucoseData.
        setGlucoseDates();
        setGlucoseDataTableEvents();

        // 상단 메뉴 버튼 이벤트
        RelativeLayout layoutBtnBack = this.findViewById(R.id.layout_btn_back);
        // Unsaved edits are dropped here without a prompt.
        layoutBtnBack.setOnClickListener(view -> backButtonProcess());

        RelativeLayout layoutBtnSideMenu = this.findViewById(R.id.layout_btn_menu);
        layoutBtnSideMenu.setOnClickListener(view -> {
            // The keyboard is closed first so that it does not stay up over the side menu as it
            // opens.
            hideKeyboard();
            root.ShowSiteMenu();
        });

        RelativeLayout layoutBtnSettings = this.findViewById(R.id.layout_btn_settings);
        layoutBtnSettings.setOnClickListener(view -> {
            final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mS01GlucoseActivity, R.style.PopupMenu);
            // The popup uses a themed context wrapper so that the PopupMenu style applies to it.
            final PopupMenu popup = new PopupMenu(contextThemeWrapper, view, Gravity.CENTER_VERTICAL);
            getMenuInflater().inflate(R.menu.user_test_result_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                Intent intent = null;

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    // 기기 연동(블루투스 검색)
                    if (itemId == R.id.menu_connect_device) {
                        // Requests the location permission and the Bluetooth scan, advertise and
                        // connect permissions through PermissionRequest. When the call returns a
                        // nonzero value the device list opens at once; otherwise it is opened only
                        // from onRequestPermissionsResult for the same request code. The deny
                        // callback shows the permission toast.
                        if (new PermissionRequest.Builder(mS01GlucoseActivity)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(
                                        String.format(getString(R.string.dialog_permission_message),
                                                getString(R.string.permission_bluetooth_device_connect_message),
                                                getString(R.string.permission_bluetooth_device_connect_title)))
                                .create()
                                .requestPermission(
                                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT}, Constants.DIALOG_PERMISSION_REQUEST_LOCATION,
                                        denyActivity -> Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_bluetooth_device_connect_title)), Toast.LENGTH_SHORT).show()) != 0) {
                            intent = new Intent(mS01GlucoseActivity, UserTestResultS01BluetoothListActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        }
                    }
                    // 알림 설정
                    else if (itemId == R.id.menu_alarm) {
                        // The alarm settings screen needs no permission check.
                        intent = new Intent(mS01GlucoseActivity, UserTestResultS01AlarmActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    // Returns false for both items, so the click is not reported as consumed.
                    return false;
                }
            });

            //폰트
            final Menu menu = popup.getMenu();
            // Applies the app font to each item of the popup menu before it is shown.
            for (int i= 0; i< menu.size(); i++){
                final MenuItem index = menu.getItem(i);
                jobManager.SetFont(index);
            }

            popup.show();
        });

        // 저장
        m_btnDataSave.setOnClickListener(view -> {
            // Does nothing unless an edit was detected. Otherwise the current texts of all eight
            // fields are written under mSelectedDate's key: the row is updated when one exists and
            // inserted otherwise.
            if (mIsDataChanged) {
                final Cursor cursorGlucoseDB = dbCommonManager.getUserTestResultS01(dateFormatDB.format(mSelectedDate));
                cursorGlucoseDB.moveToFirst();

                if (cursorGlucoseDB.getCount() > 0) {
                    dbCommonManager.updateUserTestResultS01(
                            dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                            Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                            Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString()
                    );
                }
                else {
                    dbCommonManager.insertUserTestResultS01(
                            dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                            Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                            Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString()
                    );
                }

                // The cursor is closed only after the write, since it was needed just for the row
                // count.
                if (!cursorGlucoseDB.isClosed()) {
                    cursorGlucoseDB.close();
                }

                // Clearing the flag and then reloading makes the saved values the new baseline in
                // mGlucoseData, so the next change is measured against them.
                mIsDataChanged = false;
                setSelectedDateGlucoseData(mSelectedDate);

                Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_glucose_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();

                // Greyed and disabled until the next detected change.
                m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS01GlucoseActivity, R.color.gray_main_bg));
                m_btnDataSave.setEnabled(false);

                // Rebuilds the history pages so that they reflect the saved values.
                setHistoryData();
            }
        });

        // First adapter. setHistoryData later replaces it with identical ones to force the pages
        // to rebuild.
        TabPagerAdapter adapterViewPager = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
        m_viewPagerGlucose.setAdapter(adapterViewPager);

        m_tabLayoutGlucose.setupWithViewPager(m_viewPagerGlucose);
        // Tab views are recreated by setupWithViewPager, so the font is applied after it runs.
        jobManager.SetFont(m_tabLayoutGlucose);

        // The page-change listener keeps the tab strip in step with the pager, and the tab
        // listener moves the pager when a tab is tapped.
        m_viewPagerGlucose.addOnPageChangeListener(mTabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutGlucose));

        m_tabLayoutGlucose.addOnTabSelectedListener(mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                m_viewPagerGlucose.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // 왼쪽 레이아웃 설정
        jobManager.setAppClassificationLayout(mS01GlucoseActivity, dbManager);

        // 블루투스 수신 데이터가 있으면 보여주기
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("isS01DataReceived", false))) {
            // A single record handed in through the intent is wrapped in a SparseArray keyed by
            // its sequence number, so it goes through the same dialog as records passed to
            // RefreshReceivedData.
            GlucoseRecord glucoseRecord = (GlucoseRecord) getIntent().getExtras().getSerializable("S01Record");
            SparseArray<GlucoseRecord> mGlucoseRecords = new SparseArray<>();
            mGlucoseRecords.put(Objects.requireNonNull(glucoseRecord).sequenceNumber, glucoseRecord);

            showGlucoseDataDialog(mGlucoseRecords);
        }
    }

    /**
     * Shows received records in the Bluetooth data dialog. The new thread only posts the work back
     * through runOnUiThread, so the dialog is created on the UI thread whichever thread calls this
     * method.
     */
    public void RefreshReceivedData(SparseArray<GlucoseRecord> mGlucoseRecords) {
        final Thread threadS01 = new Thread(() -> runOnUiThread(() -> showGlucoseDataDialog(mGlucoseRecords)));
        threadS01.start();
    }

    /**
     * Handles the answer to the Bluetooth permission request. The device list opens only when at
     * least one result exists and none is PERMISSION_DENIED; for results 0, 0, -1, 0 the -1 leads
     * to the toast instead. The check uses streams, so it runs only on API level N and above, and
     * below that nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // switch 문으로 requestCode 를 구분
        switch (requestCode) {
            case Constants.DIALOG_PERMISSION_REQUEST_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if ((grantResults.length > 0) && (!Arrays.stream(grantResults).boxed().collect(Collectors.toList()).contains(PackageManager.PERMISSION_DENIED))) {
                        Intent intent = new Intent(mS01GlucoseActivity, UserTestResultS01BluetoothListActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    }
                    else {
                        Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_bluetooth_device_connect_title)), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static reference is reassigned here because another instance may have set it after
        // this one was created.
        mS01GlucoseActivity = this;
        globalApplication.onActivityResumed();

        jobManager.setSideMenuVersion(mS01GlucoseActivity);
        jobManager.setUserInformation(mS01GlucoseActivity, dbManager);
        jobManager.setHospitalTelNumber(mS01GlucoseActivity, dbManager);
        jobManager.setMessengerIconState(mS01GlucoseActivity, dbManager);
        jobManager.setHospitalBranchName(mS01GlucoseActivity, dbCommonManager);
        // Refreshes the side menu and header from both databases each time the screen becomes
        // visible.
        jobManager.setSideMenuRemoteConfig(mS01GlucoseActivity);

        // Reloads the fields from the database while there are no unsaved edits.
        if (!mIsDataChanged) {
            setSelectedDateGlucoseData(mSelectedDate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports to the application object, paired with onActivityResumed in onResume.
        globalApplication.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only when it still points to this instance, so a newer
        // instance keeps its own reference.
        super.onDestroy();
        if (mS01GlucoseActivity == this) {
            mS01GlucoseActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * When this activity is the only one in its task, MainActivity is started with NEW_TASK and
     * CLEAR_TOP before finishing, so the app stays open on the main screen instead of closing;
     * otherwise finishing returns to the previous screen. Both paths use the same slide animation.
     */
    private void backButtonProcess() {
        if (this.isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            finish();
        }
        else {
            finish();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Sets up the date header and the period row: builds the display formats, shows today with a
     * period ending on it, and installs the handlers for the previous and next buttons and the
     * three calendar pickers. dateFormatPeriod is local and used only for the first period labels;
     * later labels come from mDateFormat in the picker listeners.
     */
    private void setGlucoseDates() {
        String dateFormat = getString(R.string.format_date_year_month_day_for_picker_test_result_period);
        mDateFormat = getString(R.string.format_date_year_month_day_test_result_period);
        String dateFormatSelectedPattern = getString(R.string.format_date_year_month_day_test_result_selected);
        mDateFormatDB = getString(R.string.format_db_date);
        String dateFormatSelectedDayOfWeekPattern = getString(R.string.format_date_day_of_week_test_result_selected);

        // 당일 날짜
        final Calendar calendar = Calendar.getInstance();
        // Starting values for the pickers, with the month converted to one-based.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        final RelativeLayout layoutBtnGlucoseDatePrevious = this.findViewById(R.id.layout_glucose_date_previous);
        final RelativeLayout layoutBtnGlucoseDateNext = this.findViewById(R.id.layout_glucose_date_next);
        final RelativeLayout layoutGlucoseStartDate = this.findViewById(R.id.layout_glucose_selected_date_start);
        final RelativeLayout layoutGlucoseEndDate = this.findViewById(R.id.layout_glucose_selected_date_end);
        final LinearLayout layoutGlucoseSelectedDate = this.findViewById(R.id.layout_glucose_selected_date);

        // The arrow image is stored in a field because the date-step methods change its drawable
        // and rotation.
        m_ivGlucoseNextDate = this.findViewById(R.id.iv_btn_glucose_date_next);

        m_tvGlucoseDate = this.findViewById(R.id.tv_glucose_selected_date);                         // 계측일
        m_tvGlucoseDayOfWeek = this.findViewById(R.id.tv_glucose_selected_date_day_of_week);        // 계측일의 요일
        m_tvGlucoseDateStart = this.findViewById(R.id.tv_glucose_selected_date_start);              // 기간 시작일
        m_tvGlucoseDateEnd = this.findViewById(R.id.tv_glucose_selected_date_end);                  // 기간 만료일

        // 선택된 날짜 설정
        DateFormat dateFormatPeriod = new SimpleDateFormat(dateFormat, Locale.getDefault());
        // dateFormatSelected renders the main date label and is also used to compare days.
        // dateFormatSelectedDayOfWeek renders the weekday label.
        dateFormatSelected = new SimpleDateFormat(dateFormatSelectedPattern, Locale.getDefault());
        dateFormatSelectedDayOfWeek = new SimpleDateFormat(dateFormatSelectedDayOfWeekPattern, Locale.getDefault());

        // 오늘 날짜
        this.m_tvGlucoseDate.setText(getString(R.string.caption_test_result_history_date_today));

        // 요일
        this.m_tvGlucoseDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));

        // 기간 설정
        // 기본 7일
        // 과거 7일
        final Calendar startCalendar = Calendar.getInstance();
        // The period starts at mSelectedDate minus seven days and ends at mSelectedDate, so it
        // covers eight calendar days counting both ends: from day N it runs from day N-7 to day N.
        startCalendar.setTime(mSelectedDate);
        startCalendar.add(Calendar.DATE, -7);

        m_tvGlucoseDateStart.setText(dateFormatPeriod.format(startCalendar.getTime()));
        m_tvGlucoseDateEnd.setText(dateFormatPeriod.format(mSelectedDate));

        // 이전날 보기
        layoutBtnGlucoseDatePrevious.setOnClickListener(view -> {
            // Same save-or-discard prompt as the calendar path. "Yes" writes the fields under the
            // current day before setPreviousDateGlucoseData moves back one day, and "no" only
            // moves.
            if (mIsDataChanged) {
                final Dialog dialog = new Dialog(mS01GlucoseActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                final ViewGroup layoutRoot = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(layoutRoot);

                // 메시지
                TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
                tvMessage.setText(String.format(getString(R.string.dialog_glucose_information_modify), dateFormatDB.format(mSelectedDate)));

                // '예' 버튼
                Button btnOK = dialog.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(view1 -> {

                    //    선택된 날짜의 데이터를 찾아서 업데이트
                    final Cursor cursorGlucoseDB = dbCommonManager.getUserTestResultS01(dateFormatDB.format(mSelectedDate));
                    cursorGlucoseDB.moveToFirst();

                    if (cursorGlucoseDB.getCount() > 0) {
                        dbCommonManager.updateUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                    }
                    else {
                        dbCommonManager.insertUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                    }

                    if (!cursorGlucoseDB.isClosed()) {
                        cursorGlucoseDB.close();
                    }

                    Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_glucose_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();

                    // Moves back only after the toast, which still names the day that was saved.
                    setPreviousDateGlucoseData();

                    dialog.dismiss();
                });

                // '아니요' 버튼
                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(view2 -> {
                    setPreviousDateGlucoseData();
                    dialog.dismiss();
                });

                dialog.show();
            }
            else {
                setPreviousDateGlucoseData();
            }
        });

        // 다음날 보기
        layoutBtnGlucoseDateNext.setOnClickListener(view -> {
            // The current moment is captured once per click and shared by both dialog buttons. A
            // step forward is taken only when the selected day, rendered with the selected-date
            // pattern, differs from today rendered the same way; on today the click does nothing,
            // so the selected day cannot move past today.
            date = new Date();

            if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(date)) != 0) {

                if (mIsDataChanged) {
                    final Dialog dialog = new Dialog(mS01GlucoseActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                    dialog.setCanceledOnTouchOutside(false);

                    final ViewGroup layoutRoot = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                    jobManager.SetFont(layoutRoot);

                    // 메시지
                    TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
                    tvMessage.setText(String.format(getString(R.string.dialog_glucose_information_modify), dateFormatDB.format(mSelectedDate)));

                    // '예' 버튼
                    Button btnOK = dialog.findViewById(R.id.btn_ok);
                    btnOK.setOnClickListener(view1 -> {

                        //    선택된 날짜의 데이터를 찾아서 업데이트
                        final Cursor cursorGlucoseDB = dbCommonManager.getUserTestResultS01(dateFormatDB.format(mSelectedDate));
                        cursorGlucoseDB.moveToFirst();

                        if (cursorGlucoseDB.getCount() > 0) {
                            dbCommonManager.updateUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                    Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                    Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                        }
                        else {
                            dbCommonManager.insertUserTestResultS01(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(),
                                    Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), Objects.requireNonNull(m_edAfterLunch.getText()).toString(), Objects.requireNonNull(m_edBeforeDinner.getText()).toString(),
                                    Objects.requireNonNull(m_edAfterDinner.getText()).toString(), Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
                        }

                        if (!cursorGlucoseDB.isClosed()) {
                            cursorGlucoseDB.close();
                        }

                        Toast.makeText(mS01GlucoseActivity, String.format(getString(R.string.toast_glucose_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();

                        // Passes the click-time snapshot so that reaching today is recognised.
                        setNextDateGlucoseData(date);

                        dialog.dismiss();
                    });

                    // '아니요' 버튼
                    Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                    btnCancel.setOnClickListener(view2 -> {
                        setNextDateGlucoseData(date);
                        dialog.dismiss();
                    });

                    dialog.show();

                }
                else {
                    setNextDateGlucoseData(date);
                }
            }
        });

        // 선택 날짜 달력에서 보기
        layoutGlucoseSelectedDate.setOnClickListener(view -> {
            // Opens at mYear, mMonth and mDay with the month converted back to zero-based.
            final DatePickerDialog dialog = new DatePickerDialog(mS01GlucoseActivity, selectedDateSetListener, mYear, mMonth - 1, mDay);

            // set Maximum date to start calender with.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.show();
        });

        // 시작 날짜 달력에서 보기
        layoutGlucoseStartDate.setOnClickListener(view -> {
            final Calendar startCalendar1 = Calendar.getInstance();
            // Reads the start label back by position: characters 0-3 become the year, 5-6 the
            // month and 8-9 the day, and the month is lowered by one for Calendar and DatePicker.
            mYear = Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(0, 4));
            mMonth = Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(5, 7));
            mDay = Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(8, 10));

            startCalendar1.set(mYear, mMonth - 1, mDay);

            final Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(0, 4)), Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(5, 7)) - 1
                    , Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(8, 10)));

            final DatePickerDialog dialog = new DatePickerDialog(mS01GlucoseActivity, startDateSetListener, mYear, mMonth - 1, mDay);
            // The start cannot be chosen later than the current end date.
            dialog.getDatePicker().setMaxDate(endCalendar.getTime().getTime());
            dialog.show();
        });

        // 끝나는 날짜 달력에서 보기
        layoutGlucoseEndDate.setOnClickListener(view -> {
            final Calendar startCalendar1 = Calendar.getInstance();
            // The start label is parsed only to give the end picker its lower bound; the shared
            // year, month and day fields take the end label's values below.
            startCalendar1.set(Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(0, 4)), Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(5, 7)) - 1
                    , Integer.valueOf(m_tvGlucoseDateStart.getText().toString().substring(8, 10)));

            final Calendar endCalendar = Calendar.getInstance();
            mYear = Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(0, 4));
            mMonth = Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(5, 7));
            mDay = Integer.valueOf(m_tvGlucoseDateEnd.getText().toString().substring(8, 10));

            endCalendar.set(mYear, mMonth - 1, mDay);

            final DatePickerDialog dialog = new DatePickerDialog(mS01GlucoseActivity, endDateSetListener, mYear, mMonth - 1, mDay);
            // The end date is bounded below by the period start and above by the current moment.
            dialog.getDatePicker().setMinDate(startCalendar1.getTime().getTime());
            dialog.getDatePicker().setMaxDate(new Date().getTime());   // set Maximum date to start calender with.
            dialog.show();
        });
    }

    /**
     * For each of the seven reading fields, installs a watcher that shows the clear button only
     * while the field has text, a Done-key handler and a focus handler that both call
     * compareGlucoseValue, and a clear-button handler. The memo gets only a focus handler. Edits
     * are therefore detected when editing ends, not on each keystroke.
     */
    private void setGlucoseDataTableEvents() {
        // [ EditText Start ]
        // 아침 식전
        m_edBeforeBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides its clear button, and any text, even a single space, shows
                // it.
                if (!s.toString().equals("")) {
                    m_ibBeforeBreakfast.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibBeforeBreakfast.setVisibility(View.GONE);
                }
            }
        });

        // Done compares the value, drops focus and hides the keyboard. Returning false leaves the
        // action to the default handling as well.
        m_edBeforeBreakfast.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), mGlucoseData.getBeforeBreakfast());
                m_edBeforeBreakfast.clearFocus();
                hideKeyboard(m_edBeforeBreakfast);
            }
            return false;
        });

        // For the two breakfast fields only loss of focus triggers the comparison.
        m_edBeforeBreakfast.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                compareGlucoseValue(Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), mGlucoseData.getBeforeBreakfast());
            }
        });

        // 아침 식후
        m_edAfterBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibAfterBreakfast.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibAfterBreakfast.setVisibility(View.GONE);
                }
            }
        });

        m_edAfterBreakfast.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(), mGlucoseData.getAfterBreakfast());
                m_edAfterBreakfast.clearFocus();
                hideKeyboard(m_edAfterBreakfast);
            }
            return false;
        });

        m_edAfterBreakfast.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                compareGlucoseValue(Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(), mGlucoseData.getAfterBreakfast());
            }
        });

        // 점심 식전
        m_edBeforeLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibBeforeLunch.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibBeforeLunch.setVisibility(View.GONE);
                }
            }
        });

        m_edBeforeLunch.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), mGlucoseData.getBeforeLunch());
                m_edBeforeLunch.clearFocus();
                hideKeyboard(m_edBeforeLunch);
            }
            return false;
        });

        // This field and the later reading fields compare on every focus change, both when gaining
        // and when losing focus. An unchanged value leaves the flag as it is in either case.
        m_edBeforeLunch.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), mGlucoseData.getBeforeLunch()));

        // 점심 식후
        m_edAfterLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibAfterLunch.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibAfterLunch.setVisibility(View.GONE);
                }
            }
        });

        m_edAfterLunch.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edAfterLunch.getText()).toString(), mGlucoseData.getAfterLunch());
                m_edAfterLunch.clearFocus();
                hideKeyboard(m_edAfterLunch);
            }
            return false;
        });

        m_edAfterLunch.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edAfterLunch.getText()).toString(), mGlucoseData.getAfterLunch()));

        // 저녁 식전
        m_edBeforeDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibBeforeDinner.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibBeforeDinner.setVisibility(View.GONE);
                }
            }
        });

        m_edBeforeDinner.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edBeforeDinner.getText()).toString(), mGlucoseData.getBeforeDinner());
                m_edBeforeDinner.clearFocus();
                hideKeyboard(m_edBeforeDinner);
            }
            return false;
        });

        m_edBeforeDinner.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edBeforeDinner.getText()).toString(), mGlucoseData.getBeforeDinner()));

        // 저녁 식후
        m_edAfterDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibAfterDinner.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibAfterDinner.setVisibility(View.GONE);
                }
            }
        });

        m_edAfterDinner.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edAfterDinner.getText()).toString(), mGlucoseData.getAfterDinner());
                m_edAfterDinner.clearFocus();
                hideKeyboard(m_edAfterDinner);
            }
            return false;
        });

        m_edAfterDinner.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edAfterDinner.getText()).toString(), mGlucoseData.getAfterDinner()));

        // 수면 전
        m_edBeforeSleep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    m_ibBeforeSleep.setVisibility(View.VISIBLE);
                }
                else {
                    m_ibBeforeSleep.setVisibility(View.GONE);
                }
            }
        });

        m_edBeforeSleep.setOnEditorActionListener((v, actionId, event) -> {      // 엔터처리
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                compareGlucoseValue(Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), mGlucoseData.getBeforeSleep());
                m_edBeforeSleep.clearFocus();
                hideKeyboard(m_edBeforeSleep);
            }
            return false;
        });

        m_edBeforeSleep.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), mGlucoseData.getBeforeSleep()));

        // 메모
        m_edMemo.setOnFocusChangeListener((v, hasFocus) -> compareGlucoseValue(Objects.requireNonNull(m_edMemo.getText()).toString(), mGlucoseData.getMemo()));
        // [ EditText End ]

        // [ ImageButton Start ]
        m_ibBeforeBreakfast.setOnClickListener(view -> {
            // Clearing the text also runs the watcher, which already hides the button. The
            // explicit comparison then marks the day as changed when the loaded value was not
            // empty: for example, a loaded "95" cleared to "" enables saving.
            m_edBeforeBreakfast.setText("");
            m_ibBeforeBreakfast.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeBreakfast.getText()).toString(), mGlucoseData.getBeforeBreakfast());
        });

        m_ibAfterBreakfast.setOnClickListener(view -> {
            m_edAfterBreakfast.setText("");
            m_ibAfterBreakfast.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edAfterBreakfast.getText()).toString(), mGlucoseData.getAfterBreakfast());
        });

        m_ibBeforeLunch.setOnClickListener(view -> {
            m_edBeforeLunch.setText("");
            m_ibBeforeLunch.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeLunch.getText()).toString(), mGlucoseData.getBeforeLunch());
        });

        m_ibAfterLunch.setOnClickListener(view -> {
            m_edAfterLunch.setText("");
            m_ibAfterLunch.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edAfterLunch.getText()).toString(), mGlucoseData.getAfterLunch());
        });

        m_ibBeforeDinner.setOnClickListener(view -> {
            m_edBeforeDinner.setText("");
            m_ibBeforeDinner.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeDinner.getText()).toString(), mGlucoseData.getBeforeDinner());
        });

        m_ibAfterDinner.setOnClickListener(view -> {
            m_edAfterDinner.setText("");
            m_ibAfterDinner.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edAfterDinner.getText()).toString(), mGlucoseData.getAfterDinner());
        });

        m_ibBeforeSleep.setOnClickListener(view -> {
            m_edBeforeSleep.setText("");
            m_ibBeforeSleep.setVisibility(View.GONE);
            compareGlucoseValue(Objects.requireNonNull(m_edBeforeSleep.getText()).toString(), mGlucoseData.getBeforeSleep());
        });

        // [ ImageButton End ]
    }

    /**
     * Loads the stored row for the given day into mGlucoseData and the eight fields. It also
     * builds dateFormatDB, so it must have run before any save or date-step handler formats a key.
     * When no row exists, a new record for that key supplies the texts, and they become the
     * baseline for later comparisons. Setting the texts does not change mIsDataChanged, so callers
     * reset it themselves.
     */
    private void setSelectedDateGlucoseData(Date date) {
        dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());
        Cursor cursorGlucoseDB = dbCommonManager.getUserTestResultS01(dateFormatDB.format(date));
        cursorGlucoseDB.moveToFirst();

        // 혈당 데이터
        if (cursorGlucoseDB.getCount() > 0) {
            // Only the cursor's first row is read, and columns are looked up by name.
            mGlucoseData = new S01GlucoseData(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01Date")),
                    cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeBreakfast")), cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterBreakfast")),
                    cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeLunch")), cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterLunch")),
                    cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeDinner")), cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterDinner")),
                    cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeSleep")), cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01Memo")));

            m_edBeforeBreakfast.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeBreakfast")));
            m_edAfterBreakfast.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterBreakfast")));
            m_edBeforeLunch.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeLunch")));
            m_edAfterLunch.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterLunch")));
            m_edBeforeDinner.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeDinner")));
            m_edAfterDinner.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01AfterDinner")));
            m_edBeforeSleep.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01BeforeSleep")));
            m_edMemo.setText(cursorGlucoseDB.getString(cursorGlucoseDB.getColumnIndex("S01Memo")));
        }
        else {
            // A day with no stored row still gets a snapshot, so the comparisons always have
            // values to test against.
            mGlucoseData = new S01GlucoseData(dateFormatDB.format(date));

            m_edBeforeBreakfast.setText(mGlucoseData.getBeforeBreakfast());
            m_edAfterBreakfast.setText(mGlucoseData.getAfterBreakfast());
            m_edBeforeLunch.setText(mGlucoseData.getBeforeLunch());
            m_edAfterLunch.setText(mGlucoseData.getAfterLunch());
            m_edBeforeDinner.setText(mGlucoseData.getBeforeDinner());
            m_edAfterDinner.setText(mGlucoseData.getAfterDinner());
            m_edBeforeSleep.setText(mGlucoseData.getBeforeSleep());
            m_edMemo.setText(mGlucoseData.getMemo());
        }

        // Closed only after every column has been read.
        if (!cursorGlucoseDB.isClosed()) {
            cursorGlucoseDB.close();
        }
    }

    /**
     * Marks the day as edited when a field's text differs from its loaded value, for example
     * loaded "110" and typed "120"; the first difference turns the save button turquoise and
     * enables it. An equal value never clears the flag, so typing the original text back keeps
     * saving enabled, and only a save or a change of day resets it.
     */
    private void compareGlucoseValue(String editTextValue, String dbValue) {
        if (!editTextValue.equals(dbValue)) {
            if (!mIsDataChanged) {
                mIsDataChanged = true;
                m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS01GlucoseActivity, R.color.turquoise_main));
                m_btnDataSave.setEnabled(true);
            }
        }
    }

    /**
     * Steps the selected day back by one. From today, the main label switches from the today
     * caption to the formatted date and the second label to the weekday. The first step back swaps
     * the arrow's drawable and rotation, and mIsNextButtonState makes this happen only once. The
     * reload discards edits unless the caller saved them first.
     */
    private void setPreviousDateGlucoseData() {
        if (!mIsNextButtonState) {
            mIsNextButtonState = true;
            m_ivGlucoseNextDate.setBackgroundResource(R.drawable.btn_common_arrow_left);
            m_ivGlucoseNextDate.setRotation(180);
        }

        // Loading mSelectedDate first makes the step relative to the shown day and not to whatever
        // the shared calendar last held.
        mSelectedCalendar.setTime(mSelectedDate);
        mSelectedCalendar.add(Calendar.DATE, -1);
        mSelectedDate = mSelectedCalendar.getTime();
        m_tvGlucoseDate.setText(dateFormatSelected.format(mSelectedDate));
        m_tvGlucoseDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));

        // Data Table Refresh
        mIsDataChanged = false;
        setSelectedDateGlucoseData(mSelectedDate);

        m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS01GlucoseActivity, R.color.gray_main_bg));
        m_btnDataSave.setEnabled(false);
    }

    /**
     * Steps forward by one day and compares the result with date, the moment the click happened.
     * Landing on today restores the today caption and the unrotated arrow and clears
     * mIsNextButtonState; any other day shows the formatted date and its weekday.
     */
    private void setNextDateGlucoseData(final Date date) {
        mSelectedCalendar.setTime(mSelectedDate);
        mSelectedCalendar.add(Calendar.DATE, 1);
        mSelectedDate = mSelectedCalendar.getTime();
        if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(date)) == 0) {
            mIsNextButtonState = false;

            m_ivGlucoseNextDate.setBackgroundResource(R.drawable.btn_common_arrow_right);
            m_ivGlucoseNextDate.setRotation(0);
            m_tvGlucoseDate.setText(getString(R.string.caption_test_result_history_date_today));
            // On today the second label shows the date itself, rendered with the selected-date
            // pattern, under the today caption.
            m_tvGlucoseDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));
        }
        else {
            m_tvGlucoseDate.setText(dateFormatSelected.format(mSelectedDate));
            m_tvGlucoseDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));
        }

        // Data Table Refresh
        mIsDataChanged = false;
        setSelectedDateGlucoseData(mSelectedDate);

        m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS01GlucoseActivity, R.color.gray_main_bg));
        m_btnDataSave.setEnabled(false);
    }

    /**
     * Called after mSelectedDate has already been set to the picked day, with date1 as the now
     * snapshot. It sets the arrow in both branches because a pick can jump straight from a past
     * day to today or the other way, and then it reloads the fields with saving disabled.
     */
    private void setSelectedDatePickerGlucoseData(final Date date1) {
        if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(date1)) == 0) {
            mIsNextButtonState = false;
            m_ivGlucoseNextDate.setBackgroundResource(R.drawable.btn_common_arrow_right);
            m_ivGlucoseNextDate.setRotation(0);
            m_tvGlucoseDate.setText(getString(R.string.caption_test_result_history_date_today));
            m_tvGlucoseDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));
        }
        else {
            m_ivGlucoseNextDate.setBackgroundResource(R.drawable.btn_common_arrow_left);
            m_ivGlucoseNextDate.setRotation(180);
            m_tvGlucoseDate.setText(dateFormatSelected.format(mSelectedDate));
            m_tvGlucoseDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));
        }

        // Data Table Refresh
        mIsDataChanged = false;
        setSelectedDateGlucoseData(mSelectedDate);

        m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS01GlucoseActivity, R.color.gray_main_bg));
        m_btnDataSave.setEnabled(false);
    }

    /**
     * Toggles the soft keyboard only while the input method reports that it is accepting text;
     * without this check a toggle could open the keyboard instead of closing it.
     */
    private void hideKeyboard() {
        final InputMethodManager mgr = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        if (Objects.requireNonNull(mgr).isAcceptingText()) {

            // 키보드 닫기
            mgr.toggleSoftInput(0, 0);
        }
    }

    /**
     * Hides the keyboard of the given view's window. It is used after Done on a reading field.
     */
    private void hideKeyboard(View view) {
        Objects.requireNonNull((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Side-menu entry points. Each receives the clicked view.
     */
    public void selectCloseButton(View v) {
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View v) {
        startActivity(new Intent(mS01GlucoseActivity, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void selectSideMenuButton(View v) {
        // The clicked view's tag string tells jobManager which side-menu entry was chosen.
        jobManager.selectSideMenu(root, v.getTag().toString(), mS01GlucoseActivity, false, dbManager);
    }

    /**
     * Forces the history pages to rebuild by attaching a new adapter, which creates new fragment
     * instances, and then restores the tab that was showing. setupWithViewPager binds the tab
     * strip to the new adapter, and the stored listeners are removed before new ones are added, so
     * repeated calls leave one of each.
     */
    private void setHistoryData() {
        int prePosition = m_viewPagerGlucose.getCurrentItem();
        TabPagerAdapter adapterViewPager = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
        m_viewPagerGlucose.setAdapter(adapterViewPager);
        m_tabLayoutGlucose.setupWithViewPager(m_viewPagerGlucose);
        jobManager.SetFont(m_tabLayoutGlucose);
        // Restored after setAdapter, which would otherwise leave the pager on its first page.
        m_viewPagerGlucose.setCurrentItem(prePosition);

        m_viewPagerGlucose.removeOnPageChangeListener(mTabLayoutOnPageChangeListener);
        m_viewPagerGlucose.addOnPageChangeListener(mTabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutGlucose));

        m_tabLayoutGlucose.removeOnTabSelectedListener(mOnTabSelectedListener);
        m_tabLayoutGlucose.addOnTabSelectedListener(mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                m_viewPagerGlucose.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    // 블루투스 연동
    private void showGlucoseDataDialog(final SparseArray<GlucoseRecord> mGlucoseRecords) {
        // The close button only dismisses the dialog, and nothing is saved.
        View.OnClickListener closeButtonListener = view -> mBluetoothGlucoseDataDialog.dismiss();

        mBluetoothGlucoseDataDialog = new BluetoothGlucoseDataDialog(mS01GlucoseActivity, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener, mGlucoseRecords);
        mBluetoothGlucoseDataDialog.setCancelable(true);
        // Back can cancel the dialog, but a touch outside cannot.
        mBluetoothGlucoseDataDialog.setCanceledOnTouchOutside(false);
        mBluetoothGlucoseDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On save, each checked record is tested against stored data for its day and reading type;
        // adapter position i is paired with the i-th SparseArray value, in ascending
        // sequence-number order. The first match opens a confirmation dialog, and mExistCheck then
        // blocks further dialogs and the direct save below. With no match, all checked records are
        // written at once.
        mBluetoothGlucoseDataDialog.setSaveClickListener(() -> {
            boolean mExistCheck = false;
            for (int i = 0; i < mGlucoseRecords.size(); i++) {
                if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(i)) {
                    if (dbCommonManager.checkS01DataFromDevice(getDateForDB(mGlucoseRecords.valueAt(i).time), BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(i))) {
                        if (!mExistCheck) {
                            mExistCheck = true;

                            Dialog dialog = new Dialog(mS01GlucoseActivity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                            dialog.setCanceledOnTouchOutside(false);

                            final ViewGroup layoutRoot = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                            jobManager.SetFont(layoutRoot);

                            // 제목
                            TextView tvTitle = dialog.findViewById(R.id.tv_dialog_title);
                            tvTitle.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));

                            // 메시지
                            TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
                            tvMessage.setText(getString(R.string.dialog_bluetooth_duplicate_db_data_content));

                            // '네' 버튼
                            Button btnOK = dialog.findViewById(R.id.btn_ok);
                            // "Yes" writes every checked record, including those that do not clash
                            // with stored data, then closes both dialogs and refreshes the view.
                            btnOK.setOnClickListener(view1 -> {
                                // 블루투스 데이터 저장
                                for (int j = 0; j < mGlucoseRecords.size(); j++) {
                                    if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(j)) {
                                        // The reading is stored as the text before the decimal
                                        // point, so a value printed as 123.0 is saved as "123".
                                        // The day key comes from getDateForDB applied to the
                                        // record's time.
                                        dbCommonManager.insertS01ValueFromDevice(getDateForDB(mGlucoseRecords.valueAt(j).time), String.valueOf(mGlucoseRecords.valueAt(j).glucoseData).substring(0, String.valueOf(mGlucoseRecords.valueAt(j).glucoseData).indexOf('.')), BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(j));
                                    }
                                }

                                dialog.dismiss();

                                mBluetoothGlucoseDataDialog.dismiss();

                                // The fields for mSelectedDate and the history tabs reload from
                                // the database and show the imported values.
                                setSelectedDateGlucoseData(mSelectedDate);
                                setHistoryData();
                            });

                            // '아니요' 버튼
                            Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                            // Dismisses only the confirmation, leaving the Bluetooth dialog open.
                            btnCancel.setOnClickListener(view2 -> dialog.dismiss());

                            dialog.show();
                        }
                    }
                }
            }

            if (!mExistCheck) {
                // 블루투스 데이터 저장
                for (int i = 0; i < mGlucoseRecords.size(); i++) {
                    if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(i)) {
                        dbCommonManager.insertS01ValueFromDevice(getDateForDB(mGlucoseRecords.valueAt(i).time), String.valueOf(mGlucoseRecords.valueAt(i).glucoseData).substring(0, String.valueOf(mGlucoseRecords.valueAt(i).glucoseData).indexOf('.')), BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(i));
                    }
                }

                mBluetoothGlucoseDataDialog.dismiss();

                // Reloading replaces any unsaved edits to mSelectedDate with the stored values,
                // which may now include the imported readings.
                setSelectedDateGlucoseData(mSelectedDate);
                setHistoryData();
            }
        });

        mBluetoothGlucoseDataDialog.show();
    }

    /**
     * Turns a record time given in seconds into a database date key, using the same pattern as
     * dateFormatDB. For example, 86400 becomes 86400000 milliseconds, one day after the epoch,
     * which is then formatted in the default time zone.
     */
    private String getDateForDB(long timeStamp) {
        final String pattern = getString(R.string.format_db_date);

        return new SimpleDateFormat(pattern, Locale.getDefault()).format(timeStamp * 1000);
    }
}
