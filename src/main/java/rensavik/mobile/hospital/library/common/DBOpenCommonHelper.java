/*
 * Defines the schema of a SQLite database through SQLiteOpenHelper: five tables, for two kinds of
 * dated readings, alarms, Bluetooth devices and a list of app codes tied to database names.
 * onCreate runs when the database is first created, and onUpgrade does nothing, so raising the
 * version leaves existing databases unchanged.
 */
package rensavik.mobile.hospital.library.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenCommonHelper extends SQLiteOpenHelper {

    /**
     * Table names reused in the CREATE statements below.
     */
    private final String tblInfoUserTestResultS01 = "InfoUserTestResultS01";
    private final String tblInfoUserTestResultS02 = "InfoUserTestResultS02";
    private final String tblInfoAlarmManager = "InfoAlarmManager";
    private final String tblInfoBluetoothDeviceList = "InfoBluetoothDeviceList";
    private final String tblInfoAppCodeList = "InfoAppCodeList";

    public DBOpenCommonHelper(Context context, String name, int version) {
        // A null cursor factory makes queries return the platform's default cursor type.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // One row per date with seven readings and a memo, all stored as TEXT, so SQLite keeps
        // each value as written.
        StringBuilder sbUserTestResultS01 = new StringBuilder();
        // IF NOT EXISTS makes each statement a no-op when the table is already there, so running
        // it twice does not fail.
        sbUserTestResultS01.append("CREATE TABLE if not exists ")
                .append(tblInfoUserTestResultS01)
                .append(" (")
                .append("S01Id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("S01Date DATE, ")
                .append("S01BeforeBreakfast TEXT, ")
                .append("S01AfterBreakfast  TEXT, ")
                .append("S01BeforeLunch     TEXT, ")
                .append("S01AfterLunch      TEXT, ")
                .append("S01BeforeDinner    TEXT, ")
                .append("S01AfterDinner     TEXT, ")
                .append("S01BeforeSleep     TEXT, ")
                .append("S01Memo            TEXT")
                .append(");");
        db.execSQL(sbUserTestResultS01.toString());


        // Same shape with six readings, three for morning and three for evening, plus a memo.
        StringBuilder sbUserTestResultS02 = new StringBuilder();
        sbUserTestResultS02.append("CREATE TABLE if not exists ")
                .append(tblInfoUserTestResultS02)
                .append(" (")
                .append("S02Id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("S02Date DATE, ")
                .append("S02MorningSys      TEXT, ")
                .append("S02MorningDia      TEXT, ")
                .append("S02MorningPulse    TEXT, ")
                .append("S02EveningSys      TEXT, ")
                .append("S02EveningDia      TEXT, ")
                .append("S02EveningPulse    TEXT, ")
                .append("S02Memo            TEXT")
                .append(");");
        db.execSQL(sbUserTestResultS02.toString());



        StringBuilder sbAlarmManager = new StringBuilder();
        sbAlarmManager.append("CREATE TABLE if not exists ")
                .append(tblInfoAlarmManager)
                .append(" (")
                .append("AlarmId").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Type       TEXT, ")
                .append("Name       TEXT, ")
                .append("Time       TEXT, ")
                .append("IsOnOff    INTEGER")
                .append(");");
        db.execSQL(sbAlarmManager.toString());

        StringBuilder sbBluetoothDevice = new StringBuilder();
        sbBluetoothDevice.append("CREATE TABLE if not exists ")
                .append(tblInfoBluetoothDeviceList)
                .append(" (")
                .append("BId").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Name           TEXT, ")
                .append("Address        TEXT, ")
                .append("Manufacture    TEXT, ")
                .append("Type           TEXT")
                .append(");");
        db.execSQL(sbBluetoothDevice.toString());



        StringBuilder sbAppCodeList = new StringBuilder();
        sbAppCodeList.append("CREATE TABLE if not exists ")
                .append(tblInfoAppCodeList)
                .append(" ( ")
                .append("AppCodeListId").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("AppCode    INTEGER, ")
                .append("BranchName TEXT, ")
                .append("DBName     TEXT, ")
                .append("IsSelected INTEGER DEFAULT 0")
                .append(");");
        db.execSQL(sbAppCodeList.toString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
