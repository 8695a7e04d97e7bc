/*
 * Stores and reads one common SQLite database with five tables: S01 readings kept per date in
 * seven daily slots, S02 sys/dia/pulse readings kept per date for morning and evening, alarm
 * settings, registered Bluetooth devices, and hospital branches keyed by app code. A manager is
 * built through open or the constructor, which records the database directory, notes whether the
 * file already existed, and reads a fallback app code from resources. Every method then reaches
 * the database through GetDBHelper. Date-keyed rows are created by the insert methods, which never
 * overwrite a date, and are changed by the update or FromDevice methods. Methods that return a
 * Cursor leave it to the caller to close; the others close their own cursor before returning.
 */
package rensavik.mobile.hospital.library.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.control.BluetoothDeviceRegisterData;

public class DBCommonManager {
	
	/**
	 * Static, so every instance shares it and the most recent constructor decides its value; it
	 * must be set before checkDataBase builds a path from it.
	 */
	private static String DB_PATH = "";
  
	/**
	 * These table names are concatenated directly into SQL text below, so they must stay fixed
	 * identifiers.
	 */
	private final String tblInfoUserTestResultS01 = "InfoUserTestResultS01";
	private final String tblInfoUserTestResultS02 = "InfoUserTestResultS02";
	private final String tblInfoAlarmManager = "InfoAlarmManager";
	private final String tblInfoBluetoothDeviceList = "InfoBluetoothDeviceList";
	private final String tblInfoAppCodeList = "InfoAppCodeList";
	
	private DBOpenCommonHelper helper;

	/**
	 * Taken once in the constructor: true when the file was already on disk before this manager
	 * was created, and never refreshed afterwards.
	 */
	private boolean isExistCommonDB;
	
	/**
	 * Fallback for getActiveHospitalAppCode when no branch row has IsSelected = 1.
	 */
	private int defaultAppCode;
    
    public boolean isExistCommonDB() {
    	return isExistCommonDB;
    }
    
	public static DBCommonManager open(Context context, String mDBCommonName){
		return new DBCommonManager(context, mDBCommonName);
	}
	
	/**
	 * Every query and write in this class goes through this call, so no method keeps its own
	 * database reference between calls.
	 */
	public SQLiteDatabase GetDBHelper() {
		return helper.getWritableDatabase();
	}
	
	public void close() {
	}
	
	public DBCommonManager(Context context, String mDBCommonName) {
		// Must run before checkDataBase, which joins this directory with the file name.
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		// Checked before the helper is built and before any access through GetDBHelper, so the
		// flag shows whether the file existed beforehand.
		isExistCommonDB = checkDataBase(mDBCommonName);
		helper = new DBOpenCommonHelper(context, mDBCommonName, 1);

		// Integer.parseInt throws NumberFormatException if the app_code resource is not a plain
		// integer, which aborts construction.
		defaultAppCode = Integer.parseInt(context.getString(R.string.app_code));
		
		Log.i("DBCommonManager", "isExistCommonDB is " + isExistCommonDB);
		Log.i("DBCommonManager", "DBCommonManager_path is " + mDBCommonName);
	}
	
	/**
	 * Tests only whether a file exists at DB_PATH plus the given name; it does not open the file
	 * or look at its tables.
	 */
	public boolean checkDataBase(String mDBCommonName){
		File dbFile = new File(DB_PATH + mDBCommonName);
		return dbFile.exists();
	}

