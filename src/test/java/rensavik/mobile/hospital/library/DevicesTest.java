/*
 * Drives the app end to end under Robolectric through glucose and blood pressure screens: entry by
 * hand, day paging, history table and chart, Bluetooth import, background download, daily
 * reminders and sending results. Each test builds an AppRun, reaches a screen by simulated taps,
 * and picks up each newly started screen with follow(). The helpers stand in for the system's
 * side: Bluetooth features and permissions, service binding, the pop-up window list, alarm
 * delivery and the app task list. State shared between the app and the asserts is the common
 * database, SharedPrefUtil values, the static GlucoseBleService.mIsActivityForeground flag and the
 * server's message list. Bluetooth tests must set up the phone, start the meter advertising and
 * register the bound service before the app opens its connection screen.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity;
import rensavik.mobile.hospital.library.alarm.AlarmReceiver;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureBleService;
import rensavik.mobile.hospital.library.bluetooth.GlucoseBleService;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.control.BluetoothGlucoseDataDialog;
import stubs.devices.StandInBloodPressureMonitor;
import stubs.devices.StandInGlucoseMeter;
import stubs.server.StandInServer;

/** Glucose and blood pressure: entry by hand, history, Bluetooth meters (stand-ins), reminders, sending to a doctor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class DevicesTest {

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /**
     * The Robolectric application; system services, shadows and databases are all reached through
     * it.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The expected save toast is built from this, so it uses the same resource date pattern the
     * app uses; a different pattern here would make the toast checks fail.
     */
    private static String today() {
        return new SimpleDateFormat(app().getString(R.string.format_db_date), Locale.getDefault()).format(new Date());
    }

    /**
     * Opens the common database by file name on each call, so tests read back the rows the screens
     * wrote.
     */
    private static DBCommonManager commonDb() {
        return DBCommonManager.open(app(), "HWCommon.db");
    }

    /** From the start, through the main screen's health note and the health-wallet list, to one wallet's screen. */
    private static Activity openWallet(AppRun run, int walletRow) {
        // Each click that starts a screen is followed by run.follow(), whose result is the screen
        // the next step acts on.
        run.launchToMain().top().findViewById(R.id.layout_main_btn_health_note).performClick();
        run.follow().findViewById(walletRow).performClick();
        return run.follow();
    }

    /** Types a value into a field and presses the keyboard's Done key. */
    private static void type(Activity screen, int field, String text) {
        // setText alone does not fire the field's editor action; pressing Done afterwards runs any
        // Done listener on the field as real typing would.
        EditText edit = screen.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String lastColumn(Activity screen, int table, int row) {
        // Rows are counted from the table's first child; in the glucose table row 1 holds
        // before-breakfast values and row 6 after-dinner values, and the last cell of a row is the
        // newest day.
        TableRow tableRow = (TableRow) ((TableLayout) screen.findViewById(table)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(tableRow.getChildCount() - 1)).getText().toString();
    }

    /** The phone's part: Bluetooth LE present and on, the user grants the Bluetooth and location permissions. */
    private static void phoneWithBluetooth() {
        // Both the location permission and the newer Bluetooth scan, advertise and connect
        // permissions are granted, so the app's permission checks pass whichever set it asks for.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The system's part in bindService: it creates the service and hands its binder to whoever binds. */
    private static void serviceOnBind(Class<? extends Service> cls) {
        // bindService would otherwise find no service: this creates one instance and maps its
        // component name to its binder, so the app's bind connects to it.
        Service service = Robolectric.buildService(cls).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), service.onBind(null));
    }

    /** Opens the screen's settings pop-up menu and taps one of its items (the pop-up is a window of its own). */
    private static void chooseFromSettingsMenu(Activity screen, int item) {
        screen.findViewById(R.id.layout_btn_settings).performClick();
        // The pop-up is shown asynchronously, so the looper is run briefly before its window is
        // looked up.
        AppRun.settle(100);
        // WindowManagerGlobal is a hidden framework class, reached by reflection; its mViews list
        // holds the root view of every window added, in order.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(DevicesTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> windows = ReflectionHelpers.getField(global, "mViews");
        // The last window added is the pop-up just opened; its ListView holds the menu rows.
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by title, so the locale's text does not matter; if
            // none matches the test fails with an AssertionError.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                clickRow(menu, i);
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Depth-first search in child order; returns the first ListView found, or null when neither
     * the view nor any descendant is one.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, which
        // have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the device with the given name in the open search dialog. */
    private static void clickDevice(String name) {
        // Only the latest dialog is searched, so the search dialog must be the one opened last.
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listView_bluetooth_device);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // A fresh row view is built through the adapter to read the name, since rows of the
            // list need not be laid out yet.
            TextView shown = devices.getAdapter().getView(i, null, devices).findViewById(R.id.tv_bluetooth_device_name);
            // Names must match exactly; if no row matches, the test fails naming the device.
            if (shown.getText().toString().equals(name)) {
                clickRow(devices, i);
                return;
            }
        }
        throw new AssertionError("no device " + name);
    }

    private static void clickRow(ListView list, int position) {
        // The position is passed as the row id too, so a listener that reads the id sees the
        // position rather than the adapter's item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void glucoseByHandIsStoredAndShownAgainInTheTable() {
        AppRun run = new AppRun();
        Activity glucose = openWallet(run, R.id.layout_glucose_wallet);

        // Two of the day's slots are filled, plus a memo; the save below stores them for today.
        type(glucose, R.id.ed_glucose_before_breakfast, "95");
        type(glucose, R.id.ed_glucose_after_dinner, "142");
        type(glucose, R.id.ed_memo, "아침 운동");
        glucose.findViewById(R.id.btn_glucose_date_save).performClick();
        // Saving completes asynchronously, so the looper runs for 300 ms before the toast is read.
        AppRun.settle(300);

        // The save toast carries today's date, formatted by today().
        assertEquals(String.format(glucose.getString(R.string.toast_glucose_information_save), today()), ShadowToast.getTextOfLatestToast());
        // Paging to the previous day shows empty fields, which proves the values belong to today
        // and not to the form.
        glucose.findViewById(R.id.layout_glucose_date_previous).performClick();
        assertEquals("", ((EditText) glucose.findViewById(R.id.ed_glucose_before_breakfast)).getText().toString());
        glucose.findViewById(R.id.layout_glucose_date_next).performClick();
        // Paging back reloads today's stored row, so the fields show the saved values again.
        AppRun.settle(300);
        assertEquals("95", ((EditText) glucose.findViewById(R.id.ed_glucose_before_breakfast)).getText().toString());
        assertEquals("아침 운동", ((EditText) glucose.findViewById(R.id.ed_memo)).getText().toString());
        // the history table: today's column is the last one
        assertEquals("95", lastColumn(glucose, R.id.tb_glucose, 1));
        // Row 6 of the table is the after-dinner row, holding 142 in today's column.
        assertEquals("142", lastColumn(glucose, R.id.tb_glucose, 6));
    }

    @Test
    public void glucoseMeterIsPairedAndItsReadingsImported() {
        phoneWithBluetooth();
        // The meter is given an address, an advertised name and a serial number.
        StandInGlucoseMeter meter = new StandInGlucoseMeter("00:11:22:33:44:55", "CareSens N", "SN0001");
        LocalDate day = LocalDate.now().minusDays(1);
        // Both readings are dated yesterday, one before a meal (110) and one after (168); the
        // import below has to place each into a slot of that day.
        meter.measure(day.atTime(7, 30), 110, StandInGlucoseMeter.BEFORE_MEAL);
        meter.measure(day.atTime(9, 40), 168, StandInGlucoseMeter.AFTER_MEAL);
        // The meter must advertise before the search below, and the service must be registered
        // before the connection screen binds to it.
        meter.startAdvertising();
        serviceOnBind(GlucoseBleService.class);
        AppRun run = new AppRun();
        Activity glucose = openWallet(run, R.id.layout_glucose_wallet);

        chooseFromSettingsMenu(glucose, R.id.menu_connect_device);
        Activity list = run.follow();
        // Row 0 of the list of devices that can be registered opens the connection screen for this
        // kind of meter.
        clickRow(list.findViewById(R.id.listView_bluetooth_register_device), 0);
        Activity connection = run.follow();
        connection.findViewById(R.id.btn_bluetooth_device_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        clickRow(search.findViewById(R.id.listView_bluetooth_device), 0);
        // Connecting and downloading happen across several looper turns, so a full second is run
        // before the data dialog is checked.
        AppRun.settle(1000);

        // both readings arrive, and both are first put in the same slot: a clash the screen reports
        Dialog data = ShadowDialog.getLatestDialog();
        // The screen's text must report two received records.
        assertTrue(AppRun.describe(connection).contains("받은 기록 2건"));
        // The first save finds two readings in one slot and opens the clash dialog instead of
        // saving.
        data.findViewById(R.id.btn_data_save).performClick();
        Dialog clash = ShadowDialog.getLatestDialog();
        assertEquals(connection.getString(R.string.dialog_bluetooth_duplicate_data_type_content),
                ((TextView) clash.findViewById(R.id.tv_dialog_msg)).getText().toString());
        // Dismissing the clash leaves the data dialog open so a slot can be changed.
        clash.findViewById(R.id.btn_ok).performClick();
        // the newest reading (the first row under the header) goes to "after breakfast"
        ListView rows = data.findViewById(R.id.listView_bluetooth_glucose_data);
        // Rows below the header count are data rows, so this index is the first data row.
        Spinner slot = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.spinner_bluetooth_glucose_type);
        // The listener is called directly with position and id 1, so the change takes effect at
        // once, without waiting for a layout pass.
        slot.getOnItemSelectedListener().onItemSelected(slot, null, 1, 1);
        data.findViewById(R.id.btn_data_save).performClick();
        // A save without a clash closes the connection screen, leaving the device list in front.
        assertTrue(run.follow() == list);

        assertEquals(list.getString(R.string.toast_bluetooth_device_data_received), ShadowToast.getTextOfLatestToast());
        // Rows are keyed by the day as LocalDate.toString gives it, for example yyyy-MM-dd.
        Cursor stored = commonDb().getUserTestResultS01(day.toString());
        assertTrue(stored.moveToFirst());
        // 110 stays before breakfast and 168 moves to after breakfast, as chosen in the spinner.
        assertEquals("110", stored.getString(stored.getColumnIndex("S01BeforeBreakfast")));
        assertEquals("168", stored.getString(stored.getColumnIndex("S01AfterBreakfast")));
        // After a successful import the meter is registered for glucose (S01).
        assertTrue(commonDb().getBluetoothDeviceList("S01"));
    }

    @Test
    public void pairedMeterWithNothingNewOpensNoDataAndIsRemoved() {
        phoneWithBluetooth();
        // This meter holds no readings, so the connection finds nothing to download.
        new StandInGlucoseMeter("00:11:22:33:44:66", "CareSens N", "SN0002").startAdvertising();
        serviceOnBind(GlucoseBleService.class);
        AppRun run = new AppRun();
        Activity glucose = openWallet(run, R.id.layout_glucose_wallet);
        chooseFromSettingsMenu(glucose, R.id.menu_connect_device);
        Activity list = run.follow();
        clickRow(list.findViewById(R.id.listView_bluetooth_register_device), 0);
        Activity connection = run.follow();
        connection.findViewById(R.id.btn_bluetooth_device_search).performClick();
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView_bluetooth_device), 0);
        // Time for the connection to run its course before the dialog and preference checks.
        AppRun.settle(1000);

        // the meter has no records: no data dialog, and auto-download stays off
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD"));
        // Leaving the connection screen returns to the device list, which now shows the meter as
        // registered.
        connection.onBackPressed();
        assertTrue(run.follow() == list);
        ListView registered = list.findViewById(R.id.listView_bluetooth_registered_device);
        // The registered list is visible only once a device has been registered.
        assertEquals(View.VISIBLE, registered.getVisibility());
        assertEquals("CareSens N", ((TextView) registered.getAdapter().getView(0, null, registered)
                .findViewById(R.id.tv_bluetooth_glucose_device_name)).getText().toString());

        // Tapping a registered row asks for confirmation; OK removes the device, shows the
        // disconnect toast, and leaves no S01 device.
        clickRow(registered, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(list.getString(R.string.toast_bluetooth_device_disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(commonDb().getBluetoothDeviceList("S01"));
    }

    @Test
    public void bloodPressureByHandIsStoredAndShownAgainInTheGraph() {
        AppRun run = new AppRun();
        Activity pressure = openWallet(run, R.id.layout_blood_pressure_wallet);

        // Morning systolic, diastolic and pulse plus a memo are typed but not yet saved.
        type(pressure, R.id.ed_blood_pressure_morning_sys, "128");
        type(pressure, R.id.ed_blood_pressure_morning_dia, "84");
        type(pressure, R.id.ed_blood_pressure_morning_pulse, "71");
        type(pressure, R.id.ed_memo, "짠 음식");
        // leaving for another screen (the reminders) and coming back keeps the unsaved values
        chooseFromSettingsMenu(pressure, R.id.menu_alarm);
        // Backing out of the reminder screen returns to the same blood pressure screen instance,
        // as the identity check shows.
        run.follow().onBackPressed();
        assertTrue(run.follow() == pressure);
        assertEquals("128", ((EditText) pressure.findViewById(R.id.ed_blood_pressure_morning_sys)).getText().toString());
        // Save after the round trip, so the values saved are the ones kept across it.
        pressure.findViewById(R.id.btn_blood_pressure_date_save).performClick();
        AppRun.settle(300);

        assertEquals(String.format(pressure.getString(R.string.toast_blood_pressure_information_save), today()), ShadowToast.getTextOfLatestToast());
        // The previous day is empty; paging forward again reloads today's saved row.
        pressure.findViewById(R.id.layout_blood_pressure_date_previous).performClick();
        assertEquals("", ((EditText) pressure.findViewById(R.id.ed_blood_pressure_morning_sys)).getText().toString());
        pressure.findViewById(R.id.layout_blood_pressure_date_next).performClick();
        AppRun.settle(300);
        assertEquals("84", ((EditText) pressure.findViewById(R.id.ed_blood_pressure_morning_dia)).getText().toString());
        assertEquals("짠 음식", ((EditText) pressure.findViewById(R.id.ed_memo)).getText().toString());
        // the history graph: today's morning systolic (orange) and diastolic (black) points
        LineChart chart = pressure.findViewById(R.id.blood_pressure_chart);
        // Each point is recorded as dataset label and its y value cut to an int, in dataset order
        // then entry order.
        List<String> points = new ArrayList<>();
        for (ILineDataSet set : chart.getData().getDataSets()) {
            for (Entry e : set.getValues()) {
                points.add(set.getLabel() + "=" + (int) e.getY());
            }
        }
        // Exactly two points are expected: today's systolic 128 in the systolic set and diastolic
        // 84 in the diastolic set; pulse and empty slots add no points.
        assertEquals(List.of("수축기=128", "이완기=84"), points);
    }

    @Test
    public void bloodPressureMonitorIsPairedAndItsReadingsImported() {
        phoneWithBluetooth();
        // The first monitor is set to fail service discovery with the given status, which the
        // screen appends to its error caption in parentheses.
        StandInBloodPressureMonitor failing = new StandInBloodPressureMonitor("00:11:22:33:44:70", "BLEsmart_0001", "HEM-7600T", "SN-B000");
        failing.failServiceDiscovery(129);
        failing.startAdvertising();
        StandInBloodPressureMonitor monitor = new StandInBloodPressureMonitor("00:11:22:33:44:77", "BLEsmart_0002", "HEM-7600T", "SN-B001");
        LocalDate day = LocalDate.now().minusDays(1);
        // One reading two days ago in the morning (127/83/69) and one yesterday evening
        // (119/77/63), so the import touches two different days.
        monitor.measure(day.minusDays(1).atTime(7, 30), 127, 83, 69);
        monitor.measure(day.atTime(19, 10), 119, 77, 63);
        monitor.startAdvertising();
        // Register the service binder before the app opens the connection screen, as in the
        // glucose import.
        serviceOnBind(BloodPressureBleService.class);
        AppRun run = new AppRun();
        Activity pressure = openWallet(run, R.id.layout_blood_pressure_wallet);

        chooseFromSettingsMenu(pressure, R.id.menu_connect_device);
        Activity list = run.follow();
        clickRow(list.findViewById(R.id.listView_bluetooth_register_device), 0);
        Activity connection = run.follow();
        // the first monitor found cannot be read: the screen says so
        connection.findViewById(R.id.btn_bluetooth_device_search).performClick();
        // Two monitors advertise and their order in the list is not fixed, so devices are picked
        // by name.
        clickDevice("BLEsmart_0001");
        AppRun.settle(1000);
        // The failure toast is the discovery-error caption followed by the status given to
        // failServiceDiscovery.
        assertEquals(connection.getString(R.string.caption_bluetooth_error_discovery_service) + " (129)", ShadowToast.getTextOfLatestToast());
        // A new search is needed after the failure to reach the second monitor.
        connection.findViewById(R.id.btn_bluetooth_device_search).performClick();
        clickDevice("BLEsmart_0002");
        AppRun.settle(1000);

        // both readings arrive; the earlier stays "morning", the later goes to "evening"
        Dialog data = ShadowDialog.getLatestDialog();
        ListView rows = data.findViewById(R.id.listView_bluetooth_blood_pressure_data);
        // Two data rows, one per reading, not counting the header.
        assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount());
        // The second data row is moved to slot 1; the asserts below show this is yesterday's 19:10
        // reading, stored as evening.
        Spinner slot = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows).findViewById(R.id.spinner_bluetooth_blood_pressure_type);
        slot.getOnItemSelectedListener().onItemSelected(slot, null, 1, 1);
        data.findViewById(R.id.btn_data_save).performClick();
        assertTrue(run.follow() == list);

        assertEquals(list.getString(R.string.toast_bluetooth_device_data_received), ShadowToast.getTextOfLatestToast());
        Cursor stored = commonDb().getUserTestResultS02(day.toString());
        assertTrue(stored.moveToFirst());
        assertEquals("119", stored.getString(stored.getColumnIndex("S02EveningSys")));
        assertEquals("77", stored.getString(stored.getColumnIndex("S02EveningDia")));
        assertEquals("63", stored.getString(stored.getColumnIndex("S02EveningPulse")));
        // The reading from two days ago keeps its morning slot on its own day.
        stored = commonDb().getUserTestResultS02(day.minusDays(1).toString());
        assertTrue(stored.moveToFirst());
        assertEquals("127", stored.getString(stored.getColumnIndex("S02MorningSys")));
        // the device row carries the model number read from the monitor
        ListView registered = list.findViewById(R.id.listView_bluetooth_registered_device);
        // Only the monitor that was read is registered; the failed one is not.
        assertEquals(1, registered.getAdapter().getCount());
        // The registered row shows the model number read from the monitor, not its advertised
        // name.
        assertEquals("HEM-7600T", ((TextView) registered.getAdapter().getView(0, null, registered)
                .findViewById(R.id.tv_bluetooth_blood_pressure_device_name)).getText().toString());
    }

    @Test
    public void pairedGlucoseMeterDownloadsNewReadingsInTheBackground() {
        phoneWithBluetooth();
        StandInGlucoseMeter meter = new StandInGlucoseMeter("00:11:22:33:44:88", "CareSens N", "SN0003");
        LocalDate today = LocalDate.now();
        // Three before-meal readings: two days ago (101), yesterday (99) and today at 00:10 (123),
        // held as sequences 1 to 3.
        meter.measure(today.minusDays(2).atTime(7, 0), 101, StandInGlucoseMeter.BEFORE_MEAL);
        meter.measure(today.minusDays(1).atTime(7, 5), 99, StandInGlucoseMeter.BEFORE_MEAL);
        meter.measure(today.atTime(0, 10), 123, StandInGlucoseMeter.BEFORE_MEAL);
        // The meter is paired before the app runs, so the background service can connect without
        // the connection screen.
        meter.pairWithPhone();
        meter.startAdvertising();
        AppRun run = new AppRun();
        openWallet(run, R.id.layout_glucose_wallet);
        Activity glucose = run.top();
        // Going back from the glucose screen leaves it, so the later screen start comes from the
        // service.
        glucose.onBackPressed();
        run.follow();
        // as after a first download of the two older readings from this meter: auto-download on, last sequence 2
        SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", true);
        // With the last sequence for this serial set to 2, only sequence 3, the reading of 123,
        // counts as new.
        SharedPrefUtil.setInt("SN0003", 2);
        // The static flag is cleared so the service does not treat a screen as being in front.
        GlucoseBleService.mIsActivityForeground = false;

        // the system starts the service (as the connection screen asks on leaving, or BootReceiver after a restart);
        // its periodic scan finds the meter within 15 s
        Robolectric.buildService(GlucoseBleService.class).create().startCommand(0, 1);
        // Waits up to 20 s of real time, running the looper in 100 ms steps, until the meter's
        // clock has been set, which marks that the service connected.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && meter.getTimeSets() == 0) {
            AppRun.settle(100);
        }
        // One more second lets the download finish and the screen start.
        AppRun.settle(1000);

        // the meter's clock was set once, and the glucose screen opens once with the new reading
        assertEquals(1, meter.getTimeSets());
        Activity shown = run.follow();
        assertTrue(shown instanceof UserTestResultS01GlucoseActivity);
        // Drains every other started screen; none may be another glucose screen, so it opened only
        // once.
        for (Intent more = shadowOf(app()).getNextStartedActivity(); more != null; more = shadowOf(app()).getNextStartedActivity()) {
            assertFalse(more.toString(), more.getComponent() != null && more.getComponent().getClassName().endsWith("GlucoseActivity"));
        }
        Dialog data = null;
        // Keeps the last shown glucose data dialog still open; if there is none, data stays null
        // and the test fails at the save.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            data = d instanceof BluetoothGlucoseDataDialog && d.isShowing() ? d : data;
        }
        // The new reading appears on the screen as a decimal value, 123.0.
        assertTrue(AppRun.describe(shown).contains("123.0"));
        data.findViewById(R.id.btn_data_save).performClick();
        AppRun.settle(300);
        // Saving puts 123 into today's before-breakfast field and into today's column, row 1, of
        // the table.
        assertEquals("123", ((EditText) shown.findViewById(R.id.ed_glucose_before_breakfast)).getText().toString());
        assertEquals("123", lastColumn(shown, R.id.tb_glucose, 1));
    }

    @Test
    public void backgroundCheckWithNothingNewWhileTheGlucoseScreenIsInFront() {
        phoneWithBluetooth();
        StandInGlucoseMeter meter = new StandInGlucoseMeter("00:11:22:33:44:99", "CareSens N", "SN0004");
        // A single reading from yesterday, sequence 1; with the last sequence set to 1 below,
        // nothing is new.
        meter.measure(LocalDate.now().minusDays(1).atTime(7, 0), 104, StandInGlucoseMeter.BEFORE_MEAL);
        meter.pairWithPhone();
        meter.startAdvertising();
        AppRun run = new AppRun();
        Activity glucose = openWallet(run, R.id.layout_glucose_wallet);
        // as after a first download of the meter's one reading: auto-download on, last sequence 1
        SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", true);
        SharedPrefUtil.setInt("SN0004", 1);
        GlucoseBleService.mIsActivityForeground = false;
        // the phone's part: the glucose screen is the top of the app's task
        ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
        top.topActivity = glucose.getComponentName();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(top);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));

        // Started the same way as in the download test, with the same 20 s wait for the clock to
        // be set.
        Robolectric.buildService(GlucoseBleService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && meter.getTimeSets() == 0) {
            AppRun.settle(100);
        }
        AppRun.settle(1000);

        // the meter answers "no records found": the service ends the link, nothing is offered
        assertEquals(1, meter.getTimeSets());
        // After the empty answer the link is closed and no data dialog is the latest dialog.
        assertFalse(meter.isConnected());
        assertFalse(ShadowDialog.getLatestDialog() instanceof BluetoothGlucoseDataDialog);
    }

    /** Picks a time in the open time picker and presses its OK button. */
    private static void pickTime(int hour, int minute) {
        // The looper is run before and after, so the picker is showing before it is read and the
        // chosen time is applied before the caller checks the screen.
        AppRun.settle(200);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker; only the positive button passes the time on to the screen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(200);
    }

    /** The system's part when a daily alarm is due: it sends the alarm's broadcast; returns the notification posted. */
    private static Notification fireOnlyAlarm() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm must be scheduled, and it must repeat daily.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        // The intent saved in the alarm's PendingIntent is the broadcast the system would send
        // when the alarm is due.
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // The receiver is called directly with that intent, just as the system's delivery would
        // call it.
        new AlarmReceiver().onReceive(app(), fired);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted; it is returned for the caller to check text and
        // tap target.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void glucoseReminderIsSetAndNotifies() {
        AppRun run = new AppRun();
        Activity glucose = openWallet(run, R.id.layout_glucose_wallet);
        chooseFromSettingsMenu(glucose, R.id.menu_alarm);
        Activity alarm = run.follow();

        ((Switch) alarm.findViewById(R.id.switch_all_setting)).setChecked(true);
        alarm.findViewById(R.id.layout_btn_before_breakfast_setting).performClick();
        // Choosing 7:45 in the picker sets the before-breakfast time.
        pickTime(7, 45);

        // The time is shown zero-padded as 07:45, and picking it turns that slot's own switch on.
        assertEquals("07:45", ((TextView) alarm.findViewById(R.id.tv_before_breakfast_time)).getText().toString());
        assertTrue(((Switch) alarm.findViewById(R.id.switch_before_breakfast_setting)).isChecked());
        Notification shown = fireOnlyAlarm();
        // The notification text is the glucose reminder format filled with the chosen time.
        assertEquals(String.format(alarm.getString(R.string.notification_glucose_alarm_contents), "07:45"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the glucose screen.
        assertEquals(UserTestResultS01GlucoseActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bloodPressureReminderIsSetAndNotifies() {
        AppRun run = new AppRun();
        Activity pressure = openWallet(run, R.id.layout_blood_pressure_wallet);
        chooseFromSettingsMenu(pressure, R.id.menu_alarm);
        Activity alarm = run.follow();

        ((Switch) alarm.findViewById(R.id.switch_all_setting)).setChecked(true);
        // The evening slot is chosen here; 20:15 must then show as 20:15.
        alarm.findViewById(R.id.layout_btn_evening_setting).performClick();
        pickTime(20, 15);

        assertEquals("20:15", ((TextView) alarm.findViewById(R.id.tv_evening_time)).getText().toString());
        Cursor enabled = commonDb().getAlarmManagerEnable();
        // Exactly one enabled alarm row is stored in the common database.
        assertEquals(1, enabled.getCount());
        Notification shown = fireOnlyAlarm();
        assertEquals(String.format(alarm.getString(R.string.notification_blood_pressure_alarm_contents), "20:15"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Opens the side menu of the top screen and taps the row with the given tag. */
    private static Activity sideMenu(AppRun run, String tag) {
        // The menu button opens the side menu; rows are found by their view tag, not by their
        // text.
        run.top().findViewById(R.id.layout_main_btn_menu).performClick();
        run.top().findViewById(R.id.side_menu_layout).findViewWithTag(tag).performClick();
        AppRun.settle(300);
        return run.follow();
    }

    @Test
    public void resultsOfAPeriodAreSentToADoctor() {
        AppRun run = new AppRun();
        // The app is launched with an empty setup step before the database rows are written.
        run.launch(s -> { });
        // a signed-up user (as the sign-up stores it) and a day imported from each meter (the import stores one slot of the day), as the connection screens do
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Yesterday gets a glucose value of 110 in slot 0, and a blood pressure value of 132/86/72
        // in slot 1.
        commonDb().insertS01ValueFromDevice(yesterday, "110", 0);
        commonDb().insertS02ValueFromDevice(yesterday, "132", "86", "72", 1);
        // The signed-up user row goes into the database of the active hospital named by the common
        // database.
        DBManager.open(app(), commonDb().getActiveHospitalDBName()).insertInfoUser("홍길동", "19800515", "01012345678", "1",
                "HWCI0001HONGGILDONG", "HWDI0001HONGGILDONG", 1, 1, 1, "");
        // The key the server expects is built from the user's name, birth date and phone number.
        String key = StandInServer.uniqueKey("홍길동", "19800515", "01012345678");

        Activity send = sideMenu(run, "glucose_send");
        AppRun.settle(1000);
        // no period chosen yet: nothing to send
        send.findViewById(R.id.btn_user_test_result_send).performClick();
        assertEquals(send.getString(R.string.toast_user_test_result_send_no_data_selected_period), ShadowToast.getTextOfLatestToast());
        ((RadioButton) send.findViewById(R.id.radiobtn_1week)).setChecked(true);
        send.findViewById(R.id.btn_user_test_result_send).performClick();
        AppRun.settle(1000);

        // The first message the server received is the glucose one.
        Map<String, Object> sent = StandInServer.messages().get(0);
        // The content is the type, the day without dashes, then one field per slot: 110 for slot 0
        // and a dash for each of the seven empty slots.
        assertEquals("S01|" + yesterday.replace("-", "") + ";110;-;-;-;-;-;-", sent.get("contents"));
        assertEquals("S01", sent.get("msgType"));
        // The key is compared in lower case, so its case as sent does not matter.
        assertEquals(key, String.valueOf(sent.get("uniqueKey")).toLowerCase());
        assertEquals("D001", sent.get("doctorId"));
        // Confirming the success dialog shows the sent toast and closes the send screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(send.getString(R.string.toast_messenger_message_success_to_send), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isFinishing());
        run.follow();

        // The blood pressure send screen is reached through the side menu in the same way.
        send = sideMenu(run, "blood_pressure_send");
        AppRun.settle(1000);
        ((RadioButton) send.findViewById(R.id.radiobtn_1month)).setChecked(true);
        send.findViewById(R.id.btn_user_test_result_send).performClick();
        AppRun.settle(1000);
        // The second message holds two morning fields then two evening fields: dashes for morning
        // and 132 and 86 for evening; the pulse of 72 is not sent.
        assertEquals("S02|" + yesterday.replace("-", "") + ";-;-;132;86", StandInServer.messages().get(1).get("contents"));
    }
}