	// Start Test Result Tables
	public void insertUserTestResultS01(String S01Date, String S01BeforeBreakfast, String S01AfterBreakfast, String S01BeforeLunch, String S01AfterLunch, String S01BeforeDinner, String S01AfterDinner, String S01BeforeSleep, String S01Memo){
		// Existence probe: if the date already has a row the method returns without writing, so a
		// second insert for a day keeps the first values and updateUserTestResultS01 is the way to
		// change them.
		String sql = "SELECT * FROM " + tblInfoUserTestResultS01 + " WHERE S01Date = ?";
	    Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S01Date) });
	    cursor.moveToFirst();
	    
	    // Both branches close the probe cursor before anything is written.
	    if(cursor.getCount() > 0) { cursor.close(); return; }
	    else cursor.close();
	    
		ContentValues contentValues = new ContentValues();
		contentValues.put("S01Date", S01Date);
	    contentValues.put("S01BeforeBreakfast", S01BeforeBreakfast);
	    contentValues.put("S01AfterBreakfast", S01AfterBreakfast);
	    contentValues.put("S01BeforeLunch", S01BeforeLunch);
	    contentValues.put("S01AfterLunch", S01AfterLunch);
	    contentValues.put("S01BeforeDinner", S01BeforeDinner);
	    contentValues.put("S01AfterDinner", S01AfterDinner);
	    contentValues.put("S01BeforeSleep", S01BeforeSleep);
	    contentValues.put("S01Memo", S01Memo);
	    
	    GetDBHelper().insert(tblInfoUserTestResultS01, null, contentValues);
	}
	
	/**
	 * Overwrites all nine columns of the row for S01Date; when no row has that date, nothing is
	 * written and no row is created.
	 */
	public void updateUserTestResultS01(String S01Date, String S01BeforeBreakfast, String S01AfterBreakfast, String S01BeforeLunch, String S01AfterLunch, String S01BeforeDinner, String S01AfterDinner, String S01BeforeSleep, String S01Memo){
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("S01Date", S01Date);
	    contentValues.put("S01BeforeBreakfast", S01BeforeBreakfast);
	    contentValues.put("S01AfterBreakfast", S01AfterBreakfast);
	    contentValues.put("S01BeforeLunch", S01BeforeLunch);
	    contentValues.put("S01AfterLunch", S01AfterLunch);
	    contentValues.put("S01BeforeDinner", S01BeforeDinner);
	    contentValues.put("S01AfterDinner", S01AfterDinner);
	    contentValues.put("S01BeforeSleep", S01BeforeSleep);
	    contentValues.put("S01Memo", S01Memo);

	    GetDBHelper().update(tblInfoUserTestResultS01, contentValues, "S01Date = ?", new String[] { S01Date });
	}
	
	/**
	 * The cursor comes back positioned before its first row, and the caller must move and close
	 * it.
	 */
	public Cursor getUserTestResultS01(String S01Date){
	    String sql = "SELECT * FROM " + tblInfoUserTestResultS01 + " WHERE S01Date = ?";
	    
	    return GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S01Date) });
	}
	
	public void insertUserTestResultS02(String S02Date, String S02MorningSys, String S02MorningDia, String S02MorningPulse, String S02EveningSys, String S02EveningDia, String S02EveningPulse, String S02Memo){
		// Same one-row-per-date rule as the S01 insert: an existing date ends the method without
		// writing.
		String sql = "SELECT * FROM " + tblInfoUserTestResultS02 + " WHERE S02Date = ?";
	    Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S02Date) });
	    cursor.moveToFirst();
	    
	    if(cursor.getCount() > 0) { cursor.close(); return; }
	    else cursor.close();
	    
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("S02Date", S02Date);
	    contentValues.put("S02MorningSys", S02MorningSys);
	    contentValues.put("S02MorningDia", S02MorningDia);
	    contentValues.put("S02MorningPulse", S02MorningPulse);
	    contentValues.put("S02EveningSys", S02EveningSys);
	    contentValues.put("S02EveningDia", S02EveningDia);
	    contentValues.put("S02EveningPulse", S02EveningPulse);
	    contentValues.put("S02Memo", S02Memo);
	    
	    GetDBHelper().insert(tblInfoUserTestResultS02, null, contentValues);
	}
	
	/**
	 * Overwrites all eight columns for S02Date and creates nothing when the date is absent.
	 */
	public void updateUserTestResultS02(String S02Date, String S02MorningSys, String S02MorningDia, String S02MorningPulse, String S02EveningSys, String S02EveningDia, String S02EveningPulse, String S02Memo){
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("S02Date", S02Date);
	    contentValues.put("S02MorningSys", S02MorningSys);
	    contentValues.put("S02MorningDia", S02MorningDia);
	    contentValues.put("S02MorningPulse", S02MorningPulse);
	    contentValues.put("S02EveningSys", S02EveningSys);
	    contentValues.put("S02EveningDia", S02EveningDia);
	    contentValues.put("S02EveningPulse", S02EveningPulse);
	    contentValues.put("S02Memo", S02Memo);

	    GetDBHelper().update(tblInfoUserTestResultS02, contentValues, "S02Date = ?", new String[] { S02Date });
	}
	
	/**
	 * Reports whether the slot chosen by testResultType already holds a value for the date,
	 * reading only the first matching row; a slot counts as filled when its string is neither null
	 * nor empty. A missing date or a type outside 0..6 gives false, and so does, for example, type
	 * 3 when S01AfterLunch holds "".
	 */
	public boolean checkS01DataFromDevice(String S01Date, int testResultType){
	    String checkStatement = "SELECT * FROM " + tblInfoUserTestResultS01 + " WHERE S01Date = ?";

	    boolean isStatus = false;
	    
	    Cursor s01Exist = GetDBHelper().rawQuery(checkStatement, new String[] { String.valueOf(S01Date) });
	    s01Exist.moveToFirst();
	    // getCount is checked before any getString, because moveToFirst fails on an empty cursor
	    // and reading a column would then throw.
	    if(s01Exist.getCount() > 0){
	    	// 0 = before breakfast ... 6 = before sleep
	    	switch (testResultType) {
				case 0:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01BeforeBreakfast")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01BeforeBreakfast")).equals("")))
						isStatus = true;
					break;
				case 1:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01AfterBreakfast")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01AfterBreakfast")).equals("")))
						isStatus = true;
					break;
				case 2:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01BeforeLunch")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01BeforeLunch")).equals("")))
						isStatus = true;
					break;
				case 3:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01AfterLunch")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01AfterLunch")).equals("")))
						isStatus = true;
					break;
				case 4:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01BeforeDinner")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01BeforeDinner")).equals("")))
						isStatus = true;
					break;
				case 5:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01AfterDinner")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01AfterDinner")).equals("")))
						isStatus = true;
					break;
				case 6:
					if((!TextUtils.isEmpty(s01Exist.getString(s01Exist.getColumnIndex("S01BeforeSleep")))) && (!s01Exist.getString(s01Exist.getColumnIndex("S01BeforeSleep")).equals("")))
						isStatus = true;
					break;
				default:
					break;
	    	}
	    }
	    
	    if(!s01Exist.isClosed()) s01Exist.close();
		
		return isStatus;
	}
	
	/**
	 * Writes a single reading slot for the date. An existing row keeps its other slots and has
	 * only this one replaced. A new row gets the date and this slot, and the other columns are
	 * empty. testResultType uses the same 0..6 mapping as
	 * checkS01DataFromDevice.
	 */
	public void insertS01ValueFromDevice(String S01Date, String glucoseValue, int testResultType) {
		String sql = "SELECT * FROM " + tblInfoUserTestResultS01 + " WHERE S01Date = ?";
		Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S01Date) });
		cursor.moveToFirst();
		
		// An existing row is updated below; otherwise a new row is built with blank slots.
		if(cursor.getCount() > 0){
			ContentValues contentValues = new ContentValues();
			switch (testResultType) {
				case 0:
					contentValues.put("S01BeforeBreakfast", glucoseValue);
					break;
				case 1:
					contentValues.put("S01AfterBreakfast", glucoseValue);
					break;
				case 2:
					contentValues.put("S01BeforeLunch", glucoseValue);
					break;
				case 3:
					contentValues.put("S01AfterLunch", glucoseValue);
					break;
				case 4:
					contentValues.put("S01BeforeDinner", glucoseValue);
					break;
				case 5:
					contentValues.put("S01AfterDinner", glucoseValue);
					break;
				case 6:
					contentValues.put("S01BeforeSleep", glucoseValue);
					break;
				default:
					break;
			}
			// Only the single column put above is written, so other slots keep their values; for
			// example, type 4 on a row whose BeforeBreakfast holds a value changes S01BeforeDinner
			// alone.
			GetDBHelper().update(tblInfoUserTestResultS01, contentValues, "S01Date = ?", new String[]{S01Date});
		}else{
			cursor.close();
			ContentValues contentValues = new ContentValues();
			contentValues.put("S01Date", S01Date);
			// The other slots start empty, as in a day typed by hand, not NULL
			for (String column : new String[] { "S01BeforeBreakfast", "S01AfterBreakfast", "S01BeforeLunch", "S01AfterLunch", "S01BeforeDinner", "S01AfterDinner", "S01BeforeSleep", "S01Memo" }) {
				contentValues.put(column, "");
			}
			// Runs after the blank fill so the chosen slot replaces its empty string; a type
			// outside 0..6 inserts a row with the date and every slot empty.
			switch (testResultType) {
				case 0:
					contentValues.put("S01BeforeBreakfast", glucoseValue);
					break;
				case 1:
					contentValues.put("S01AfterBreakfast", glucoseValue);
					break;
				case 2:
					contentValues.put("S01BeforeLunch", glucoseValue);
					break;
				case 3:
					contentValues.put("S01AfterLunch", glucoseValue);
					break;
				case 4:
					contentValues.put("S01BeforeDinner", glucoseValue);
					break;
				case 5:
					contentValues.put("S01AfterDinner", glucoseValue);
					break;
				case 6:
					contentValues.put("S01BeforeSleep", glucoseValue);
					break;
				default:
					break;
			}
			GetDBHelper().insert(tblInfoUserTestResultS01, null, contentValues);
		}
		cursor.close();
	}
	
	public Cursor getUserTestResultS02(String S02Date){
	    String sql = "SELECT * FROM " + tblInfoUserTestResultS02 + " WHERE S02Date = ?";
	    
	    // The caller owns and must close the returned cursor.
	    return GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S02Date) });
	}
	
	/**
	 * A period counts as recorded only when sys, dia and pulse are all non-null and non-empty, so
	 * one blank among the three gives false; a missing date or a type other than 0 or 1 also gives
	 * false.
	 */
	public boolean checkS02DataFromDevice(String S02Date, int testResultType){
	    String checkStatement = "SELECT * FROM " + tblInfoUserTestResultS02 + " WHERE S02Date = ?";

	    boolean isStatus = false;
	    
	    Cursor s02Exist = GetDBHelper().rawQuery(checkStatement, new String[] { String.valueOf(S02Date) });
	    s02Exist.moveToFirst();
	    if(s02Exist.getCount() > 0){
	    	// 0 = morning, 1 = evening
	    	switch (testResultType) {
				case 0:
					if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02MorningSys")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02MorningSys")).equals("")))
						if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02MorningDia")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02MorningDia")).equals("")))
							if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02MorningPulse")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02MorningPulse")).equals("")))
								isStatus = true;
					break;
				case 1:
					if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02EveningSys")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02EveningSys")).equals("")))
						if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02EveningDia")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02EveningDia")).equals("")))
							if((!TextUtils.isEmpty(s02Exist.getString(s02Exist.getColumnIndex("S02EveningPulse")))) && (!s02Exist.getString(s02Exist.getColumnIndex("S02EveningPulse")).equals("")))
								isStatus = true;
					break;
				default:
					break;
	    	}
	    }
	    
	    if(!s02Exist.isClosed()) s02Exist.close();
		
		return isStatus;
	}
	
	/**
	 * Writes sys, dia and pulse together into the morning (0) or evening (1) columns, which
	 * matches the all-three test in checkS02DataFromDevice; an existing row keeps the other
	 * period's values.
	 */
	public void insertS02ValueFromDevice(String S02Date, String sys, String dia, String pulse, int testResultType) {
		String sql = "SELECT * FROM " + tblInfoUserTestResultS02 + " WHERE S02Date = ?";
		Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(S02Date) });
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			ContentValues contentValues = new ContentValues();
			switch (testResultType) {
				case 0:
					contentValues.put("S02MorningSys", sys);
					contentValues.put("S02MorningDia", dia);
					contentValues.put("S02MorningPulse", pulse);
					break;
				case 1:
					contentValues.put("S02EveningSys", sys);
					contentValues.put("S02EveningDia", dia);
					contentValues.put("S02EveningPulse", pulse);
					break;
			}
			GetDBHelper().update(tblInfoUserTestResultS02, contentValues, "S02Date = ?", new String[]{S02Date});
		}else{
			cursor.close();
			ContentValues contentValues = new ContentValues();
			contentValues.put("S02Date", S02Date);
			// The other slots start empty, as in a day typed by hand, not NULL
			for (String column : new String[] { "S02MorningSys", "S02MorningDia", "S02MorningPulse", "S02EveningSys", "S02EveningDia", "S02EveningPulse", "S02Memo" }) {
				contentValues.put(column, "");
			}
			// Applied after the blank fill, so the chosen period's three columns replace their
			// empty strings.
			switch (testResultType) {
				case 0:
					contentValues.put("S02MorningSys", sys);
					contentValues.put("S02MorningDia", dia);
					contentValues.put("S02MorningPulse", pulse);
					break;
				case 1:
					contentValues.put("S02EveningSys", sys);
					contentValues.put("S02EveningDia", dia);
					contentValues.put("S02EveningPulse", pulse);
					break;
			}
			GetDBHelper().insert(tblInfoUserTestResultS02, null, contentValues);
		}
		cursor.close();
	}
	
	/**
	 * Builds export rows for an inclusive date range, ordered by date. Dates compare as text, so
	 * the range is chronological only if stored date strings sort that way. An empty slot is shown
	 * as '-', and a day whose seven slots are all '' is left out. A NULL slot fails every <> ''
	 * test and stays NULL in its CASE rather than becoming '-'. The memo column is not selected.
	 */
	public Cursor getUserTestResultS01ToSend(String StartDate, String EndDate){
	    String sql = "SELECT S01Date," +
	    						"CASE WHEN S01BeforeBreakfast = '' THEN '-' ELSE S01BeforeBreakfast END AS S01BeforeBreakfast," + 
	    						"CASE WHEN S01AfterBreakfast = '' THEN '-' ELSE S01AfterBreakfast END AS S01AfterBreakfast," +
	    						"CASE WHEN S01BeforeLunch = '' THEN '-' ELSE S01BeforeLunch END AS S01BeforeLunch," +
	    						"CASE WHEN S01AfterLunch = '' THEN '-' ELSE S01AfterLunch END AS S01AfterLunch," + 
	    						"CASE WHEN S01BeforeDinner = '' THEN '-' ELSE S01BeforeDinner END AS S01BeforeDinner," +
	    						"CASE WHEN S01AfterDinner = '' THEN '-' ELSE S01AfterDinner END AS S01AfterDinner," + 
	    						"CASE WHEN S01BeforeSleep = '' THEN '-' ELSE S01BeforeSleep END AS S01BeforeSleep" +
	    				 " FROM " + tblInfoUserTestResultS01 + 
	    				 " WHERE S01Date >= ?" +
	    				 " AND S01Date <= ?" +
	    				 " AND (S01BeforeBreakfast <> '' OR " + 
	    							"S01AfterBreakfast <> '' OR " +
	    							"S01BeforeLunch <> '' OR " +
	    							"S01AfterLunch <> '' OR " +
	    							"S01BeforeDinner <> '' OR " +
	    							"S01AfterDinner <> '' OR " +
	    							"S01BeforeSleep <> '')" +
	    				 " ORDER BY S01Date";
	    
	    return GetDBHelper().rawQuery(sql, new String[] { String.valueOf(StartDate), String.valueOf(EndDate) });
	}
	
	/**
	 * Same pattern over four columns, morning and evening sys and dia; pulse and memo are neither
	 * selected nor tested, so a day with only pulse values is not returned.
	 */
	public Cursor getUserTestResultS02ToSend(String StartDate, String EndDate){
	    String sql = "SELECT S02Date," + 
	    						"CASE WHEN S02MorningSys = '' THEN '-' ELSE S02MorningSys END AS S02MorningSys," +
	    						"CASE WHEN S02MorningDia = '' THEN '-' ELSE S02MorningDia END AS S02MorningDia," +
	    						"CASE WHEN S02EveningSys = '' THEN '-' ELSE S02EveningSys END AS S02EveningSys," +
	    						"CASE WHEN S02EveningDia = '' THEN '-' ELSE S02EveningDia END AS S02EveningDia" +
	    				 " FROM " + tblInfoUserTestResultS02 +
	    				 " WHERE S02Date >= ?" +
	    				 " AND S02Date <= ?" + 
	    				 " AND (S02MorningSys <> ''" +
	    				 " OR S02MorningDia <> ''" +
	    				 " OR S02EveningSys <> ''" +
	    				 " OR S02EveningDia <> '')" +
	    				 " ORDER BY S02Date";
	    
	    return GetDBHelper().rawQuery(sql, new String[] { String.valueOf(StartDate), String.valueOf(EndDate) });
	}
	
	// Start Alarm Manager Table
	public void setDefaultAlarmManager(){
		try {
			GetDBHelper().beginTransaction();
			String SQL = "INSERT INTO " + tblInfoAlarmManager
				+ "(Type, Name, Time, IsOnOff) VALUES (?, ?, ?, ?);";
			// Compiled once and rebound on each pass; clearBindings after every insert keeps one
			// row's values from carrying into the next.
			SQLiteStatement st = GetDBHelper().compileStatement(SQL);
			
			for(int i = 0 ; i < 11 ; i ++){
				// Defaults set before the switch: AfterDinner (case 6) and Evening (case 10) keep
				// 19:30, and cases 0 and 8 keep the name AllSetting.
				String time = "19:30";
				String s = "AllSetting";
				String type = "Null";
				
				switch (i) {
				case 0:{time = "00:00"; type = "S01"; break;}
				case 1:{s = "BeforeBreakfast"; time = "08:30"; type = "S01"; break;}
				case 2:{s = "AfterBreakfast"; time = "09:30"; type = "S01"; break;}
				case 3:{s = "BeforeLunch"; time = "11:30"; type = "S01"; break;}
				case 4:{s = "AfterLunch"; time = "12:30"; type = "S01"; break;}
				case 5:{s = "BeforeDinner"; time = "18:30"; type = "S01"; break;}
				case 6:{s = "AfterDinner"; type = "S01"; break;}
				case 7:{s = "BeforeSleep"; time = "21:30"; type = "S01"; break;}
				case 8:{time = "00:00"; type = "S02"; break;}
				case 9:{s = "Morning"; time = "08:30"; type = "S02"; break;}
				case 10:{s = "Evening"; type = "S02"; break;}
				default: s = "Null"; time = "00:00"; break;
				}
				
				st.bindString(1, type);
				st.bindString(2, s);
				st.bindString(3, time);
				st.bindLong(4, 0);
				st.executeInsert();
				st.clearBindings();
			}
			
			// Marks the batch as successful, so endTransaction commits all eleven inserts
			// together.
			GetDBHelper().setTransactionSuccessful();
			GetDBHelper().endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every S01 row, including its AllSetting master row; the caller closes the cursor.
	 */
	public Cursor getS01AlarmManagerValues(){
		String s01Query = "SELECT * FROM " + tblInfoAlarmManager + 
						" WHERE Type = 'S01'";
		return GetDBHelper().rawQuery(s01Query, null);
	}
	
	/**
	 * Matches on both Name and Type, so an S02 row with the same name is left unchanged.
	 */
	public void updateS01AlarmIsOnOff(String notiType, int IsOnOff) {
		ContentValues values = new ContentValues();
		values.put("IsOnOff", IsOnOff);
		GetDBHelper().update(tblInfoAlarmManager, values, "Name = ? AND Type = ?", new String[] { notiType, "S01" });	
	}
	
	/**
	 * The where clause matches on Name alone, so any row of either Type with that name receives
	 * the new time.
	 */
	public void updateS01AlarmTime(String notiType, String time) {
		ContentValues values = new ContentValues();
		values.put("Time", time);
		GetDBHelper().update(tblInfoAlarmManager, values, "Name = ?", new String[] { notiType });	
	}
	
	/**
	 * Only Name and Time are selected; the caller closes the cursor.
	 */
	public Cursor selectS01AlarmState(String notiType){
		String query = "SELECT Name, Time" +
						" FROM " + tblInfoAlarmManager +
						" WHERE Type = 'S01' AND Name = ?";

		return GetDBHelper().rawQuery(query, new String[] { String.valueOf(notiType) });
	}
	
	/**
	 * Reads Time from the first matching S01 row and returns "" when no S01 alarm has that name.
	 */
	public String getTimeS01Alarm(String notiType){
		String timeValue = "";
		String query = "SELECT Time" +
						" FROM " + tblInfoAlarmManager +
						" WHERE Type = 'S01' AND Name = ?";

		Cursor c = GetDBHelper().rawQuery(query, new String[] { String.valueOf(notiType) });
		c.moveToFirst();
		
		if(c.getCount() > 0){
			timeValue = c.getString(c.getColumnIndex("Time"));
		}

		if(!c.isClosed()) c.close();
		
		return timeValue;
	}
	
	/**
	 * Every S02 row, including its AllSetting master row; the caller closes the cursor.
	 */
	public Cursor getS02AlarmManagerValues(){
		String s02Query = "SELECT * FROM " + tblInfoAlarmManager + 
						" WHERE Type = 'S02'";
		return GetDBHelper().rawQuery(s02Query, null);
	}
	
	/**
	 * Matches on Name and Type S02, so S01 rows are unaffected.
	 */
	public void updateS02AlarmIsOnOff(String notiType, int IsOnOff) {
		ContentValues values = new ContentValues();
		values.put("IsOnOff", IsOnOff);
		GetDBHelper().update(tblInfoAlarmManager, values, "Name = ? AND Type = ?", new String[] { notiType, "S02" });	
	}
	
	public Cursor selectS02AlarmState(String notiType){
		String query = "SELECT Name, Time" +
						" FROM " + tblInfoAlarmManager +
						" WHERE Type = 'S02' AND Name = ?";

		return GetDBHelper().rawQuery(query, new String[] { String.valueOf(notiType) });
	}
	
	/**
	 * Same lookup as getTimeS01Alarm but limited to Type S02; returns "" when nothing matches.
	 */
	public String getTimeS02Alarm(String notiType){
		String timeValue = "";
		String query = "SELECT Time" +
						" FROM " + tblInfoAlarmManager +
						" WHERE Type = 'S02' AND Name = ?";

		Cursor c = GetDBHelper().rawQuery(query, new String[] { String.valueOf(notiType) });
		c.moveToFirst();
		
		if(c.getCount() > 0){
			timeValue = c.getString(c.getColumnIndex("Time"));
		}

		if(!c.isClosed()) c.close();
		
		return timeValue;
	}
	
	/**
	 * Returns enabled slot alarms whose type also has its AllSetting master row on. For example,
	 * with the S01 master at 1 and BeforeLunch at 1, BeforeLunch is returned; with the S02 master
	 * at 0, Morning is left out even when it is on. The lower-case "type" still matches because
	 * SQLite column names ignore case.
	 */
	public Cursor getAlarmManagerEnable(){
		String allSettingQuery = "SELECT * FROM " + tblInfoAlarmManager +
									" WHERE IsOnOff = 1" +
									" AND Name <> 'AllSetting'" +
									" AND type IN (SELECT Type FROM " + tblInfoAlarmManager + " WHERE Name = 'AllSetting' AND IsOnOff = 1)";
		return GetDBHelper().rawQuery(allSettingQuery, null);
	}
	

	// Start Bluetooth Device List Table
	public void insertBluetoothDeviceList(String name, String address, String manufacture, String type){
		ContentValues contentValues = new ContentValues();
		contentValues.put("Name", name);
		contentValues.put("Address", address);
		contentValues.put("Manufacture", manufacture);
		contentValues.put("Type", type);
		
		String sql = "SELECT * FROM " + tblInfoBluetoothDeviceList + " WHERE Address = ?";
		Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(address) });
		cursor.moveToFirst();
		
		if(cursor.getCount() == 0)
		{
			GetDBHelper().insert(tblInfoBluetoothDeviceList, null, contentValues);
			if(!cursor.isClosed()) cursor.close();
		}else{
			GetDBHelper().update(tblInfoBluetoothDeviceList, contentValues, "Address = ?", new String[]{address});
			if(!cursor.isClosed()) cursor.close();
		}
	}
	/**
	 * Removes every device row of that type.
	 */
	public void deleteBluetoothDeviceList(String type){
		GetDBHelper().delete(tblInfoBluetoothDeviceList, "Type = ?", new String[]{type});
	}
	/**
	 * Reports only whether at least one device of the type is registered; try-with-resources
	 * closes the cursor, and any exception results in false.
	 */
	public boolean getBluetoothDeviceList(String type){
		String selectQuery = "SELECT Name" +
							" FROM " + tblInfoBluetoothDeviceList +
							" WHERE Type = ?";
		try (Cursor cursor = GetDBHelper().rawQuery(selectQuery, new String[] { String.valueOf(type) })) {
			cursor.moveToFirst();
			return cursor.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Only the first matching row is read, so the list holds at most one device and is empty when
	 * none of that type exists.
	 */
	public ArrayList<BluetoothDeviceRegisterData> getBluetoothDeviceInfo(String type){
		ArrayList<BluetoothDeviceRegisterData> registerDevice = new ArrayList<>();
		String sql = "SELECT * FROM " + tblInfoBluetoothDeviceList + " WHERE Type = ?";
		Cursor cursor = GetDBHelper().rawQuery(sql, new String[] { String.valueOf(type) });
		cursor.moveToFirst();
		if(cursor.getCount() > 0){
			registerDevice.add(new BluetoothDeviceRegisterData(cursor.getString(cursor.getColumnIndex("Name")), cursor.getString(cursor.getColumnIndex("Manufacture"))));
		}
		if(!cursor.isClosed()) cursor.close();
		
		return registerDevice;
	}
	/**
	 * Renames every device row of the given type, not just one.
	 */
	public void updateBluetoothDeviceName(String name, String type){
		ContentValues contentValues = new ContentValues();
        contentValues.put("Name", name);

        GetDBHelper().update(tblInfoBluetoothDeviceList, contentValues, "Type = ?", new String[] { String.valueOf(type) });
	}
	
	// Start Hospital Branch Table
	public void insertHospitalBranchList(int appCode, String branchName, String DBName){
		String sql = "SELECT * FROM " + tblInfoAppCodeList + " WHERE AppCode = " + appCode;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("AppCode", appCode);
		contentValues.put("BranchName", branchName);
		contentValues.put("DBName", DBName);
		contentValues.put("IsSelected", 0);
		
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
		// getCount alone decides the path, so the cursor is never moved here.
		if(cursor.getCount() == 0)
			GetDBHelper().insert(tblInfoAppCodeList, null, contentValues);
		else
			GetDBHelper().update(tblInfoAppCodeList, contentValues, "AppCode = ?", new String[] { String.valueOf(appCode) });
			
		if(!cursor.isClosed()) cursor.close();
	}
	
	/**
	 * True when at least one branch row has IsSelected = 1.
	 */
	public boolean getActiveHospital(){
		String sql = "SELECT * FROM " + tblInfoAppCodeList + " WHERE IsSelected = 1";
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
		cursor.moveToFirst();
		
		boolean result = false;
		if(cursor.getCount() != 0) result = true;
		if(!cursor.isClosed()) cursor.close();
		
		return result;
	}
	
	/**
	 * Clears every selection first, then marks the one AppCode. An appCode with no row leaves no
	 * branch selected, and getActiveHospitalAppCode then falls back to defaultAppCode.
	 */
	public void setActiveHospital(int appCode){
		//Initialize All Hospital isSelected Value
		ContentValues allContentValues = new ContentValues();
		allContentValues.put("IsSelected", 0);
		// A null where clause makes this update apply to every row in the table.
		GetDBHelper().update(tblInfoAppCodeList, allContentValues, null, null);
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("IsSelected", 1);
		GetDBHelper().update(tblInfoAppCodeList, contentValues, "AppCode = ?", new String[] { String.valueOf(appCode) });	
	}
	
	/**
	 * Returns null when no branch is selected, and the first selected row's DBName otherwise.
	 */
	public String getActiveHospitalDBName(){
		String DBName = null;
		String sql = "SELECT DBName FROM " + tblInfoAppCodeList + " WHERE IsSelected = 1";
	    Cursor cursor = GetDBHelper().rawQuery(sql, null);
	    cursor.moveToFirst();
	    
	    if(cursor.getCount() > 0) DBName = cursor.getString(cursor.getColumnIndex("DBName"));
	    if(!cursor.isClosed()) cursor.close();
	     
		return DBName;
	}
	
	/**
	 * Falls back to the app_code resource value when no branch is selected;
	 * getActiveHospitalAppCodeFromBranch runs the same query but falls back to 0.
	 */
	public int getActiveHospitalAppCode(){
		int appCode = defaultAppCode;
		
		String sql = "SELECT AppCode FROM " + tblInfoAppCodeList + " WHERE IsSelected = 1";
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
	    cursor.moveToFirst();
	    
	    if(cursor.getCount() > 0) appCode = cursor.getInt(cursor.getColumnIndex("AppCode"));
	    if(!cursor.isClosed()) cursor.close();

		return appCode;
	}
	
	/**
	 * Returns "" rather than null when no branch is selected.
	 */
	public String getActiveHospitalName(){
		String sql = "SELECT BranchName FROM " + tblInfoAppCodeList + " WHERE IsSelected = 1";
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
	    cursor.moveToFirst();
		
		String name = "";
		if(cursor.getCount() > 0) name = cursor.getString(cursor.getColumnIndex("BranchName"));
		if(!cursor.isClosed()) cursor.close();
		
		return name;
	}
	
	/**
	 * Returns null when no row has that AppCode.
	 */
	public String getHospitalDBNameFromAppCode(int appCode){
		String DBName = null;
		String sql = "SELECT DBName FROM " + tblInfoAppCodeList + " WHERE AppCode = " + appCode;
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
	    cursor.moveToFirst();
	    
	    if(cursor.getCount() > 0) DBName = cursor.getString(cursor.getColumnIndex("DBName"));
		if(!cursor.isClosed()) cursor.close();
		
		return DBName;
	}
	
	public String getHospitalNameFromAppCode(int appCode){
		String branchName = null;
		String sql = "SELECT BranchName FROM " + tblInfoAppCodeList + " WHERE AppCode = " + appCode;
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
		cursor.moveToFirst();

		// Replaces each "<br>" in the stored name with a space, so "North<br>Wing" becomes "North
		// Wing"; the pattern has no regex metacharacters, so it matches literally.
		if(cursor.getCount() > 0) branchName = cursor.getString(cursor.getColumnIndex("BranchName")).replaceAll("<br>", " ");
		if(!cursor.isClosed()) cursor.close();
		
		return branchName;
	}
	
	/**
	 * Counts every branch row, giving 0 for an empty table; getCount needs no cursor movement.
	 */
	public int getHospitalBranchCount(){
		String sql = "SELECT * FROM " + tblInfoAppCodeList;
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
		
		int count = cursor.getCount();
		if(!cursor.isClosed()) cursor.close();
		
		return count;
	}
	
	/**
	 * Returns 0 when no branch is selected, which lets callers tell "none chosen" apart from the
	 * resource default used by getActiveHospitalAppCode.
	 */
	public int getActiveHospitalAppCodeFromBranch(){
		String sql = "SELECT AppCode FROM " + tblInfoAppCodeList + " WHERE IsSelected = 1";
		Cursor cursor = GetDBHelper().rawQuery(sql, null);
	    cursor.moveToFirst();
	    
	    int appCode = 0;
	    if(cursor.getCount() > 0) appCode = cursor.getInt(cursor.getColumnIndex("AppCode"));
	    if(!cursor.isClosed()) cursor.close();

		return appCode;
	}
	
	/**
	 * Every branch row with all columns; the caller must close the cursor.
	 */
	public Cursor getHospitalBranchList(){
		String sql = "SELECT * FROM " + tblInfoAppCodeList;
		return GetDBHelper().rawQuery(sql, null);
	}
}
