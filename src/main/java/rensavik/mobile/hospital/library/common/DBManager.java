/*
 * Stores and reads the app's local records in one SQLite database: user accounts, reception
 * entries of several kinds (M, H, C, Q), their test results, images, reports, messages, settings
 * and a copy of shared preferences, plus reference tables loaded from server JSON. Methods that
 * touch the database reach it through GetDBHelper, which asks the single DBOpenHelper field for
 * the writable database; that helper is the only state the class keeps. Most writers follow one
 * pattern: select by a server-side key, then insert when no row comes back or update when one
 * does. Methods returning a Cursor leave it open for the caller to close, while the others close
 * their own. Child tables are linked by hand through parent ids, so deletions look those ids up
 * first and remove parent rows after.
 */
package rensavik.mobile.hospital.library.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {

	/**
	 * Threshold for NeedToResetDatabase, compared as text with the stored DatabaseVersion through
	 * String.compareTo, character by character; for example "0.2.9" sorts below "0.3.0" and
	 * triggers a reset, while "0.3.0" itself does not.
	 */
	private final String databaseBetaVersion = "0.3.0";

    /**
     * Table names used throughout: each is concatenated into raw SQL or passed to insert, update
     * and delete, so changing a value here redirects every method that uses the field. A few
     * queries spell LibraryTest, InfoTestResult and LibraryTestInformation as literals, and
     * createCommonDBTable names its tables directly, so a rename here does not reach those places.
     */
    private final String tblLibraryTest = "LibraryTest";
    private final String tblLibraryHospitalCustom = "LibraryHospitalCustom";
    private final String tblLibraryTestCategory = "LibraryTestCategory";
    private final String tblLibraryTestMappingCode = "LibraryTestMappingCode";
    private final String tblInfoReceptionM = "InfoReceptionM";
    private final String tblInfoReceptionMImage = "InfoReceptionMImage";
    private final String tblInfoReceptionH = "InfoReceptionH";
    private final String tblInfoReceptionC = "InfoReceptionC";
    private final String tblInfoReceptionCItem = "InfoReceptionCItem";
    private final String tblInfoCheckUpReport = "InfoCheckUpReport";
    private final String tblInfoTestResult = "InfoTestResult";
    private final String tblInfoNotice = "InfoNotice";
    private final String tblInfoSettings = "InfoSettings"; 
    private final String tblInfoUser = "InfoUser";
    private final String tblInfoVersion = "InfoVersion";
    private final String tblInfoTempTestResult = "InfoTempTestResult";
    private final String tblInfoQRReport = "InfoQRReport";
    private final String tblInfoReportURL = "InfoReportURL";
    private final String tblLibraryReportCategory = "LibraryReportCategory";
    private final String tblLibraryReportMappingCode = "LibraryReportMappingCode";
    private final String tblInfoMimeType = "InfoMimeType";
    private final String tblInfoDoctor = "InfoDoctor";
    private final String tblInfoHWMessageFrom = "InfoHWMessageFrom";
    private final String tblInfoHWMessage = "InfoHWMessage";
    private final String tblInfoReceptionCRoomStatus = "InfoReceptionCRoomStatus";
    
    private final String tblInfoHospitalDetail = "InfoHospitalDetail";
    private final String tblLibraryTestInformation = "LibraryTestInformation";
    
    private final String tblInfoReserve = "InfoReserve";
    private final String tblInfoPDFReport = "InfoPDFReport";
    
    private final String tblInfoReceptionQ = "InfoReceptionQ";
    private final String tblInfoReceptionQNoti = "InfoReceptionQNoti";
    private final String tblInfoReceptionQWait = "InfoReceptionQWait";
    private final String tblInfoReceptionQRoom = "InfoReceptionQRoom";
    
    private final String tblSharedPrefUtil = "SharedPrefUtil";
    
    /**
     * Sole state of the manager; set once in the constructor and used by GetDBHelper for each
     * database call.
     */
    private DBOpenHelper helper;
 
    /**
     * The schema version is fixed at 16 here rather than taken from the caller; together with the
     * name it is handed to DBOpenHelper.
     */
    public DBManager(Context context, String dbName) {
    	int dbVersion = 16;
    	helper = new DBOpenHelper(context, dbName, dbVersion); 
    }
 
    /**
     * Same effect as the constructor: each call creates a new manager with its own DBOpenHelper,
     * and nothing is shared between calls.
     */
    public static DBManager open(Context context, String dbName) {
        return new DBManager(context, dbName);
    }
 
    /**
     * Despite the name, returns the writable SQLiteDatabase rather than the helper; the methods
     * below call it anew for every statement instead of holding the database in a field.
     */
    public SQLiteDatabase GetDBHelper() {
        return helper.getWritableDatabase();
    }
    
    /**
     * Writes a row to InfoVersion with no existence check. The readers of that table
     * (NeedToResetDatabase, UpdateVersion, UpdateNoticeVersion, UpdateAppClassification and the
     * getters) look only at the first row returned, so a second call adds a row those readers do
     * not see.
     */
    public void SetInitialVersion(String applicationVersion, String databaseVersion, String noticeVersion, String appClassification, String useReservation)
    {  	
    	ContentValues values = new ContentValues();
    	
    	values.put("ApplicationVersion", applicationVersion);
    	values.put("DatabaseVersion", databaseVersion);    	
    	values.put("NoticeVersion", noticeVersion);
    	values.put("AppClassification", appClassification);
    	values.put("UseReservation", useReservation);
    	
    	GetDBHelper().insert(this.tblInfoVersion, null, values);
    }
    
    /**
     * InfoSettings is kept as a one-row table: the old row is removed first, and SetSettingsValue
     * and SetSettingsTextValue later update with no WHERE clause, which reaches exactly this row.
     */
    public void SetDefaultSettingsValue()
    {
    	//이전 자료가 있으면 사라짐
    	GetDBHelper().delete(this.tblInfoSettings, null, null);
    	
    	ContentValues values = new ContentValues();
    	
    	// Flags are stored as 0 or 1; the backup time starts as the placeholder "-", the PIN as an
    	// empty string, and both push alarm flags start at 1.
    	values.put("UseAutoBackup", 0); //자동백업 사용여부
    	values.put("UseLastManualBackupTime", "-");//마지막 수동백업 일시
        values.put("UseLock", 0); //PIN사용여부
        values.put("LockPassword", "");//PIN비밀번호        
        values.put("UsePushAlarm", 1); //Push알람사용        
        values.put("UsePushAlarmSmartCheckup", 1); //스마트검진예약알림
    	GetDBHelper().insert(this.tblInfoSettings, null, values);
    }
    
    /**
     * Same delete-then-insert as SetDefaultSettingsValue, but every column is copied from the
     * given model, so the table ends with exactly one row holding the model's values.
     */
    public void setPreviousSettingsValue(InfoSettingsModel settingsModel)
    {
    	//기존 데이터를 삭제하고
    	GetDBHelper().delete(this.tblInfoSettings, null, null);
    	
    	//이전 값을 다시 delete 전 값으로
    	ContentValues values = new ContentValues();

    	values.put("UseAutoBackup", settingsModel.getUseAutoBackup()); //자동백업 사용여부
    	values.put("UseLastManualBackupTime", settingsModel.getUseLastManualBackupTime());//마지막 수동백업 일시
        values.put("UseLock", settingsModel.getUseLock()); //PIN사용여부
        values.put("LockPassword", settingsModel.getLockPassword());//PIN비밀번호
        values.put("UsePushAlarm", settingsModel.getUsePushAlarm()); //Push알람사용
        values.put("UsePushAlarmSmartCheckup", settingsModel.getUsePushAlarmSmartCheckup()); //스마트검진예약알림
    	GetDBHelper().insert(this.tblInfoSettings, null, values);
    }
    
    /**
     * Runs only when NeedToResetDatabase finds a stored DatabaseVersion below the threshold; with
     * an empty InfoVersion nothing happens.
     */
    public void ResetDatabase()
    {
    	if(NeedToResetDatabase()) {
            // Columns are added before the wipe so InfoTestResult and LibraryTest carry
            // MappingCode and EDICode afterwards, which insertTestResult and insertLibraryTest
            // write. After the wipe InfoVersion is empty, so NeedToResetDatabase returns false and
            // UpdateVersion has nothing to compare until SetInitialVersion writes a row again.
            addColumn();

            // Only version, settings and record tables are cleared; library, notice, checkup,
            // message and hospital tables keep their rows.
            GetDBHelper().delete(this.tblInfoVersion, null, null);
            GetDBHelper().delete(this.tblInfoSettings, null, null);
            GetDBHelper().delete(this.tblInfoReceptionM, null, null);
            GetDBHelper().delete(this.tblInfoReceptionMImage, null, null);
            GetDBHelper().delete(this.tblInfoReceptionH, null, null);
            GetDBHelper().delete(this.tblInfoTestResult, null, null);
    	}
    }

    /**
     * Removes the image rows of every record at once; the files named by ImagePath are not touched
     * here.
     */
    public void deleteInfoReceptionImage() {
    	GetDBHelper().delete(this.tblInfoReceptionMImage, null, null);
    }

    /**
     * Blanks ReportPath on every checkup report that has one while keeping the rows and their
     * ReportKey, so updateReportKey finds them again and updateReportPath can refill the path.
     */
    public void deleteInfoCheckUpReportPath() {
        ContentValues values = new ContentValues();

        values.put("ReportPath", "");

        String updateQuery = "UPDATE "+tblInfoCheckUpReport+" SET ReportPath = '' WHERE ReportPath IS NOT NULL";
        GetDBHelper().execSQL(updateQuery);
    }
    
    /**
     * Reads the first InfoVersion row; an empty table gives false. Example: stored "0.2.5"
     * compared with "0.3.0" gives a negative result, so true; stored "0.3.0" or "0.4.0" gives
     * false.
     */
    private boolean NeedToResetDatabase()
    {
    	//Version Table에서 DB Version 확인해서
    	String strQuery = "SELECT * FROM " + this.tblInfoVersion;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	boolean result = false;
    	
    	if(cursor.getCount() > 0)
    	{
    	    if(cursor.getString(cursor.getColumnIndex("DatabaseVersion")).compareTo(databaseBetaVersion) < 0)
                result = true;
        }
    	
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	//'0.3.0' 과 비교해서 작으면 true를 리턴해준다.
    	return result;
    }
    
    /**
     * Drops every buffered fragment in InfoTempTestResult, including those of results
     * CheckTempResult has not finished joining, so their later fragments start over from an empty
     * buffer.
     */
    public void DeleteTempTable()
    {
    	GetDBHelper().delete(this.tblInfoTempTestResult, null, null);    	
    }
    
    /**
     * Schema patch for databases made before these columns existed. Each SELECT * is run only to
     * read the column names from the cursor, which are available even on an empty table;
     * getColumnIndex below zero means the column is missing. Because every ALTER is guarded,
     * running this again adds nothing.
     */
    private void addColumn()
    {
    	//TestResult Table에 MappingCode 컬럼 추가    	
    	String rawQuery = "SELECT * FROM " + this.tblInfoTestResult;    	
    	Cursor cursor = GetDBHelper().rawQuery(rawQuery, null);    	
    	// Both checks read the column list of a query made before either ALTER, so the second
    	// check is not affected by the first.
    	if(cursor.getColumnIndex("MappingCode")<0)
    	{
    		GetDBHelper().execSQL("ALTER TABLE " + this.tblInfoTestResult + " ADD COLUMN MappingCode TEXT;");
    	}
    	//TestResult Table에 EDICode 컬럼 추가
    	if(cursor.getColumnIndex("EDICode")<0)
    	{
    		GetDBHelper().execSQL("ALTER TABLE " + this.tblInfoTestResult + " ADD COLUMN EDICode TEXT;");
    	}
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	//LibraryTest Table에 EDICode 컬럼 추가
    	String rawQuery2 = "SELECT * FROM " + this.tblLibraryTest;    	
    	// LibraryTest gets EDICode the same way, through its own query and cursor.
    	Cursor cursor2 = GetDBHelper().rawQuery(rawQuery2, null);
    	if(cursor2.getColumnIndex("EDICode")<0)
    	{
    		GetDBHelper().execSQL("ALTER TABLE " + this.tblLibraryTest + " ADD COLUMN EDICode TEXT;");
    	}
    	
    	if(!cursor2.isClosed())
    		cursor2.close();
    }

    /**
     * Gender arrives as a code: "0" is stored as "F" and any other value as "M"; a null gender
     * throws a NullPointerException before anything is written.
     */
    public void insertInfoUser(String name, String birthDate, String phoneNumber, String gender, String kmcci, String kmcdi, int isChild, int isActive, int isMainAccount, String legRepUniqueKey) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("BirthDate", birthDate);
        values.put("PhoneNumber", phoneNumber);
        values.put("Gender", gender.equals("0") ? "F" : "M");
        values.put("KMCCI", kmcci);
        values.put("KMCDI", kmcdi);
        values.put("IsChild", isChild);
        values.put("IsActive", isActive);
        values.put("IsMainAccount", isMainAccount);
        values.put("LegRepUniqueKey", legRepUniqueKey);

        GetDBHelper().insert(this.tblInfoUser, null, values);
    }

    /**
     * Same columns as insertInfoUser, but gender is written exactly as passed, with no mapping
     * from "0".
     */
    public void insertInfoUserRestore(String name, String birthDate, String phoneNumber, String gender, String kmcci, String kmcdi, int isChild, int isActive, int isMainAccount, String legRepUniqueKey) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("BirthDate", birthDate);
        values.put("PhoneNumber", phoneNumber);
        values.put("Gender", gender);
        values.put("KMCCI", kmcci);
        values.put("KMCDI", kmcdi);
        values.put("IsChild", isChild);
        values.put("IsActive", isActive);
        values.put("IsMainAccount", isMainAccount);
        values.put("LegRepUniqueKey", legRepUniqueKey);

        GetDBHelper().insert(this.tblInfoUser, null, values);
    }

    /**
     * Matches rows by IsMainAccount, not by UserId: with isMainAccount 1 every main-account row is
     * overwritten, and with 0 every sub account receives these same values. Gender is written as
     * passed.
     */
    public void updateInfoUserRestore(String name, String birthDate, String phoneNumber, String gender, String kmcci, String kmcdi, int isChild, int isActive, int isMainAccount, String legRepUniqueKey) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("BirthDate", birthDate);
        values.put("PhoneNumber", phoneNumber);
        values.put("Gender", gender);
        values.put("KMCCI", kmcci);
        values.put("KMCDI", kmcdi);
        values.put("IsChild", isChild);
        values.put("IsActive", isActive);
        values.put("IsMainAccount", isMainAccount);
        values.put("LegRepUniqueKey", legRepUniqueKey);

        GetDBHelper().update(this.tblInfoUser, values, "IsMainAccount = ?", new String[] { String.valueOf(isMainAccount) });
    }

    /**
     * Returns every user row; the caller owns the open cursor and has to close it.
     */
    public Cursor GetUserInformation() {
        String strQuery = "SELECT * FROM " + this.tblInfoUser;
        return GetDBHelper().rawQuery(strQuery, null);
    }

    /**
     * Stores a square thumbnail, not the picture: ThumbnailUtils.extractThumbnail scales and
     * centre-crops the bitmap to DataUtil.ApplyDimension(80) on each side, and that result is
     * compressed to JPEG at quality 100 into ImageBitmapThumb. The width, height and path kept
     * alongside describe the full image, which stays wherever imagePath points.
     */
    public void insertImage(Bitmap imageBitmap, int imageWidth, int imageHeight, String imageTag, String hwResultId, String imagePath) {

        ContentValues values = new ContentValues();
        values.put("HWResultId", hwResultId);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        Bitmap resized = ThumbnailUtils.extractThumbnail(imageBitmap, DataUtil.ApplyDimension(80), DataUtil.ApplyDimension(80));
        ByteArrayOutputStream baosR = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 100, baosR);

        values.put("ImageTag", imageTag);
        values.put("ImageWidth", imageWidth);
        values.put("ImageHeight", imageHeight);
        values.put("ImageBitmapThumb", baosR.toByteArray());
        values.put("ImagePath", imagePath);

        GetDBHelper().insert(this.tblInfoReceptionMImage, null, values);
    }

    /**
     * Get-or-create for a message sender keyed on AppCode and ServerDoctorId. Returns the stored
     * HWMsgFromId when a row exists, otherwise the new row id from insert cast to int, which is -1
     * if the insert fails. IsPush is written only on creation; an existing sender keeps its old
     * value.
     */
    public int insertHWMessageFrom(String appCode, String serverDoctorId, int isPush) {
        ContentValues values = new ContentValues();
        values.put("AppCode", appCode);
        values.put("ServerDoctorId", serverDoctorId);
        values.put("IsPush", isPush);

        String strQuery = "SELECT * FROM " + this.tblInfoHWMessageFrom + " WHERE AppCode = ? AND ServerDoctorId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(appCode), String.valueOf(serverDoctorId) });
        cursor.moveToFirst();

        int HwMsgFromId = 0;
        if(cursor.getCount() == 0) {
            HwMsgFromId = (int)GetDBHelper().insert(this.tblInfoHWMessageFrom, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else
        {
            HwMsgFromId = cursor.getInt(cursor.getColumnIndex("HWMsgFromId"));

            if(!cursor.isClosed())
                cursor.close();
        }

        return HwMsgFromId;
    }

    /**
     * Duplicates are detected by WriteDate and Contents alone, regardless of sender or user: a
     * second message with the same text at the same time returns 0 and is not stored. A new row
     * returns its row id, or -1 when the insert fails.
     */
    public int insertHWMessage(int hwMsgFromId, String contents, String writeDate, int isMyMessage, String cType, int isNew, String msgId, int userId) {
        String strQuery = "SELECT * FROM " + this.tblInfoHWMessage + " WHERE WriteDate = ? AND Contents = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(writeDate), String.valueOf(contents) });
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
        {
            //이미 있는 데이터
            cursor.close();
            return 0;
        }else
        {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("HWMsgFromId", hwMsgFromId);
            values.put("WriteDate", writeDate);
            values.put("Contents", contents);
            values.put("IsMyMessage", isMyMessage);
            values.put("CType", cType);
            values.put("IsNew", isNew);
            values.put("MsgId", msgId);
            values.put("UserId", userId);

            return (int)GetDBHelper().insert(this.tblInfoHWMessage, null, values);
        }
    }

    /**
     * Removes the sender row and all of its messages; the id arrives as a string and is matched
     * against both tables.
     */
    public void deleteHWMessageAll(String hwMsgFromId) {
        GetDBHelper().delete(this.tblInfoHWMessageFrom, "HWMsgFromId = ?", new String[] { String.valueOf(hwMsgFromId) });
        GetDBHelper().delete(this.tblInfoHWMessage, "HWMsgFromId = ?", new String[] { String.valueOf(hwMsgFromId) });
    }

    /**
     * Deletes one message by its HWMsgId, whatever its CType.
     */
    public void deleteHWMessageImage(int hwMessageId) {
        GetDBHelper().delete(this.tblInfoHWMessage, "HWMsgId = ?", new String[] { String.valueOf(hwMessageId) });
    }

    /**
     * Deletes messages of one sender whose Contents equals imagePath exactly, so any message row
     * storing that text is removed.
     */
    public void deleteHWMessageImage(int hwMsgFromId, String imagePath) {
        GetDBHelper().delete(this.tblInfoHWMessage, "Contents = ? AND HWMsgFromId = ?", new String[] { imagePath, String.valueOf(hwMsgFromId) });
    }

    /**
     * Marks every message from this sender as read by setting IsNew to 0, for all users.
     */
    public void SetOldHWMessage(int hwMsgFromId)
    {
        String hwMsgFromIdText = String.format(Locale.getDefault(), "%d", hwMsgFromId);

        ContentValues values = new ContentValues();
        values.put("IsNew", 0);

        GetDBHelper().update(this.tblInfoHWMessage, values, "HWMsgFromId = ?",
                new String[] { hwMsgFromIdText });
    }

    /**
     * True when any message of any user still has IsNew = 1.
     */
    public boolean ExistNewHWMessage()
    {
        String strQuery = "SELECT * FROM " + this.tblInfoHWMessage + " WHERE IsNew=1";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        boolean result = false;
        if(cursor.getCount() > 0)
            result = true;

        if(!cursor.isClosed())//close
            cursor.close();

        return result;
    }
    
    /**
     * The imagePath argument is matched against the ImageTag column, not ImagePath; together with
     * HWResultId it picks the image rows to remove.
     */
    public void DeleteImage(String imagePath, String hwResultId) {
        GetDBHelper().delete(this.tblInfoReceptionMImage, "ImageTag = ? AND HWResultId = ?", new String[] { imagePath, hwResultId });
    }    
    
    /**
     * All image rows of one record; the caller closes the cursor.
     */
    public Cursor getImage(String hwResultId) {
    	
    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionMImage + " WHERE HWResultId = ?";
    	return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId) });
    }
    
    /**
     * URL rows for a company code; insertInfoReportURL adds a row only when this query would
     * return none.
     */
    public Cursor getInfoReportURL(String companyCode)
    {
    	String strQuery = "SELECT * FROM " + this.tblInfoReportURL + " WHERE CompanyCode = ?";
    	return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(companyCode) });
    	
    }
    
    /**
     * Replaces the test categories with the server list, but only when the row counts differ:
     * equal counts return early without comparing contents, so a changed list of the same size is
     * not applied. Example: 12 stored rows and 12 JSON objects skip the update; 13 objects delete
     * all 12 and insert 13.
     */
    public void insertLibraryTestCategory(JSONArray array) {
    	
    	//이전 자료 비교해서 넣거나 안넣거나 함
    	//QUERY
    	//Delete
        //Insert
    	
    	//개수가 같으면 다시 Insert하지 않음
    	String 	strQuery = "SELECT * FROM " + this.tblLibraryTestCategory;	    	
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	if(array.length() == cursor.getCount())
    	{
    		if(!cursor.isClosed())
        		cursor.close();
        	
        	return;
    	}
    	
        String categoryName;
        String categoryNo;
        String isFixed;
    	JSONObject jsonObj;
        // The delete runs before the transaction begins, so it is not part of it; the inserts
        // share one transaction and one compiled statement, rebound for each object.
        GetDBHelper().delete(this.tblLibraryTestCategory, null, null);
        GetDBHelper().beginTransaction();
		SQLiteStatement insertStmt = GetDBHelper().compileStatement("insert into " + this.tblLibraryTestCategory + " (CategoryName, CategoryNo, IsFixed) values (?, ?, ?);");
        // An object missing a key throws JSONException, which is printed and skips just that
        // object; a non-numeric isFixed throws NumberFormatException from Integer.valueOf, which
        // this catch does not handle.
        for (int i=0; i < array.length(); i++) {
        	try {
        		jsonObj = array.getJSONObject(i);
        		
        		categoryName = jsonObj.getString("categoryName");
        		categoryNo = jsonObj.getString("categoryNo");
        		isFixed = jsonObj.getString("isFixed");
        		
        		insertStmt.bindString(1, categoryName);
        		insertStmt.bindString(2, categoryNo);
        		insertStmt.bindLong(3, Integer.valueOf(isFixed));
        		insertStmt.executeInsert();
        		// Bindings are cleared so no value from one object carries over into the next
        		// executeInsert.
        		insertStmt.clearBindings();        		
			} catch (JSONException e) {				
				e.printStackTrace();
			}
        }
        
        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();
        
        if(!cursor.isClosed())
    		cursor.close();
    }

    /**
     * Same count guard as insertLibraryTestCategory, but the count covers the whole table,
     * including custom rows with IsFixed 0 that insertLibraryTestCustom adds. Example: 98 server
     * rows plus 2 custom rows equal a 100-object array and skip the refresh.
     */
    public void insertLibraryTest(JSONArray array) {

        String 	strQuery = "SELECT * FROM " + this.tblLibraryTest;
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        if(array.length() == cursor.getCount())
        {
            if(!cursor.isClosed())
                cursor.close();

            return;
        }

        String libraryCode;
        String EDICode;
        String korName;
        String engName;
        String fullName;
        String categoryNo;
        String itemSequence;

        JSONObject jsonObj;
        // Only server-supplied rows (IsFixed = 1) are removed, so custom tests survive the
        // refresh; every inserted row is marked IsFixed 1 through binding 8.
        GetDBHelper().delete(this.tblLibraryTest, "IsFixed = ?",new String[] { "1" });
        GetDBHelper().beginTransaction();
        SQLiteStatement insertStmt = GetDBHelper().compileStatement(
                "insert into " + this.tblLibraryTest + " (LibraryCode, EDICode, KorName, EngName, FullName, CategoryNo, ItemSequence, IsFixed) values (?, ?, ?, ?, ?, ?, ?, ?);");
        for (int i=0; i < array.length(); i++) {
            try {
                jsonObj = array.getJSONObject(i);

                libraryCode = jsonObj.getString("libraryCode");
                EDICode = jsonObj.getString("ediCode");
                korName = jsonObj.getString("korName");
                engName = jsonObj.getString("engName");
                fullName = jsonObj.getString("fullName");
                categoryNo = jsonObj.getString("categoryNo");
                itemSequence = jsonObj.getString("itemSequence");

                insertStmt.bindString(1, libraryCode);
                insertStmt.bindString(2, EDICode);
                insertStmt.bindString(3, korName);
                insertStmt.bindString(4, engName);
                insertStmt.bindString(5, fullName);
                // categoryNo and itemSequence must be numeric strings; Integer.valueOf throws
                // NumberFormatException otherwise, which the JSONException handler does not catch.
                insertStmt.bindLong(6, Integer.valueOf(categoryNo));
                insertStmt.bindLong(7, Integer.valueOf(itemSequence));
                insertStmt.bindLong(8, 1);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();

        if(!cursor.isClosed())
            cursor.close();
    }
    
    /**
     * Refresh of report categories with the same count guard and full replace as
     * insertLibraryTestCategory; both values are bound as strings.
     */
    public void LibraryReportCategory(JSONArray array) {
      
        String 	strQuery = "SELECT * FROM " + this.tblLibraryReportCategory;
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        if(array.length() == cursor.getCount())
        {
            if(!cursor.isClosed())
                cursor.close();

            return;
        }

        String libraryReportCategoryId;
        String categoryName;
        
        JSONObject jsonObj;
        GetDBHelper().delete(this.tblLibraryReportCategory, null, null);
        GetDBHelper().beginTransaction();
        SQLiteStatement insertStmt = GetDBHelper().compileStatement(
                "insert into " + this.tblLibraryReportCategory + " (LibraryReportCategoryID, CategoryName) values (?, ?);");
        for (int i=0; i < array.length(); i++) {
        	try {
        		jsonObj = array.getJSONObject(i);
        		
        		libraryReportCategoryId = jsonObj.getString("libraryReportCategoryId");
        		categoryName = jsonObj.getString("categoryName");
        		
        		insertStmt.bindString(1, libraryReportCategoryId);
        		insertStmt.bindString(2, categoryName);
        		insertStmt.executeInsert();
        		insertStmt.clearBindings();        		
			} catch (JSONException e) {				
				e.printStackTrace();
			}
        }
        
        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();
        
        if(!cursor.isClosed())
    		cursor.close();
    }

    /**
     * No count guard here: every call removes the server-supplied mappings (IsFixed = 1) of all
     * hospitals and inserts the array, so the array has to cover every hospital that needs
     * mappings. Rows with IsFixed 0 are kept.
     */
    public void insertLibraryTestMappingCode(JSONArray array) {
        String libraryCode;
        String emrCode;
        String hospitalNo;
        String categoryNo;

        JSONObject jsonObj;
        GetDBHelper().delete(this.tblLibraryTestMappingCode,
                "IsFixed = ?", new String[] {"1"});
        GetDBHelper().beginTransaction();
        SQLiteStatement insertStmt = GetDBHelper().compileStatement(
                "insert into " + this.tblLibraryTestMappingCode + " (LibraryCode, EMRCode, HospitalNo, CategoryNo, IsFixed) values (?, ?, ?, ?, ?);");
        for (int i=0; i < array.length(); i++) {
            try {
                jsonObj = array.getJSONObject(i);

                libraryCode = jsonObj.getString("libraryCode");
                emrCode = jsonObj.getString("emrCode");
                hospitalNo = jsonObj.getString("hospitalNo");
                categoryNo = jsonObj.getString("categoryNo");

                insertStmt.bindString(1, libraryCode);
                insertStmt.bindString(2, emrCode);
                insertStmt.bindString(3, hospitalNo);
                insertStmt.bindLong(4, Integer.valueOf(categoryNo));
                insertStmt.bindLong(5, 1);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();
    }

    /**
     * Full replace of the mime-type list with no count guard; an empty array leaves the table
     * empty.
     */
    public void insertInfoMimeType(JSONArray array) {
        String mimeTypeId;
        String mimeType;
        String hospitalName;

        JSONObject jsonObj;
        GetDBHelper().delete(this.tblInfoMimeType,
                null, null);
        GetDBHelper().beginTransaction();
        SQLiteStatement insertStmt = GetDBHelper().compileStatement(
                "insert into " + this.tblInfoMimeType + " (MimeTypeId, MimeType, HospitalName) values (?, ?, ?);");
        for (int i=0; i < array.length(); i++) {
            try {
                jsonObj = array.getJSONObject(i);

                mimeTypeId = jsonObj.getString("mimeTypeId");
                mimeType = jsonObj.getString("mimeType");
                hospitalName = jsonObj.getString("hospitalName");

                insertStmt.bindString(1, mimeTypeId);
                insertStmt.bindString(2, mimeType);
                insertStmt.bindString(3, hospitalName);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();
    }

    /**
     * Replaces one hospital's mappings: rows whose HospitalNo equals the argument are deleted,
     * whatever their IsFixed value, and then the array is inserted.
     */
    public void insertLibraryTestMappingCodeHospital(JSONArray array, String hospitalNo) {
        String libraryCode;
        String emrCode;
        String categoryNo;

        JSONObject jsonObj;
        GetDBHelper().delete(this.tblLibraryTestMappingCode,
                "HospitalNo = ?", new String[] {hospitalNo});
        GetDBHelper().beginTransaction();
        SQLiteStatement insertStmt = GetDBHelper().compileStatement(
                "insert into " + this.tblLibraryTestMappingCode + " (LibraryCode, EMRCode, HospitalNo, CategoryNo, IsFixed) values (?, ?, ?, ?, ?);");
        for (int i=0; i < array.length(); i++) {
            try {
                jsonObj = array.getJSONObject(i);

                libraryCode = jsonObj.getString("libraryCode");
                emrCode = jsonObj.getString("emrCode");
                // hospitalNo is reassigned from each object, so inserted rows carry the JSON's
                // hospital number; if it differs from the argument, those rows fall outside what
                // this method deletes on a later call with the same argument.
                hospitalNo = jsonObj.getString("hospitalNo");
                categoryNo = jsonObj.getString("categoryNo");

                insertStmt.bindString(1, libraryCode);
                insertStmt.bindString(2, emrCode);
                insertStmt.bindString(3, hospitalNo);
                insertStmt.bindLong(4, Integer.valueOf(categoryNo));
                insertStmt.bindLong(5, 1);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GetDBHelper().setTransactionSuccessful();
        GetDBHelper().endTransaction();
    }

    /**
     * True when at least one mapping row exists for the hospital.
     */
    public boolean CheckLibraryTestMappingCode(String hospitalNo)
    {
        String strQuery = "SELECT * FROM " + this.tblLibraryTestMappingCode + " WHERE HospitalNo = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hospitalNo) });
        cursor.moveToFirst();

        boolean result = false;

        if(cursor.getCount() > 0)
        {
            result = true;
        }

        if(!cursor.isClosed())
            cursor.close();

        return result;
    }

    //self test 항목을 Test Library Table에 insert
    public void insertLibraryTestCustom(String libraryCode, String EDICode, String testName, String isFixed, String categoryNo, int maxItemSequence) {

        // Adds a user-defined test row (IsFixed 0) with the sequence number the caller supplies. A
        // row is inserted even when LibraryCode already exists, so the code can appear more than
        // once in LibraryTest.
        String strQuery = "SELECT * FROM " + this.tblLibraryTest + " WHERE LibraryCode = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(libraryCode) });
        cursor.moveToFirst();
        
        ContentValues values = new ContentValues();
        values.put("LibraryCode", libraryCode);
        // Names come from testName when no row with this LibraryCode exists or the isFixed
        // argument is "0"; otherwise the existing row's Korean, English and full names are copied.
        // Example: LibraryCode present and isFixed "1" copies the stored names and ignores
        // testName.
        if (cursor.getCount() == 0 || isFixed.equals("0")) {
        	values.put("KorName", testName);
            values.put("EngName", testName);
            values.put("FullName", testName);
        } else {
        	values.put("KorName", cursor.getString(cursor.getColumnIndex("KorName")));
        	values.put("EngName", cursor.getString(cursor.getColumnIndex("EngName")));
        	values.put("FullName", cursor.getString(cursor.getColumnIndex("FullName")));
        }
        values.put("EDICode", EDICode);
        values.put("CategoryNo", categoryNo);
        values.put("ItemSequence", maxItemSequence);
        values.put("IsFixed", 0);
        GetDBHelper().insert(this.tblLibraryTest, null, values);

        if(!cursor.isClosed())
            cursor.close();
    }

    /**
     * Insert-only: a notice whose ServerNoticeId is already stored is left unchanged, even if
     * title or text differ.
     */
    public void insertNotice(String noticeTitle, String noticeText, String noticeDate, String serverNoticeId, String isDeleted, int noticeClass, int noticeType, int appCode) {
    	
    	//QUERY
        //Insert
    	
        String strQuery = "SELECT * FROM " + this.tblInfoNotice + " WHERE ServerNoticeId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(serverNoticeId) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
        	
        	ContentValues values = new ContentValues();
            values.put("NoticeTitle", noticeTitle);
            values.put("NoticeText", noticeText);
            values.put("NoticeDate", noticeDate);            
            values.put("ServerNoticeId", serverNoticeId);
            values.put("IsDeleted", isDeleted);
            values.put("NoticeClass", noticeClass);            
            values.put("NoticeType", noticeType);
            values.put("AppCode", appCode);
            
            GetDBHelper().insert(this.tblInfoNotice, null, values);
        }
        if(!cursor.isClosed())
    		cursor.close();
    }
    
    /**
     * Removes every notice, after which insertNotice accepts all server ids again.
     */
    public void deleteNotice() {    	
    	GetDBHelper().delete(this.tblInfoNotice, null, null);
    }
    /**
     * Upsert keyed on HWResultId that returns the record's id: the new row id on insert, or the
     * first column of the existing row on update.
     */
    public long insertReceptionM(String receptionMDate, String receptionMTime, String hwResultId, String hospitalName, String doctorName, String memo, String isFixed, String isNew, String noteType, boolean isCustom, boolean isContinuous, int userId) {
    	
    	//QUERY
    	//Insert or Update
    	
    	ContentValues values = new ContentValues();
    	values.put("ReceptionMDate", receptionMDate);
        values.put("HWResultId", hwResultId);
        values.put("HospitalName", hospitalName);
        values.put("DoctorName", doctorName);
        
        // For custom entries IsFixed is left out, so an existing row keeps its flag and a new row
        // gets whatever the table gives an omitted column.
        if (!isCustom) {
        	values.put("IsFixed", isFixed);
        }
        values.put("IsNew", isNew);
        values.put("NoteType", noteType);

        values.put("UserId", userId);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionM + " WHERE HWResultId = ?";
        String[] selectionArgs = new String[] { String.valueOf(hwResultId) };
        Cursor cursor = GetDBHelper().rawQuery(strQuery, selectionArgs);

        // If the cursor comes back closed, the same query is issued once more before it is read.
        if(cursor.isClosed())
        	cursor = GetDBHelper().rawQuery(strQuery, selectionArgs);
        
        cursor.moveToFirst();
        
        long receptionMId = 0;

        // A new record is always written with its time and memo.
        if (cursor.getCount() == 0) {
            values.put("ReceptionMTime", receptionMTime);
            values.put("Memo", memo);
            receptionMId = GetDBHelper().insert(this.tblInfoReceptionM, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
        	
        	// For continuous updates the stored ReceptionMTime and Memo are kept; only the other
        	// fields are rewritten.
        	if (!isContinuous) {
                values.put("ReceptionMTime", receptionMTime);
                values.put("Memo", memo);
            }
        	
            String whereClause = "HWResultId = ?";
            String[] whereArgs = new String[] { cursor.getString(cursor.getColumnIndex("HWResultId")) };
            GetDBHelper().update(this.tblInfoReceptionM, values, whereClause, whereArgs);
            
            // Column 0 of SELECT * is the table's first column, read as the record id;
            // Integer.valueOf throws if it is not numeric.
            receptionMId = Integer.valueOf(cursor.getString(0));
            
            if(!cursor.isClosed())
        		cursor.close();
        }
        
        return receptionMId;
    }
    
    

    /**
     * Replace rather than update: when a header with this HWResultId exists, it and the test
     * results under its old ReceptionHId are deleted and a fresh header is inserted, so test
     * results have to be written under the returned id. The result is the new row id as a string,
     * "-1" if insert fails, or "" if an exception is thrown.
     */
    public String insertReceptionH(String receptionHDate, String receptionHTime, String hwResultId, String hospitalNo, String hospitalName, String isFixed, String isNew, int userId, String resultType) {
        //QUERY
    	//Insert
    	
    	String result = "";

    	try {
	    	ContentValues values = new ContentValues();
	        values.put("ReceptionHDate", receptionHDate);
	        values.put("ReceptionHTime", receptionHTime);
	        values.put("HWResultId", hwResultId);
	        values.put("HospitalNo", hospitalNo);
	        values.put("HospitalName", hospitalName);
	        values.put("IsFixed", isFixed);
	        values.put("IsNew", isNew);
	        values.put("UserId", userId);
	        values.put("ResultType", resultType);

	    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionH + " WHERE HWResultId = ?";
            // try-with-resources closes the cursor even when an exception reaches the outer catch.
            try (Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId) })) {

                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    result = String.valueOf(GetDBHelper().insert(this.tblInfoReceptionH, null, values));
                } else {
                    //이전 자료와 해당 검사결과를 지우고 다시 insert
                    cursor.moveToFirst();
                    String strReceptionHId = cursor.getString(cursor.getColumnIndex("ReceptionHId"));

                    String deleteWhereClause = "HWResultId = ?";
                    String[] deleteWhereArgs = new String[]{hwResultId};
                    GetDBHelper().delete(this.tblInfoReceptionH, deleteWhereClause, deleteWhereArgs);

                    deleteWhereClause = "ReceptionHId = ?";
                    deleteWhereArgs = new String[]{strReceptionHId};
                    // Test results are removed by the old id before the replacement header exists,
                    // so nothing is left pointing at the deleted header.
                    GetDBHelper().delete(this.tblInfoTestResult, deleteWhereClause, deleteWhereArgs);

                    result = String.valueOf(GetDBHelper().insert(this.tblInfoReceptionH, null, values));
                }
            }

	        return result;
    	}catch (Exception ex)
	    {
	    	return result;
	    }
    }

    /**
     * Upsert keyed on HWCheckUpId. The date goes through DataUtil.DashedDate before storing;
     * IsEndedCheckup compares ReceptionCDate as text with a yyyy-MM-dd string, so the stored form
     * has to sort the same way. Returns the new row id, or column 0 of the existing row parsed as
     * an int.
     */
    public int insertReceptionC(String hwCheckUpId, String hospitalNo, String hospitalName, String hospitalTelNum, String receptionCDate, String receptionCTime, String checkUpClassName, int isCompleted, String gender, String patAge, String qType, String receptionStatus, int userId) {
    	
    	//QUERY
    	//Insert or Update

        ContentValues values = new ContentValues();

        values.put("HWCheckUpId", hwCheckUpId);
        values.put("HospitalNo", hospitalNo);
        values.put("HospitalName", hospitalName);
        values.put("HospitalTelNum", hospitalTelNum);
        values.put("ReceptionCDate", DataUtil.DashedDate(receptionCDate));
        values.put("ReceptionCTime", receptionCTime);
        values.put("CheckUpClassName", checkUpClassName);
        values.put("IsCompleted", isCompleted);
        values.put("Gender", gender);
        values.put("PatAge", patAge);
        values.put("QType", qType);
        values.put("ReceptionStatus", receptionStatus);
        values.put("UserId", userId);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();

        int receptionCId = 0;

        if (cursor.getCount() == 0) {
            receptionCId = (int)GetDBHelper().insert(this.tblInfoReceptionC, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
            String whereClause = "HWCheckUpId = ?";
            String[] whereArgs = new String[] { cursor.getString(cursor.getColumnIndex("HWCheckUpId")) };
            GetDBHelper().update(this.tblInfoReceptionC, values, whereClause, whereArgs);

            receptionCId = Integer.valueOf(cursor.getString(0));

            if(!cursor.isClosed())
                cursor.close();
        }

        return receptionCId;
    }
    
    /**
     * Upsert keyed on both ReportKey and HWCheckUpId; an update rewrites key and name but leaves
     * ReportPath as it was, which updateReportPath fills in separately.
     */
    public void updateReportKey(String hwCheckUpId, String reportKey, String reportName) {
    	
    	//key update
    	//Query
    	//Insert or Update
    	
    	String strQuery = "";    			
    	
    	ContentValues values = new ContentValues();
    	values.put("HWCheckUpId", hwCheckUpId);
    	values.put("ReportKey", reportKey);
    	values.put("ReportName", reportName);
    	
    	strQuery = "SELECT * FROM " + this.tblInfoCheckUpReport 
    				 + " WHERE ReportKey = ?" 
    				 + " AND HWCheckUpId = ?";
    	
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(reportKey), String.valueOf(hwCheckUpId) });
    	cursor.moveToFirst();
    	
    	if (cursor.getCount() == 0) {
    		GetDBHelper().insert(this.tblInfoCheckUpReport, null, values);
    	} else {
    		String whereClause = "HWCheckUpId = ? AND ReportKey = ?";
    		String[] whereArgs = new String[] {hwCheckUpId, reportKey};
    		GetDBHelper().update(this.tblInfoCheckUpReport, values, whereClause, whereArgs);
    	}
    	
    	if(!cursor.isClosed()) {
    		cursor.close();
    	}
    }
    
    /**
     * Updates the path on the report row matching both ids; no row is created when none matches.
     */
    public void updateReportPath(String hwCheckUpId, String reportKey, String reportPath) {
    	
    	ContentValues values = new ContentValues();
    	values.put("ReportPath", reportPath);
    	
    	String whereClause = "HWCheckUpId = ? AND ReportKey = ?";
		String[] whereArgs = new String[] {hwCheckUpId, reportKey};
		GetDBHelper().update(this.tblInfoCheckUpReport, values, whereClause, whereArgs);
    }
    
    /**
     * Sets QRReportPath on every QR report with this ReportKey; nothing is inserted.
     */
    public void updateQRReportPath(String reportKey, String qrReportPath) {
    	ContentValues values = new ContentValues();
    	values.put("QRReportPath", qrReportPath);
    	
    	String whereClause = "ReportKey = ?";
		String[] whereArgs = new String[] {reportKey};
		GetDBHelper().update(this.tblInfoQRReport, values, whereClause, whereArgs);
    }
    
    /**
     * Clears the stored path but keeps the report row, so it is still listed and updateReportPath
     * can set a path again.
     */
    public void DeleteCheckupReport(String hwCheckUpId, String reportKey) {
    	
    	ContentValues values = new ContentValues();
    	values.put("ReportPath", "");
    	
    	String whereClause = "HWCheckUpId = ? AND ReportKey = ?";
		String[] whereArgs = new String[] {hwCheckUpId, reportKey};
		GetDBHelper().update(this.tblInfoCheckUpReport, values, whereClause, whereArgs);
    }
    
    /**
     * Unlike DeleteCheckupReport, removes the QR report row itself.
     */
    public void DeleteQRReport(String reportKey) {
    	
        String whereClause = "ReportKey = ?";
		String[] whereArgs = new String[] {reportKey};
		GetDBHelper().delete(this.tblInfoQRReport, whereClause, whereArgs);
    }

    /**
     * All report categories; the caller closes the cursor.
     */
    public Cursor GetCategory() {

        return GetDBHelper().rawQuery("SELECT * FROM " + this.tblLibraryReportCategory,
                null);
    }

    /**
     * The category id is placed into both ON clauses, so B rows are the mapping codes of this
     * category and C supplies its name; A rows match a mapping by TypeCode and CompanyCode. Newest
     * TestDate first.
     */
    public Cursor GetQRReportByCategory(int libraryReportCategoryId) {

        String query = "SELECT A.*, C.CategoryName " +
                " FROM " + this.tblInfoQRReport + " AS A " +
                " JOIN " + this.tblLibraryReportMappingCode + " AS B ON B.LibraryReportCategoryID = " + libraryReportCategoryId +
                " JOIN " + this.tblLibraryReportCategory + " AS C ON C.LibraryReportCategoryID = " + libraryReportCategoryId +
                " WHERE A.TypeCode = B.ReportTypeCode" +
                " AND B.CompanyCode = A.CompanyCode " +
                " ORDER BY A.TestDate DESC";

        return GetDBHelper().rawQuery(query,
                null);
    }

    /**
     * Every pending checkup (IsCompleted 0) of every user.
     */
    public Cursor GetAllReserveItems() {

        return GetDBHelper().rawQuery("SELECT * FROM " + this.tblInfoReceptionC
                        + " WHERE IsCompleted = 0",
                null);
    }

    /**
     * Pending rows for one id, oldest date first.
     */
    public Cursor GetReceptionC(String hwCheckUpId) {

        String query = "SELECT * FROM " + this.tblInfoReceptionC
                + " WHERE IsCompleted = 0" +
                " AND HWCheckUpId = ?" +
                " ORDER BY ReceptionCDate ASC, HWCheckUpId DESC";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(hwCheckUpId) });
    }

    /**
     * Same lookup with a chosen completion flag and newest date first; isCompleted is concatenated
     * as a number.
     */
    public Cursor GetReceptionC(String hwCheckUpId, int isCompleted) {

        String query = "SELECT * FROM " + this.tblInfoReceptionC
                + " WHERE IsCompleted = " + isCompleted +
                " AND HWCheckUpId = ?"+
                " ORDER BY ReceptionCDate DESC, HWCheckUpId DESC";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(hwCheckUpId) });
    }

    /**
     * Returns only HWCheckUpId for one user's checkups with the given flag, newest first; userId
     * is written into the query as a quoted literal.
     */
    public Cursor GetReceptionC(int isCompleted, int userId) {

        String query = "SELECT HWCheckUpId FROM " + this.tblInfoReceptionC
                + " WHERE IsCompleted = " + isCompleted +
                " AND UserId = '" + userId + "'"+
                " ORDER BY ReceptionCDate DESC, HWCheckUpId DESC";

        return GetDBHelper().rawQuery(query,
                null);
    }

    /**
     * Owner of a checkup: defaults to the main account's id, 0 when there is none, and is replaced
     * by the row's UserId when one matches. Errors are printed and the default kept.
     */
    public int GetUserIdFromReceptionC(String hwCheckUpId, int isCompleted) {

        String query = "SELECT UserId FROM " + this.tblInfoReceptionC
                + " WHERE IsCompleted = " + isCompleted +
                " AND HWCheckUpId = ?"+
                " ORDER BY ReceptionCDate DESC, HWCheckUpId DESC";
        // The fallback is looked up first, through a separate query in getUserIdMain.
        int userId = this.getUserIdMain();
        Cursor cursor = null;
        try {
            cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwCheckUpId) });
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(!Objects.requireNonNull(cursor).isClosed())
                cursor.close();
        }

        return userId;
    }

    /**
     * Checks a checkup stored under the combined id hwCheckUpId + "_" + checkNo. No row counts as
     * ended; IsCompleted 1 counts as ended; otherwise it is ended only when ReceptionCDate sorts
     * before today.
     */
    public boolean IsEndedCheckup(String hwCheckUpId, String checkNo)
    {
    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { hwCheckUpId + "_" + checkNo });
        cursor.moveToFirst();
        
        boolean result = true;
        
        if(cursor.getCount() > 0)
        {
        	String currentDate = "";
        	// Today is formatted as yyyy-MM-dd so it compares as text with the stored date.
        	// Example: stored "2014-05-01" against today "2014-05-02" is below, so ended; the same
        	// day gives false and the checkup stays open.
        	SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                
        	Date today = new Date();
        	currentDate = dt.format(today);//2014년 : 4자리 사용으로        
        	
        	int isCompleted = cursor.getInt(cursor.getColumnIndex("IsCompleted"));
        	String checkUpDate = cursor.getString(cursor.getColumnIndex("ReceptionCDate"));
        	
        	if(isCompleted == 1)
        	{
        		//검진을 받았다면 종료된 검사
        		result = true;
        	}
        	else
        	{
        		//isCompleted값이 0이어도 검진일이 지났으면 종료된 것으로 처리
        		if(checkUpDate.compareTo(currentDate) < 0)
        			result = true;
        		else
        			result = false;
        	}
        }
        
        if(!cursor.isClosed())
    		cursor.close();
        
        return result;
    }

    /**
     * Reports of one checkup joined to its reception row for hospital and date columns.
     */
    public Cursor GetCheckupReport(String hwCheckUpId) {

        String query = "SELECT HospitalNo, HospitalName, ReceptionCDate, " +
                "B.ReportKey, B.ReportName, B.ReportPath" +
                " FROM " + this.tblInfoReceptionC + " AS A " +
                " JOIN " + this.tblInfoCheckUpReport + " AS B ON A.HWCheckUpId = B.HWCheckUpId " +
                " WHERE B.HWCheckUpId = ? ";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(hwCheckUpId) });
    }

    /**
     * Same join narrowed to one report key.
     */
    public Cursor GetReceptionCReportInfo(String hwCheckUpId, String reportKey) {

        String query = "SELECT HospitalNo, HospitalName, ReceptionCDate, " +
                "B.ReportKey, B.ReportName, B.ReportPath" +
                " FROM " + this.tblInfoReceptionC + " AS A " +
                " JOIN " + this.tblInfoCheckUpReport + " AS B ON A.HWCheckUpId = B.HWCheckUpId " +
                " WHERE B.HWCheckUpId = ? AND B.ReportKey = ?";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(hwCheckUpId), String.valueOf(reportKey) });
    }

    /**
     * All reports of all checkups, newest checkup date first, ties by id descending.
     */
    public Cursor GetCheckupReport() {

        String query = "SELECT B.HWCheckUpId, HospitalNo, HospitalName, ReceptionCDate, " +
                "B.ReportKey, B.ReportName, B.ReportPath" +
                " FROM " + this.tblInfoReceptionC + " AS A " +
                " JOIN " + this.tblInfoCheckUpReport + " AS B ON A.HWCheckUpId = B.HWCheckUpId " +
                " ORDER BY A.ReceptionCDate DESC, A.HWCheckUpId DESC";

        return GetDBHelper().rawQuery(query,
                null);
    }

    /**
     * The join to B has no ON clause; the WHERE conditions on TypeCode and CompanyCode do the
     * matching, and C supplies the category name through B's category id.
     */
    public Cursor GetQRReport() {

        return GetDBHelper().rawQuery("SELECT A.*, C.CategoryName " +
                        " FROM " + this.tblInfoQRReport + " AS A " +
                        " JOIN " + this.tblLibraryReportMappingCode + " AS B" +
                        " JOIN " + this.tblLibraryReportCategory + " AS C ON B.LibraryReportCategoryID = C.LibraryReportCategoryID " +
                        " WHERE A.TypeCode = B.ReportTypeCode" +
                        " AND B.CompanyCode = A.CompanyCode " +
                        " ORDER BY A.TestDate DESC",
                null);
    }
    
    /**
     * Needs the parent InfoReceptionC row: its ReceptionCId is looked up by HWCheckUpId, and when
     * none exists the id stays 0 and nothing is inserted. So insertReceptionC has to run before
     * items are added. Items are appended, so deleteReceptionCItem clears the old list before a
     * reload.
     */
    public void insertReceptionCItem(String hwCheckUpId, String rcItemName, int itemSequence) {
    	
    	String strQuery = "SELECT ReceptionCId FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();
        
        int receptionCId = 0;
        
        if(cursor.getCount() > 0)
        	receptionCId = cursor.getInt(cursor.getColumnIndex("ReceptionCId"));
        
        ContentValues values = new ContentValues();
    	values.put("ReceptionCId", receptionCId);
        values.put("RCItemName", rcItemName);
        values.put("ItemSequence", itemSequence);

        if (receptionCId != 0) {
        	GetDBHelper().insert(this.tblInfoReceptionCItem, null, values);
        }
             
        if(!cursor.isClosed())
    		cursor.close();
    }
    
    public void deleteReceptionCItem(int ReceptionCId)
    {
    	//데이터 갱신시 받은 자료로 삭제하고 다시 업데이트     
    	GetDBHelper().delete(this.tblInfoReceptionCItem, "ReceptionCId = ?",new String[] { String.valueOf(ReceptionCId) });
    }
    
    /**
     * Removes all room status rows of one checkup.
     */
    public void deleteReceptionCRoomStatus(int ReceptionCId) {
    	GetDBHelper().delete(this.tblInfoReceptionCRoomStatus, "ReceptionCId = ?",new String[] { String.valueOf(ReceptionCId) });
    }
    
    /**
     * Upsert keyed on ReceptionCId and RId. ReceptionCId is written into the query as a quoted
     * literal while RId is bound. Unlike updateReceptionCRoomStatus, this also writes WCnt.
     */
    public void insertReceptionCRoomStatus(int ReceptionCId, String RName, String RStatus, String RGId, String RId, String WCnt, String Turn, String ExistTResult) {
    	
    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionCRoomStatus + " WHERE ReceptionCId = '" + ReceptionCId + "' AND RId = ?";
        Cursor cursor = null;

        ContentValues values = new ContentValues();
    	values.put("ReceptionCId", ReceptionCId);
        values.put("RName", RName);
        values.put("RStatus", RStatus);
        values.put("RGId", RGId);
        values.put("RId", RId);
        values.put("WCnt", WCnt);
        values.put("Turn", Turn);
        values.put("ExistTResult", ExistTResult);

        cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(RId) });
        if (cursor.getCount() == 0) {
            GetDBHelper().insert(this.tblInfoReceptionCRoomStatus, null, values);
        } else {
            String whereClause = "ReceptionCId = ? AND RId = ?";
            String[] whereArgs = new String[] { String.valueOf(ReceptionCId), RId };
            GetDBHelper().update(this.tblInfoReceptionCRoomStatus, values, whereClause, whereArgs);
        }

        if (!cursor.isClosed())
              cursor.close();
    }
    
    /**
     * Same upsert without WCnt: an existing row keeps its wait count, and a row created here gets
     * none.
     */
    public void updateReceptionCRoomStatus(int ReceptionCId, String RName, String RStatus, String RGId, String RId, String Turn, String ExistTResult) {
    	
    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionCRoomStatus + " WHERE ReceptionCId = '" + ReceptionCId + "' AND RId = ?";
        Cursor cursor = null;

        ContentValues values = new ContentValues();
    	values.put("ReceptionCId", ReceptionCId);
        values.put("RName", RName);
        values.put("RStatus", RStatus);
        values.put("RGId", RGId);
        values.put("RId", RId);
        values.put("Turn", Turn);
        values.put("ExistTResult", ExistTResult);

        cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(RId) });
        if (cursor.getCount() == 0) {
            GetDBHelper().insert(this.tblInfoReceptionCRoomStatus, null, values);
        } else {
            String whereClause = "ReceptionCId = ? AND RId = ?";
            String[] whereArgs = new String[] { String.valueOf(ReceptionCId), RId };
            GetDBHelper().update(this.tblInfoReceptionCRoomStatus, values, whereClause, whereArgs);
        }
        
        if(!cursor.isClosed())
    		cursor.close();
    }
    
    /**
     * Room statuses of one checkup, each carrying the checkup's ReceptionStatus.
     */
    public Cursor GetCheckUpRoomStatus(String hwCheckUpId) {
    	
    	String strQuery = "SELECT A.ReceptionStatus, B.* FROM " + this.tblInfoReceptionC + " AS A"
    						+ " JOIN " + this.tblInfoReceptionCRoomStatus + " AS B ON A.ReceptionCId = B.ReceptionCId" 
    						+ " WHERE A.HWCheckUpId = ?";
    	
    	return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
    }
    
    /**
     * Returns -1 when no row matches both the checkup id and the user. userId is concatenated, so
     * a null Integer becomes UserId = null, which matches no row.
     */
    public int GetReceptionCId(String hwCheckUpId, Integer userId) {
    	String strQuery = "SELECT A.ReceptionCId FROM " + this.tblInfoReceptionC + " AS A"
                + " WHERE A.HWCheckUpId = ?" +
                " AND A.UserId = "+userId;

        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();
        
        int result = -1;
        
        if(cursor.getCount() > 0)
        	result = cursor.getInt(cursor.getColumnIndex("ReceptionCId"));

        if(!cursor.isClosed())
            cursor.close();
        
        return result;
    }

    /**
     * True when the checkup belongs to the given user; the same null rule as GetReceptionCId
     * applies.
     */
    public boolean IsMyCheckup(String hwCheckUpId, Integer userId) {
        String query = "SELECT * FROM " + this.tblInfoReceptionC + " " +
                "WHERE HWCheckUpId = ? " +
                "AND UserId = "+userId;
        Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();

        boolean result = cursor.getCount() > 0;

        if(!cursor.isClosed())
            cursor.close();

        return result;
    }
    
    /**
     * Items of one checkup, reached through its ReceptionCId.
     */
    public Cursor GetReceptionCItem(String hwCheckUpId) {
    	
    	String strQuery = "SELECT B.* FROM " + this.tblInfoReceptionC + " AS A"
				+ " JOIN " + this.tblInfoReceptionCItem + " AS B ON A.ReceptionCId = B.ReceptionCId" 
				+ " WHERE A.HWCheckUpId = ?";

		return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
    }
    
    /**
     * Overwrites the reception time with the test date on every header with this HWResultId.
     */
    public void updateReceptionHTime(String hwResultId, String testDate) {
    	
    	ContentValues values = new ContentValues();
    	values.put("ReceptionHTime", testDate);
    	
    	String whereClause = "HWResultId = ?";
    	String[] whereArgs = new String[] {hwResultId};
    	GetDBHelper().update(this.tblInfoReceptionH, values, whereClause, whereArgs);
    }
    
    /**
     * Builds a comma-separated list of distinct hospital numbers. Example: rows "101", "101",
     * "205" group to "101,205"; an empty table gives "".
     */
    public String GetLibraryHospitalCustom()
    {
    	StringBuilder stringBuilder = new StringBuilder();
    	String strQuery = "SELECT HospitalNo FROM " + this.tblLibraryHospitalCustom + " GROUP BY HospitalNo";
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	if(cursor.getCount() > 0)
    	{     		
    		String strHospitalNo = "";
        	String strSplit = "";
    		
    		while (!cursor.isAfterLast()) 
            {
    			strHospitalNo = cursor.getString(cursor.getColumnIndex("HospitalNo"));
                    		
            	stringBuilder.append(strSplit).append(strHospitalNo);
            	strSplit = ","; //첫자료를 받으면 나머지 자료는 , 처리
            	
            	cursor.moveToNext();
            }         	
    	}     
    	
        if(!cursor.isClosed())
    		cursor.close();
    	
    	return stringBuilder.toString();
    }
    
    /**
     * Upsert keyed on HospitalNo: a new number inserts, an existing one has its name and AppCode
     * rewritten.
     */
    public void insertHospitalInfo(String hospitalName, String hospitalNo, String appCode)
    {
    	String strQuery = "SELECT * FROM " + this.tblLibraryHospitalCustom + " WHERE HospitalNo = ?";
    			
    	ContentValues values = new ContentValues();
        values.put("HospitalName", hospitalName);
        values.put("HospitalNo", hospitalNo);
        values.put("AppCode", appCode);
        
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hospitalNo) });
        
        if(cursor.getCount() == 0) 
        {
        	//같은 데이터가 없으면 insert
        	GetDBHelper().insert(this.tblLibraryHospitalCustom, null, values);        	
        }
        else 
        {
        	//Update
        	String whereClause = "HospitalNo = ?";
        	String[] whereArgs = new String[] { hospitalNo };
        	GetDBHelper().update(this.tblLibraryHospitalCustom, values, whereClause, whereArgs);
        }
        
        if(!cursor.isClosed())
    		cursor.close();
    }

    /**
     * Same upsert for doctors, keyed on ServerDoctorId; getHWMessageList reads DoctorName from
     * this table.
     */
    public void insertDoctorInfo(String serverDoctorId, String doctorName, String appCode)
    {
        String strQuery = "SELECT * FROM " + this.tblInfoDoctor + " WHERE ServerDoctorId = ?";

        ContentValues values = new ContentValues();
        values.put("DoctorName", doctorName);
        values.put("ServerDoctorId", serverDoctorId);
        values.put("AppCode", appCode);

        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(serverDoctorId) });

        if(cursor.getCount() == 0)
        {
            //같은 데이터가 없으면 insert
            GetDBHelper().insert(this.tblInfoDoctor, null, values);
        }
        else
        {
            //Update
            String whereClause = "ServerDoctorId = ?";
            String[] whereArgs = new String[] { serverDoctorId };
            GetDBHelper().update(this.tblInfoDoctor, values, whereClause, whereArgs);
        }

        if(!cursor.isClosed())
            cursor.close();
    }
    
    public void insertTestResult(String receptionHId, String libraryCode, String mappingCode, String EDICode, String testName, String resultData, String decision, String testReference, String unit, String isFixed) {
    	
    	//검사항목 결과들이 저장됨
    	//QUERY
    	//Insert
    	
        ContentValues values = new ContentValues();
        // Each call inserts a new row, even when one with the same ReceptionHId and LibraryCode
        // exists; insertReceptionH clears a header's old results before a reload. Any exception
        // from the insert is swallowed, so a failed row leaves no trace.
        values.put("ReceptionHId", receptionHId);
        values.put("LibraryCode", libraryCode);
        values.put("MappingCode", mappingCode);
        values.put("EDICode", EDICode);
        values.put("TestName", testName);
        values.put("ResultData", resultData);
        values.put("Decision", decision);
        values.put("TestReference", testReference);
        values.put("Unit", unit);
        values.put("IsFixed", isFixed);

        String strQuery = "SELECT * FROM " + this.tblInfoTestResult
        		+ " WHERE ReceptionHId = ?"
        		+ " AND LibraryCode = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(receptionHId), String.valueOf(libraryCode) });
        try
        {
            cursor.moveToFirst();
            GetDBHelper().insert(this.tblInfoTestResult, null, values);
        }
        catch (Exception ex)
        {
            //실패해도 진행
        }
        finally
        {
        	if(!cursor.isClosed())
                cursor.close();
        }
    }
    
    /**
     * Insert-only per CompanyCode: an existing row keeps its old URL.
     */
    public void insertInfoReportURL(String companyCode, String reportURL) {
    	
    	String strQuery = "SELECT * FROM " + this.tblInfoReportURL + " WHERE CompanyCode = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(companyCode) });
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
        {
        	cursor.close();
        	return;
        }
        else
        {
        	cursor.close();
        	
        	ContentValues values = new ContentValues();
            values.put("CompanyCode", companyCode);
            values.put("ReportURL", reportURL);
            
            GetDBHelper().insert(this.tblInfoReportURL, null, values);        	
        }
    }
    
    /**
     * Insert-only per LibraryReportMappingCodeID, which is concatenated as a number into the
     * lookup; an existing id is left unchanged.
     */
    public void insertLibraryReportMappingCode(int libraryReportMappingCodeID, 
    		String companyCode, 
    		int libraryReportCategoryID,
    		String reportName,
    		String reportTypeCode,
    		int itemSequence) {
    	
    	String strQuery = "SELECT * FROM " + this.tblLibraryReportMappingCode 
    			+ " WHERE LibraryReportMappingCodeID = " + libraryReportMappingCodeID;
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        if(cursor.getCount() > 0) {
        	cursor.close();
        	return;
        } else {
        	cursor.close();
        	
        	ContentValues values = new ContentValues();
        	values.put("LibraryReportMappingCodeID", libraryReportMappingCodeID);
        	values.put("CompanyCode", companyCode);
        	values.put("LibraryReportCategoryID", libraryReportCategoryID);
        	values.put("ReportName", reportName);
        	values.put("ReportTypeCode", reportTypeCode);
        	values.put("ItemSequence", itemSequence);
            
            GetDBHelper().insert(this.tblLibraryReportMappingCode, null, values);  
        }
    }
    
    /**
     * Sets IsCompleted to 1 when a row with this id exists, which moves the checkup from the
     * pending queries (IsCompleted = 0) to the completed ones.
     */
    public void EndCheckup(String hwCheckUpId) {
    	
    	String strQuery = "SELECT * FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();
        
        if(cursor.getCount() > 0)
        {        	
        	ContentValues values = new ContentValues();
    		values.put("IsCompleted", 1);
    		
        	String whereClause = "HWCheckUpId = ?";    	
        	String[] whereArgs = new String[] { hwCheckUpId };
        	GetDBHelper().update(this.tblInfoReceptionC, values, whereClause, whereArgs);
        }
        
        if(!cursor.isClosed())
    		cursor.close();    	    	
    }    
      
    //Version 정보 업데이트
    public boolean UpdateVersion(String applicationVersion, String databaseVersion ) {
    	// Returns true only when a version row exists and its DatabaseVersion differs from the
    	// argument by exact string equality; then both versions are written to that row by
    	// VersionId. Example: stored "0.3.0" and argument "0.3.1" update and return true; an empty
    	// table returns false without inserting.
    	String strQuery = "SELECT * FROM " + this.tblInfoVersion;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	boolean result = false;
    	
    	if(cursor.getCount() > 0)
    	{    		    		
    		//데이터가 있어서 변경해야함
    		String strDatabaseVersionOld = cursor.getString(cursor.getColumnIndex("DatabaseVersion"));
    		
    		if(!strDatabaseVersionOld.equals(databaseVersion))
    		{
    			String strVersionId = cursor.getString(cursor.getColumnIndex("VersionId"));
    			
    			ContentValues values = new ContentValues();
    		
        		values.put("ApplicationVersion", applicationVersion);
        		values.put("DatabaseVersion", databaseVersion);
        		
        		GetDBHelper().update(this.tblInfoVersion, values, "VersionId = ?", new String[] { strVersionId });
        		
        		result = true;
    		}   	
    		
    		if(!cursor.isClosed())
    			cursor.close();
    	}else
    	{
    		if(!cursor.isClosed())
    			cursor.close();
    	}
    	
    	return result;
    }  
    
    //데이터가 없으면 업데이트가 필요하므로 true를 Return
    public boolean UpdateLibraryReportCategory() {
    	String strQuery = "SELECT * FROM " + this.tblLibraryReportCategory;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	boolean result = false;
    	
    	if(cursor.getCount() <= 0)
    		result = true;
    	
    	if(!cursor.isClosed())
			cursor.close();
    	
    	return result;
    }
    
    //NoticeVersion 정보 업데이트
    public boolean UpdateNoticeVersion(String strNoticeVersion) {
    	
    	// Same check as UpdateVersion for NoticeVersion alone; the application and database
    	// versions stay as they are.
    	String strQuery = "SELECT * FROM " + this.tblInfoVersion;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	boolean result = false;
    	
    	if(cursor.getCount() > 0)
    	{   
    		//데이터가 있어서 변경해야함
    		String oldNoticeVersion = cursor.getString(cursor.getColumnIndex("NoticeVersion"));
    		
    		if(!oldNoticeVersion.equals(strNoticeVersion))
    		{
    			String versionId = cursor.getString(cursor.getColumnIndex("VersionId"));
    			
    			ContentValues values = new ContentValues();
        		values.put("NoticeVersion", strNoticeVersion);
        		GetDBHelper().update(this.tblInfoVersion, values, "VersionId = ?", new String[] { versionId });
        		
        		result = true;
    		}
    		
    		if(!cursor.isClosed())
    			cursor.close();
    	}else
    	{
    		if(!cursor.isClosed())
    			cursor.close();
    	}
    	
    	return result;
    }
    
    /**
     * A non-empty id updates that record; an empty id sets IsNew on every header. A null id throws
     * before any update.
     */
    public void UpdateReceptionHIsNew(String hwResultId, String isNew) {
    	if (!hwResultId.equals("")) {
        	
        	ContentValues values = new ContentValues();
    		values.put("IsNew", isNew);
    		
        	String whereClause = "HWResultId = ?";
        	String[] whereArgs = new String[] { hwResultId };
        	GetDBHelper().update(this.tblInfoReceptionH, values, whereClause, whereArgs);    		
    	} else {
    		
    		ContentValues values = new ContentValues();
    		values.put("IsNew", isNew);
    		
    		GetDBHelper().update(this.tblInfoReceptionH, values, null, null);
    	}
    } 
    
    //Library Test table
    public Cursor GetLibraryTest(String categoryNo) {

        // Every library test of a category with no ORDER BY.
        return GetDBHelper().rawQuery("SELECT * FROM " + this.tblLibraryTest 
        		+ " WHERE CategoryNo = ?",
                new String[] { String.valueOf(categoryNo) });
    }
    
    public Cursor GetLibraryTestMappingCode(String hospitalNo) {

        return GetDBHelper().rawQuery("SELECT * FROM " + this.tblLibraryTestMappingCode
                        + " WHERE HospitalNo = ?",
                        new String[] { String.valueOf(hospitalNo) });
    }

    /**
     * An empty id drops the WHERE clause and its argument together, returning every record newest
     * first; the two conditionals have to agree or the argument count no longer matches the
     * placeholders.
     */
    public Cursor GetReceptionM(String hwResultId) {

        String query = "SELECT * FROM " + this.tblInfoReceptionM
                + ((!(hwResultId.equals("")))? " WHERE HWResultId = ?" : "")
                + " ORDER BY ReceptionMDate DESC, ReceptionMId DESC";

        return GetDBHelper().rawQuery(query,
                (!(hwResultId.equals("")))? new String[] { hwResultId } : null);
    }
    
    /**
     * Thumbnail bytes and paths of one record's images.
     */
    public Cursor GetReceptionMImage(String hwResultId) {
    	
    	String query = "SELECT  B.ImageBitmapThumb, B.ImagePath" + 
    				   " FROM " + this.tblInfoReceptionM + " AS A " + 
    				   " JOIN " + this.tblInfoReceptionMImage + " AS B ON A.HWResultId = B.HWResultId " + 
    				   " WHERE A.HWResultId = ?";
    	return GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwResultId) });
    }

    /**
     * Tests of a category in ItemSequence order, with EngName exposed as TestName.
     */
    public Cursor GetTestCategoryItem(String categoryNo) {

        String query = "SELECT LibraryCode, EngName AS TestName, CategoryNo" +
                       " FROM " + this.tblLibraryTest + " WHERE CategoryNo = ?" +
                       " ORDER BY ItemSequence ";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(categoryNo) });
    }
    
    public Cursor GetInfoQRCodeReport(String reportKey) {
    	
    	String query = "SELECT * FROM " + this.tblInfoQRReport + " WHERE ReportKey = ?";

        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(reportKey) });
    }
    
    /**
     * The ReceptionHId is read before the header is deleted because test results are keyed by it;
     * when no header exists the id stays "" and the result delete targets ReceptionHId = ''.
     */
    public void DeleteReceptionH(String hwResultId)
    {
    	String strQuery = "SELECT ReceptionHId FROM " + this.tblInfoReceptionH + " WHERE HWResultId = ?";
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId) });
    	cursor.moveToFirst();
    	
    	String strReceptionHId = "";
    	
    	if(cursor.getCount() > 0) {  
    		strReceptionHId = cursor.getString(cursor.getColumnIndex("ReceptionHId"));
    	} else {
    		if(!cursor.isClosed())
    			cursor.close();
    	}
    	
    	if(!cursor.isClosed())
			cursor.close();
    	
        //삭제 수행
    	GetDBHelper().delete(this.tblInfoReceptionH, "HWResultId = ?", new String[] { hwResultId });
        GetDBHelper().delete(this.tblInfoTestResult, "ReceptionHId = ?", new String[] { strReceptionHId });
    }
    
    /**
     * Removes the record row only; its rows in InfoReceptionMImage stay.
     */
    public void DeleteReceptionM(String hwResultId)
    {
    	GetDBHelper().delete(this.tblInfoReceptionM, "HWResultId = ?", new String[] { hwResultId });
    }
    
    public void DeleteReceptionC(String hwCheckUpId)
    {
    	//삭제 전에 ReceptionCId를 조회
    	String strQuery = "SELECT ReceptionCId FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
    	cursor.moveToFirst();
    	// Items are keyed by ReceptionCId, so the id is read while the row still exists; a missing
    	// row gives 0. Room statuses and reports of the checkup are not deleted here.
    	long receptionCId = cursor.getCount() > 0 ? cursor.getLong(cursor.getColumnIndex("ReceptionCId")) : 0;
    	if(!cursor.isClosed())
    		cursor.close();

    	GetDBHelper().delete(this.tblInfoReceptionC, "HWCheckUpId = ?", new String[] { hwCheckUpId });
    	GetDBHelper().delete(this.tblInfoReceptionCItem, "ReceptionCId = ?", new String[] { String.valueOf(receptionCId) });
    }
    
    /**
     * Removes every test of a category, server and custom rows alike.
     */
    public void deleteLibraryTestCategoryItem(String categoryNo)
    {
    	GetDBHelper().delete(this.tblLibraryTest, "CategoryNo = ?", new String[] { categoryNo });
    }
    
    /**
     * Completed checkups of all users, newest first.
     */
    public Cursor GetRecentCheckup() {
    	
    	String query = "SELECT * FROM	" + this.tblInfoReceptionC + " WHERE IsCompleted = 1 ORDER BY ReceptionCDate DESC";
    				   
    	
        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Neighbour of a result in one user's list of the given type, ordered newest first, so a
     * direction below zero moves to a newer record and any other value to an older one.
     */
    public String GetSideHWResultIdH(String base, int direction, boolean cycling, int userId, String resultType) {
        String query = "SELECT * FROM " + this.tblInfoReceptionH +
                        " WHERE UserId = "+userId +
                        " AND ResultType = ?"+
                        " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";

        return GetSideHWResultId(query, new String[] { String.valueOf(resultType) }, base, direction, cycling);
    }

    /**
     * Walks the cursor to the row whose HWResultId equals base and returns the adjacent row's id,
     * or "" when base is absent or no neighbour exists.
     */
    private String GetSideHWResultId(String query, String[] selectionArgs, String base, int direction, boolean cycling) {
        Cursor cursor = GetDBHelper().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        String result = "";

        while (!cursor.isAfterLast())
        {
            if (cursor.getString(cursor.getColumnIndex("HWResultId")).equals(base)) {
                // With cycling, a move past an edge turns the other way instead of stopping.
                // Example over rows A, B, C: base A with direction -1 is first, so the cursor
                // moves forward and returns B; a single-row list returns "".
                if (cycling) {
                    boolean eof;
                    if (direction < 0) {
                        eof = cursor.isFirst()? !cursor.moveToNext() : !cursor.moveToPrevious();
                        if (!eof)
                            result = cursor.getString(cursor.getColumnIndex("HWResultId"));
                    } else {
                        eof = cursor.isLast()? !cursor.moveToPrevious() : !cursor.moveToNext();
                        if (!eof)
                            result = cursor.getString(cursor.getColumnIndex("HWResultId"));
                    }
                } else {
                    // Without cycling, the edges return "". Example: base C with direction 1 is
                    // last, so nothing is returned.
                    if (direction < 0) {
                        if (!cursor.isFirst()) {
                            cursor.moveToPrevious();
                            result = cursor.getString(cursor.getColumnIndex("HWResultId"));
                        }
                    } else {
                        if (!cursor.isLast()) {
                            cursor.moveToNext();
                            result = cursor.getString(cursor.getColumnIndex("HWResultId"));
                        }
                    }
                }

                if(!cursor.isClosed())
                    cursor.close();

                break;
            }
            else
            {
                cursor.moveToNext();
            }
        }

        if(!cursor.isClosed())
            cursor.close();
        return result;
    }

    /**
     * Sets the display order of one test; both category and code must match.
     */
    public void updateLibraryTestSequence(String categoryNo, int itemSequence, String libraryCode) {
    	
    	ContentValues values = new ContentValues();
    	values.put("ItemSequence", itemSequence);
    	GetDBHelper().update(this.tblLibraryTest, values, "CategoryNo = ? AND LibraryCode = ?", new String[] { categoryNo, libraryCode });
    }
    
    /**
     * Pending checkups of one user, earliest date and time first.
     */
    public Cursor GetReserveItem(Integer userId) {
    	
    	String query = "SELECT * FROM " + this.tblInfoReceptionC 
                + " WHERE IsCompleted = 0 AND UserId = "+userId
                +" ORDER BY ReceptionCDate, ReceptionCTime";
        return GetDBHelper().rawQuery(query, null);
    }
    
    /**
     * Updates one column on every settings row, with the column name supplied by the caller and
     * the boolean stored as 1 or 0.
     */
    public void SetSettingsValue(String column, boolean isValue) {    	
    	
    	ContentValues values = new ContentValues();
    	
    	values.put(column, isValue);
    	GetDBHelper().update(this.tblInfoSettings, values, null, null);
    }
    
    /**
     * Text variant of SetSettingsValue with the same whole-table update.
     */
    public void SetSettingsTextValue(String column, String textValue) {
    	
    	ContentValues values = new ContentValues();
    	
    	values.put(column, textValue);
    	GetDBHelper().update(this.tblInfoSettings, values, null, null);
    }
    
    public Cursor GetSettingsValue() {
        return GetDBHelper().rawQuery("SELECT * FROM " + this.tblInfoSettings, null);
    }

    /**
     * Newest notice first by NoticeId.
     */
    public Cursor GetNotice() {
    		String query = "SELECT * FROM " + this.tblInfoNotice + "  ORDER BY NoticeId DESC";
    		return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Reassembles a result sent in fragments. Each call stores one fragment keyed on HWResultId
     * and FragSequence; a fragment already stored returns "" at once. The joined string comes back
     * only when the stored count reaches FragCount; until then "" is returned.
     */
    public String CheckTempResult(String hwResultId, String resultString, String fragCount, String fragSequence) {

        ContentValues values = new ContentValues();
        values.put("HWResultId", hwResultId);
        values.put("ResultString", resultString);
        values.put("FragCount", fragCount);
        values.put("FragSequence", fragSequence);

        String strQuery = "SELECT * FROM " + this.tblInfoTempTestResult + " WHERE HWResultId = ? AND FragSequence = ?";

        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId), String.valueOf(fragSequence) });
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            //Exists.
            if(!cursor.isClosed())
                cursor.close();

            return "";
        } else {

            GetDBHelper().insert(this.tblInfoTempTestResult, null, values);

            if(!cursor.isClosed())
                cursor.close();
        }

        //Check last entry.
        String strQuery2 = "SELECT ResultString, FragCount FROM " + this.tblInfoTempTestResult + " WHERE HWResultId = ? ORDER BY FragSequence";
        // Fragments are read back in FragSequence order, so arrival order does not matter.
        Cursor cursor2 = GetDBHelper().rawQuery(strQuery2, new String[] { String.valueOf(hwResultId) });
        cursor2.moveToFirst();

        int joinCursor = 1;
        StringBuilder stringBuilder = new StringBuilder();

        String item;
        // Completion test: number of stored fragments against the FragCount of the first row.
        if (cursor2.getCount() == cursor2.getInt(cursor2.getColumnIndex("FragCount"))) {
            while (!cursor2.isAfterLast())
            {
            	item = cursor2.getString(cursor2.getColumnIndex("ResultString"));
            
            	// Brackets are trimmed so the pieces form one array. Example: "[A,B]" then "[C,D]"
            	// with FragCount 2 become "[A,B," and "C,D]", joined as "[A,B,C,D]"; a middle
            	// fragment "[E]" would become "E,".
            	if (joinCursor == 1 && cursor2.getCount() == 1) {	// Only one item
            		//  [A,B,C,D]
            	} else if (joinCursor == 1 && cursor2.getCount() != 1) {	// First item
            		//  [A,B,
            		item = item.replace("]",",");
            	} else if (cursor2.getInt(cursor2.getColumnIndex("FragCount")) == joinCursor) {	// Last item
            		//  C,D]
            		item = item.replace("[","");
            	} else {
            		//  C,
            		item = item.replace("]",",").replace("[","");
            	}
            	
            	stringBuilder.append(item);
            	
            	cursor2.moveToNext();
            	joinCursor++;
            }
            
            // Once joined, the fragments of this id are removed so a later result with the same id
            // starts from an empty buffer.
            GetDBHelper().delete(this.tblInfoTempTestResult, "HWResultId = ?", new String[] { String.valueOf(hwResultId) });
        }

        if(!cursor2.isClosed())
            cursor2.close();

        return stringBuilder.toString();
    }

    /**
     * Returns true when no URL row exists for the company; a stored row gives false.
     */
    public boolean checkQRReportURL(String companyCode) {

        String query = "SELECT * FROM " + this.tblInfoReportURL + " WHERE CompanyCode = ?";

        boolean result = false;
        Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(companyCode) });
        cursor.moveToFirst();

        if (cursor.getCount() <= 0)
            result = true;

        if (!cursor.isClosed())
            cursor.close();

        return result;
    }

    /**
     * Same inverted check for the report mapping codes of a company: true means none are stored.
     */
    public boolean checkLibraryReportMappingCode(String companyCode) {

        String query = "SELECT * FROM " + this.tblLibraryReportMappingCode + " WHERE CompanyCode = ?";

        boolean result = false;
        Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(companyCode) });
        cursor.moveToFirst();

        if (cursor.getCount() <= 0)
            result = true;

        if (!cursor.isClosed())
            cursor.close();

        return result;
    }
    
    /**
     * Title and date of the notice with the highest NoticeId.
     */
    public Cursor GetNewNoticeTitle()
    {
    	String query = "SELECT NoticeTitle, NoticeDate FROM "  + this.tblInfoNotice
    			 + " ORDER BY NoticeId DESC Limit 1";
    	
    	return GetDBHelper().rawQuery(query,
                null);
    }
    
    /**
     * Matches only headers whose ResultType is the literal 'OutClinic'.
     */
    public Cursor GetReceptionHFromResultId(String hwResultId) {
    	
    	String query = "SELECT HWResultId FROM " + this.tblInfoReceptionH + " WHERE HWResultId = ? AND ResultType = 'OutClinic'";
    	
    	return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(hwResultId) });
    }
    
    //Hospital Detail Info
    public void insertHospitalDetailInfo(String hospitalNo, 
    									 String hospitalCode, 
    									 String hospitalName,
    									 String hospitalAddr,
    									 String locationX,
    									 String locationY,
    									 String homepage,
    									 String clinicName,
    									 String telNumber,
    									 String businessHour,
    									 String lunchTime,
    									 String dayOff,
    									 String parkingInfo,
    									 String locationInfo,
    									 String medicalSubjectInfo,
    									 String transportationInfo,
    									 String medicalEquipmentInfo,
    									 String specialMedicalInfo,
    									 String reservationUrl,
    									 String businessHourDay,
                                         String businessHourWeekend,
    									 String businessHourComment) {
    	// Inserts a new row on every call with no duplicate check; the getters further down read
    	// only the first row the table returns.
    	ContentValues values = new ContentValues();
    	
        values.put("HospitalNo", hospitalNo);
        values.put("HospitalCode", hospitalCode);        
        values.put("HospitalName", hospitalName);
        values.put("HospitalAddr", hospitalAddr);
        values.put("LocationX", locationX);
        values.put("LocationY", locationY);
        values.put("Homepage", homepage);
        values.put("ClinicName", clinicName);
        values.put("TelNumber", telNumber);
        values.put("BusinessHour", businessHour);
        values.put("LunchTime", lunchTime);
        values.put("DayOff", dayOff);
        values.put("ParkingInfo", parkingInfo);
        values.put("LocationInfo", locationInfo);
        values.put("MedicalSubjectInfo", medicalSubjectInfo);
        values.put("TransportationInfo", transportationInfo);
        values.put("MedicalEquipmentInfo", medicalEquipmentInfo);
        values.put("SpecialMedicalInfo", specialMedicalInfo);
        values.put("ReservationURL", reservationUrl);
        values.put("BusinessHourDay", businessHourDay);
        values.put("BusinessHourWeekend", businessHourWeekend);
        values.put("BusinessHourComment", businessHourComment);

        GetDBHelper().insert(this.tblInfoHospitalDetail, null, values);
    }
    
    public void updateHospitalDetailInfo(String hospitalNo, 
    									 String hospitalCode, 
    									 String hospitalName,
    									 String hospitalAddr,
    									 String locationX,
    									 String locationY,
    									 String homepage,
    									 String clinicName,
    									 String telNumber,
    									 String businessHour,
    									 String lunchTime,
    									 String dayOff,
    									 String parkingInfo,
    									 String locationInfo,
    									 String medicalSubjectInfo,
    									 String transportationInfo,
    									 String medicalEquipmentInfo,
    									 String specialMedicalInfo,
    									 String reservationUrl,
    									 String businessHourDay,
                                         String businessHourWeekend,
    									 String businessHourComment) {
    	// Matched by HospitalName, so a call carrying a changed name updates no row; all other
    	// columns, HospitalNo included, are rewritten on the matching rows.
    	ContentValues values = new ContentValues();
    	
        values.put("HospitalNo", hospitalNo);
        values.put("HospitalCode", hospitalCode);        
        values.put("HospitalName", hospitalName);
        values.put("HospitalAddr", hospitalAddr);
        values.put("LocationX", locationX);
        values.put("LocationY", locationY);
        values.put("Homepage", homepage);
        values.put("ClinicName", clinicName);
        values.put("TelNumber", telNumber);
        values.put("BusinessHour", businessHour);
        values.put("LunchTime", lunchTime);
        values.put("DayOff", dayOff);
        values.put("ParkingInfo", parkingInfo);
        values.put("LocationInfo", locationInfo);
        values.put("MedicalSubjectInfo", medicalSubjectInfo);
        values.put("TransportationInfo", transportationInfo);
        values.put("MedicalEquipmentInfo", medicalEquipmentInfo);
        values.put("SpecialMedicalInfo", specialMedicalInfo);
        values.put("ReservationURL", reservationUrl);
        values.put("BusinessHourDay", businessHourDay);
        values.put("BusinessHourWeekend", businessHourWeekend);
        values.put("BusinessHourComment", businessHourComment);
        
    	//Update
    	String whereClause = "HospitalName = ?";
    	String[] whereArgs = new String[] { hospitalName };
    	
    	GetDBHelper().update(this.tblInfoHospitalDetail, values, whereClause, whereArgs);
    }
    
    public Cursor getHospitalDetailInfo()
    {
    	String strQuery = "SELECT * FROM " + this.tblInfoHospitalDetail;
    	return GetDBHelper().rawQuery(strQuery, null);
    }

    //TestInformation Table 관련해서
    public void insertLibraryTestInformation(String EDICode, String TestName, String TestPurpose)
    {
        // Appends one row; deleteLibraryTestInformation clears the table for a full reload.
        ContentValues values = new ContentValues();

        values.put("EDICode", EDICode);
        values.put("TestName", TestName);
        values.put("TestPurpose", TestPurpose);

        GetDBHelper().insert(this.tblLibraryTestInformation, null, values);
    }
    
    public void deleteLibraryTestInformation() {
    	GetDBHelper().delete(this.tblLibraryTestInformation, null,null);
    }
    
    /**
     * The EDICode column holds two codes separated by a comma: INSTR finds the comma and SUBSTR
     * splits around it into EDICode_Before and EDICode_Current. A row matches when its first part
     * starts with the argument's first five characters, or its second part equals the argument.
     * Example: stored "AB123,CD456" gives pos 6, Before "AB123", Current "CD456"; the argument
     * "AB1239" matches through its prefix "AB123".
     */
    public Cursor getTestInformationFromEDICode(String EDICode) {
    	String query = "SELECT EDICode, TestName, TestPurpose, SUBSTR(EDICode, 1, pos-1) AS EDICode_Before, SUBSTR(EDICode, pos+1) AS EDICode_Current " +
    	        "FROM (SELECT *, INSTR(EDICode,',') AS pos FROM LibraryTestInformation) " +
    	        "WHERE EDICode_Before LIKE SUBSTR(?, 1, 5) || '%' " +
                "OR EDICode_Current = ?";
    	return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(EDICode), String.valueOf(EDICode) });
    }

    /**
     * Differs from getTestInformationFromEDICode in the second test: LIKE against the argument's
     * first five characters has no wildcard, so it matches only a second part equal to that
     * prefix, ignoring ASCII case. Example: argument "CD4567" matches Current "CD456".
     */
    public Cursor getTestInformationFromEDICode02(String EDICode) {
        String query = "SELECT EDICode, TestName, TestPurpose, SUBSTR(EDICode, 1, pos-1) AS EDICode_Before, SUBSTR(EDICode, pos+1) AS EDICode_Current " +
                "FROM (SELECT *, INSTR(EDICode,',') AS pos FROM LibraryTestInformation) " +
                "WHERE EDICode_Before LIKE SUBSTR(?, 1, 5) || '%' " +
                "OR EDICode_Current LIKE SUBSTR(?, 1, 5)";
        return GetDBHelper().rawQuery(query,
                new String[] { String.valueOf(EDICode), String.valueOf(EDICode) });
    }
    
    /**
     * The first placeholder is LibraryCode and receives the EDICode argument; the second is the
     * reference ReceptionHId. Returns the EDICode of that test from every header at the same
     * hospital as the reference one, oldest header id first.
     */
    public Cursor getEDICodeFromReceptionHId(String receptionHId, String EDICode) {
    	String query = "SELECT EDICode FROM " + this.tblInfoTestResult + 
				   " WHERE LibraryCode = ? AND ReceptionHId IN " + 
				   "(SELECT A.ReceptionHId FROM " + this.tblInfoReceptionH + " AS A WHERE A.HospitalNo = (SELECT B.HospitalNo " + 
				   "FROM " + this.tblInfoReceptionH + " AS B " + 
				   "WHERE B.ReceptionHId = ?))" +
				   "ORDER BY ReceptionHId ASC";
    	
    	return GetDBHelper().rawQuery(query, new String[] { String.valueOf(EDICode), String.valueOf(receptionHId) });
    }
    
    /**
     * First row's phone number, or "" when no hospital detail exists; the number, name and
     * reservation URL getters below read their column the same way.
     */
    public String getHospitalTelNumber() {
    	
    	String strQuery = "SELECT TelNumber FROM " + this.tblInfoHospitalDetail;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	String strTelNumber = "";
    	
    	if(cursor.getCount() > 0)
    	{
    		strTelNumber = cursor.getString(cursor.getColumnIndex("TelNumber"));
    	}
    	
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	return strTelNumber;    	
    }
    
    public String getHospitalNo() {
    	String strQuery = "SELECT HospitalNo FROM " + this.tblInfoHospitalDetail;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	String strHospitalNo = "";
    	
    	if(cursor.getCount() > 0)
    	{
    		strHospitalNo = cursor.getString(cursor.getColumnIndex("HospitalNo"));
    	}
    	
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	return strHospitalNo;
    }
    
    public String getHospitalName() {
    	String strQuery = "SELECT HospitalName FROM " + this.tblInfoHospitalDetail;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	String strHospitalName = "";
    	
    	if(cursor.getCount() > 0)
    	{
    		strHospitalName = cursor.getString(cursor.getColumnIndex("HospitalName"));
    	}
    	
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	return strHospitalName;
    }
    
    //ReservationURL
    public String getReservationURL() {
    	String strQuery = "SELECT ReservationURL FROM " + this.tblInfoHospitalDetail;
    	Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
    	cursor.moveToFirst();
    	
    	String strReservationURL = "";
    	
    	if(cursor.getCount() > 0)
    	{
    		strReservationURL = cursor.getString(cursor.getColumnIndex("ReservationURL"));
    	}
    	
    	if(!cursor.isClosed())
    		cursor.close();
    	
    	return strReservationURL;
    }

    // AppClassification & UseReservation
    public void UpdateAppClassification(String appClassification, String useReservation){
        // Rewrites AppClassification and UseReservation on the first version row when either
        // differs from the arguments; an empty table is left alone. The stored reservation value
        // is converted, "1" written as "true" and anything else as "false", while the comparison
        // uses the raw argument.
        String query = "SELECT * FROM " + this.tblInfoVersion;
        Cursor cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        if(cursor.getCount() > 0) {
            if(!cursor.getString(cursor.getColumnIndex("AppClassification")).equals(appClassification)
                || !cursor.getString(cursor.getColumnIndex("UseReservation")).equals(useReservation)) {
                String versionId = cursor.getString(cursor.getColumnIndex("VersionId"));

                ContentValues values = new ContentValues();

                    values.put("AppClassification", appClassification);
                    values.put("UseReservation", useReservation.equals("1") ? "true" : "false");

                GetDBHelper().update(this.tblInfoVersion, values, "VersionId = ?", new String[]{versionId});

            }
        }

        if (!cursor.isClosed())
            cursor.close();
    }

    /**
     * First version row's classification, or "" when the table is empty.
     */
    public String getAppClassification() {
        String strQuery = "SELECT AppClassification FROM " + this.tblInfoVersion;
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        String strAppClassification = "";

        if(cursor.getCount() > 0)
        {
            strAppClassification = cursor.getString(cursor.getColumnIndex("AppClassification"));
        }

        if(!cursor.isClosed())
            cursor.close();

        return strAppClassification;
    }

    /**
     * Returns the stored text, which after UpdateAppClassification is "true" or "false" and after
     * SetInitialVersion is whatever was passed there.
     */
    public String getUseReservation() {
        String strQuery = "SELECT UseReservation FROM " + this.tblInfoVersion;
        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        String strUseReservation = "";

        if(cursor.getCount() > 0)
        {
            strUseReservation = cursor.getString(cursor.getColumnIndex("UseReservation"));
        }

        if(!cursor.isClosed())
            cursor.close();

        return strUseReservation;
    }

    /**
     * Sets ReceptionStatus to the literal "30" when a row with this id exists; IsCompleted is not
     * changed.
     */
    public void updateCheckInCheckup(String hwCheckUpId) {

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionC + " WHERE HWCheckUpId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwCheckUpId) });
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
        {
            ContentValues values = new ContentValues();
            values.put("ReceptionStatus", "30");

            String whereClause = "HWCheckUpId = ?";
            String[] whereArgs = new String[] { hwCheckUpId };
            GetDBHelper().update(this.tblInfoReceptionC, values, whereClause, whereArgs);
        }

        if(!cursor.isClosed())
            cursor.close();
    }

    public void deleteInfoReserve(String reserveId) {
    	GetDBHelper().delete(this.tblInfoReserve, "ReserveId = ?", new String[] { String.valueOf(reserveId) });
    }

    /**
     * Main-account rows; getUserIdMain reads the first of them.
     */
    public Cursor getUserInformationMain() {
        String strQuery = "SELECT * FROM " + this.tblInfoUser + " WHERE IsMainAccount = 1";
        return GetDBHelper().rawQuery(strQuery, null);
    }

    /**
     * Sub-account rows; getUserInformationFamily runs the same query.
     */
    public Cursor getUserInformationSub() {
        String strQuery = "SELECT * FROM " + this.tblInfoUser + " WHERE IsMainAccount = 0";
        return GetDBHelper().rawQuery(strQuery, null);
    }

    public Cursor getUserInformationFamily() {
        String strQuery = "SELECT * FROM " + this.tblInfoUser + " WHERE IsMainAccount = 0";
        return GetDBHelper().rawQuery(strQuery, null);
    }

    /**
     * userId is concatenated; a null Integer yields UserId = null, which matches nothing.
     */
    public Cursor getUserInformationById(Integer userId) {
        String strQuery = "SELECT * FROM " + this.tblInfoUser + " WHERE UserId = "+userId;
        return GetDBHelper().rawQuery(strQuery, null);
    }

    /**
     * UserId of the first main-account row, 0 when there is none or the query fails; several owner
     * lookups use it as their fallback.
     */
    public int getUserIdMain() {
        int userId = 0;
        try(Cursor cursor = GetDBHelper().rawQuery("SELECT * FROM " + this.tblInfoUser + " WHERE IsMainAccount = 1", null);) {

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }

            if (!cursor.isClosed())
                cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userId;
    }

    /**
     * First sub-account row only; with several sub accounts the others are not returned, and
     * deleteUserSubData works on this one.
     */
    public int getUserIdSub() {
        int userId = 0;
        try(Cursor cursor = GetDBHelper().rawQuery("SELECT * FROM " + this.tblInfoUser + " WHERE IsMainAccount = 0", null);) {

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }

            if (!cursor.isClosed())
                cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userId;
    }

    /**
     * UserId of the first user with this name and account flag, 0 if none.
     */
    public Integer getUserIdByName(String name, Integer isMainAccount) {
        String query = "SELECT * FROM " + this.tblInfoUser + " WHERE Name = ? AND IsMainAccount = "+isMainAccount;
        int userId = 0;

        try(Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(name) });) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }

            if (!cursor.isClosed())
                cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userId;
    }

    /**
     * Records joined to their user row and filtered on IsMainAccount = 1, newest first;
     * ReceptionCId is null when no checkup shares the record's HWResultId.
     */
    public Cursor getReceptionMMain() {
        String query = "SELECT A.*, B.ReceptionCId" +
                " FROM " + this.tblInfoReceptionM + " AS A" +
                " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId" +
                        " LEFT JOIN " + this.tblInfoUser + " AS C ON A.UserId = C.UserId " +
                "WHERE IsMainAccount = 1 ORDER BY ReceptionMDate DESC, ReceptionMId DESC";
        return GetDBHelper().rawQuery(query, null);
    }

    public Cursor getReceptionMSub() {
        String query = "SELECT A.*, B.ReceptionCId" +
                " FROM " + this.tblInfoReceptionM + " AS A" +
                " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId" +
                " LEFT JOIN " + this.tblInfoUser + " AS C ON A.UserId = C.UserId " +
                "WHERE IsMainAccount = 0 ORDER BY ReceptionMDate DESC, ReceptionMId DESC";
        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Same query restricted to one user id, concatenated into the WHERE clause.
     */
    public Cursor getReceptionMById(Integer userId) {
        String query = "SELECT A.*, B.ReceptionCId" +
                " FROM " + this.tblInfoReceptionM + " AS A" +
                " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId" +
                " LEFT JOIN " + this.tblInfoUser + " AS C ON A.UserId = C.UserId " +
                "WHERE C.UserId = "+userId+" ORDER BY ReceptionMDate DESC, ReceptionMId DESC";
        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Hospital and date of one result, newest first when several headers share the id.
     */
    public Cursor getReceptionHHospitalInfo(String hwResultId, int userId, String resultType) {
        String strQuery = "SELECT HospitalName, ReceptionHDate, ReceptionHTime" +
                " FROM " + this.tblInfoReceptionH +
                " WHERE HWResultId = ?"+
                " AND UserId = "+userId+
                " AND ResultType = ?"+
                " ORDER BY ReceptionHDate DESC, ReceptionHTime DESC, ReceptionHId DESC";

        return GetDBHelper().rawQuery(strQuery,
                new String[] { String.valueOf(hwResultId), String.valueOf(resultType) });
    }

    /**
     * All headers of a type for one user, newest first; getReceptionHMainRecent runs the same
     * query.
     */
    public Cursor getReceptionH(int userId, String resultType) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionH +
                " WHERE UserId = "+userId+
                " AND ResultType = ?"+
                " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";

        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(resultType) });
    }

    /**
     * Despite the name, checks only that the record belongs to the given userId, whatever that
     * user's account flag.
     */
    public boolean isMainAccountReceptionH(String hwResultId, int userId) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionH +
                " WHERE UserId = "+userId+" AND HWResultId = ?";
        Cursor cursor = null;
        try{
            cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId) });
            cursor.moveToFirst();

            return cursor.getCount() > 0;
        }finally {
            if(!Objects.requireNonNull(cursor).isClosed())
                cursor.close();
        }
    }

    public Cursor getReceptionHMainRecent(int userId, String resultType) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionH +
                " WHERE UserId = "+userId+
                " AND ResultType = ?" +
                " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";

        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(resultType) });
    }

    /**
     * Test rows of one result joined to its header, restricted by user and type.
     */
    public Cursor getInfoTestResult(String hwResultId, int userId, String resultType) {
        String strQuery = "SELECT a.ReceptionHId, c.TestName, c.LibraryCode, c.EDICode, c.Unit, c.ResultData, c.Decision, c.TestReference" +
                " FROM  " + this.tblInfoReceptionH + " AS a"
                + " JOIN " + this.tblInfoTestResult + " AS c ON a.ReceptionHId = c.ReceptionHId"
                + " WHERE a.HWResultId = ?"+
                " AND a.UserId = "+userId+
                " AND a.ResultType = ?";

        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwResultId), String.valueOf(resultType) });
    }

    /**
     * HWResultId of the newest header of a type, or "" when the user has none.
     */
    public String getHWResultIdH(int userId, String resultType)
    {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionH +
                " WHERE UserId = "+userId+
                " AND ResultType = ?"+
                " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";

        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(resultType) });
        cursor.moveToFirst();

        String hwResultId = "";
        if (cursor.getCount() == 0) {

        } else {
            hwResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
        }

        if(!cursor.isClosed())
            cursor.close();

        return hwResultId;
    }

    /**
     * With "999" every header of the user is listed; any other value keeps only headers whose
     * HWResultId matches no checkup (B.HWCheckUpId IS NULL).
     */
    public Cursor getReceptionHNotepad(String reportType, int userId) {

        String strQuery;

        if (reportType.equals("999")) {
            strQuery = "SELECT A.ReceptionHDate, A.HWResultId, A.IsNew"
                    +  " FROM "+this.tblInfoReceptionH+" AS A"
                    + " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId "
                    + " WHERE A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        } else {
            strQuery = "SELECT A.ReceptionHDate, A.HWResultId, A.IsNew"
                    +  " FROM "+this.tblInfoReceptionH+" AS A"
                    + " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId "
                    + " WHERE B.HWCheckUpId IS NULL"
                    + " AND A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        }

        return GetDBHelper().rawQuery(strQuery, null);
    }

    /**
     * Builds a pivot: one row per library test of the category named by reportType and one column
     * per reception header, newest first. The first query collects the headers; the second is
     * assembled from them and returned.
     */
    public Cursor getInfoTestResult(String reportType, boolean isEnglish, int userId)
    {
        // Chooses which name column the result rows expose.
        String strTestName = (isEnglish)? "EngName": "KorName";
        String strQuery, selectQuery = "";
        String strReceptionHId, strReceptionHDate, strCombine = "";
        String strReceptionHIdSplit = "";
        String strHWResultId = "";

        //checkup 제외 조건
        if (reportType.equals("999")) {
            strQuery = "SELECT A.* FROM " + this.tblInfoReceptionH + " AS A"
                    +  " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId "
                    + " WHERE A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        } else {
            strQuery = "SELECT A.* FROM " + this.tblInfoReceptionH + " AS A"
                    +  " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId "
                    + " WHERE B.HWCheckUpId IS NULL"
                    + " AND A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        }

        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast())
            {
                strReceptionHId = cursor.getString(cursor.getColumnIndex("ReceptionHId"));
                strReceptionHDate = cursor.getString(cursor.getColumnIndex("ReceptionHDate"));

                // Despite its name, strHWResultId collects ReceptionHIds as a comma list for the
                // IN clause. Each header also adds a column named by its date, so two headers on
                // one date produce two columns with the same name.
                strHWResultId += strReceptionHIdSplit + strReceptionHId;

                //max(CASE WHEN ReceptionHId = '1' and ResultDate = '2014.05.01' then TestResult || '_' || Decision end) as [2014.05.01],
                strCombine += strReceptionHIdSplit + String.format("max(CASE WHEN ReceptionHId = '%s' and ReceptionHDate = '%s' then ResultData || '_' || Decision end) as [%s]", strReceptionHId, strReceptionHDate, strReceptionHDate);

                // Every entry after the first is preceded by a comma.
                strReceptionHIdSplit = ",";

                cursor.moveToNext();
            }

            //checkup 제외 조건
            if (!reportType.equals("999")) {
                selectQuery = " SELECT " + strTestName + ", B.*, A.LibraryCode AS StandardCode, EDICode "
                        + " FROM LibraryTest AS A "
                        +  "LEFT JOIN "
                        + " ( "
                        + "   SELECT LibraryCode, "
                        + strCombine
                        + " FROM (SELECT a.ReceptionHId, a.ReceptionHDate, b.ResultData, b.Decision, CASE WHEN m.EMRCode IS NOT NULL THEN m.LibraryCode ELSE b.LibraryCode END AS LibraryCode "
                        + " FROM " + tblInfoTestResult + " AS b "
                        + " JOIN " + tblInfoReceptionH + " AS a ON a.ReceptionHId = b.ReceptionHId "
                        + " LEFT JOIN " + tblInfoReceptionC + " AS c ON a.HWResultId = c.HWCheckUpId "
                        + " LEFT JOIN " + tblLibraryTestMappingCode + " AS m ON b.LibraryCode = m.EMRCode AND a.HospitalNo = m.HospitalNo"
                        + " WHERE a.ReceptionHId IN (" + strHWResultId + ")"
                        + " AND b.ResultData <> ''"
                        + " AND c.HWCheckUpId IS NULL " //checkup 제외 조건
                        + " AND a.UserId = "+userId
                        + " ) AS TBL1 "
                        + " GROUP BY LibraryCode) AS B "
                        + " ON A.LibraryCode = B.LibraryCode "
                        + " WHERE A.CategoryNo = ?"
                        + " ORDER BY ItemSequence";
            }else {
                // For "999" codes are used as stored, and results attach only to custom tests
                // (A.IsFixed = 0); fixed tests stay in the list with null result columns because
                // of the LEFT JOIN.
                selectQuery = " SELECT " + strTestName + ", B.*, A.LibraryCode AS StandardCode, EDICode "
                        + " FROM LibraryTest AS A "
                        + "LEFT JOIN "
                        + " ( "
                        + "   SELECT LibraryCode, "
                        + strCombine
                        + " FROM (SELECT a.ReceptionHId, a.ReceptionHDate, b.ResultData, b.Decision, b.LibraryCode "
                        + " FROM " + tblInfoTestResult + " AS b "
                        + " JOIN " + tblInfoReceptionH + " AS a ON a.ReceptionHId = b.ReceptionHId "
                        + " WHERE a.ReceptionHId IN (" + strHWResultId + ")"
                        + " AND a.UserId = "+userId
                        + " ) AS TBL1 "
                        + " GROUP BY LibraryCode) AS B "
                        + " ON A.LibraryCode = B.LibraryCode AND A.IsFixed = 0 "
                        + " WHERE A.CategoryNo = ?"
                        + " ORDER BY ItemSequence";
            }
        }
        else {

            // With no headers, only the category's test list comes back, with no result columns.
            selectQuery = "SELECT " + strTestName + ", LibraryCode AS StandardCode, EDICode "
                    + " FROM " + this.tblLibraryTest + " WHERE CategoryNo = ? ORDER BY ItemSequence";
        }

        if(!cursor.isClosed())
            cursor.close();

        // reportType doubles as the CategoryNo bound to the final query.
        return GetDBHelper().rawQuery(selectQuery, new String[] { String.valueOf(reportType) });
    }

    /**
     * History of one test over time for a user, oldest date first. The header query only decides,
     * by its count, between the result query and a plain test list.
     */
    public Cursor getInfoTestResult(String reportType, String libraryCode, int userId) {
        String strQuery, selectQuery = "";
        String[] selectArgs = null;

        //checkup 제외 조건
        if (reportType.equals("999")) {
            strQuery = "SELECT A.* FROM " + this.tblInfoReceptionH + " AS A"
                    +  " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId "
                    + " WHERE A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        } else {
            strQuery = "SELECT A.* FROM " + this.tblInfoReceptionH + " AS A"
                    +  " LEFT JOIN " + this.tblInfoReceptionC + " AS B ON A.HWResultId = B.HWCheckUpId"
                    + " WHERE B.HWCheckUpId IS NULL"
                    + " AND A.UserId = "+userId
                    + " ORDER BY ReceptionHDate DESC, ReceptionHId DESC";
        }

        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);
        cursor.moveToFirst();

        //checkup 제외 조건
        if (cursor.getCount() > 0) {
            if (!reportType.equals("999")) {
                // For types other than "999", results are found through EMR codes mapped to
                // libraryCode for the same hospital and category, skipping null and empty values.
                selectQuery = "SELECT C.ReceptionHDate, A.ResultData, A.Decision, A.TestReference, A.LibraryCode"
                        + " FROM " + this.tblInfoTestResult + " AS A"
                        + " JOIN " + this.tblLibraryTestMappingCode + " AS B ON A.LibraryCode = B.EMRCode"
                        + " JOIN " + this.tblInfoReceptionH + " AS C ON A.ReceptionHId = C.ReceptionHId AND B.HospitalNo = C.HospitalNo"
                        + " WHERE A.ResultData IS NOT NULL"
                        + " AND A.ResultData <> ''"
                        + " AND B.LibraryCode = ?"
                        + " AND C.UserId = "+userId
                        + " AND B.CategoryNo = ?"
                        + " ORDER BY C.ReceptionHDate";
                selectArgs = new String[] { String.valueOf(libraryCode), String.valueOf(reportType) };
            } else { //checkup 제외 조건
                // For "999", results match libraryCode directly with no mapping and no empty-value
                // filter.
                selectQuery = "SELECT B.ReceptionHDate, A.ResultData, A.Decision, A.TestReference, A.LibraryCode"
                        + " FROM " + this.tblInfoTestResult + " AS A"
                        + " JOIN " + this.tblInfoReceptionH + " AS B ON A.ReceptionHId = B.ReceptionHId"
                        + " WHERE A.LibraryCode = ?"
                        + " AND B.UserId = "+userId
                        + " ORDER BY B.ReceptionHDate";
                selectArgs = new String[] { String.valueOf(libraryCode) };
            }
        }
        else {
            // No headers: the category's tests with Korean names, in sequence order.
            selectQuery = "SELECT KorName, LibraryCode, EDICode "
                    + " FROM " + this.tblLibraryTest + " WHERE CategoryNo = ? ORDER BY ItemSequence";
            selectArgs = new String[] { String.valueOf(reportType) };
        }


        if(!cursor.isClosed())
            cursor.close();

        return GetDBHelper().rawQuery(selectQuery, selectArgs);
    }

    /**
     * Owner of a result header, falling back to the main account's id when none matches or the
     * query fails.
     */
    public int getUserIdFromHWResultId(String hwResultId) {
        String query = "SELECT UserId FROM " + this.tblInfoReceptionH +
                " WHERE HWResultId = ?";
        int userId = this.getUserIdMain();
        Cursor cursor = null;
        try {
            cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwResultId) });
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(!Objects.requireNonNull(cursor).isClosed())
                cursor.close();
        }

        return userId;
    }

    /**
     * Lists the category's tests and then results whose LibraryCode has no library test row, for
     * one user. SequenceNo counts LibraryTest rows of any category whose ItemSequence is not above
     * the row's own, so ranks span the whole table and ties share the higher count; sequences 1, 2
     * and 5 get 1, 2 and 3. Extra results get 10000000 and sort after, by name; GROUP BY keeps one
     * per code.
     */
    public Cursor getAllTestFromMainId(String reportType, int userId) {
        // 대분류 별 검사항목 리스트 가져오기
        // 1. 본인 대분류의 검사항목과 EDICode를 가져오되 순번을 지정
        // 2. 본인 검사항목이 아닌 검사결과 항목 추가(본인 결과지에 없는 항목들)
        String query = "SELECT E.* FROM(" +
                "SELECT A.LibraryCode, A.EDICode AS EDICode, A.EngName AS TestName, A.CategoryNo" +
                ", (SELECT COUNT(*) FROM LibraryTest B " +
                " WHERE A.ItemSequence >= B.ItemSequence) AS SequenceNo " +
                "FROM LibraryTest AS A " +
                "WHERE A.CategoryNo = ?" +
                " UNION ALL " +
                "SELECT A.LibraryCode, A.EDICode, A.TestName, 0 AS CategoryNo, 10000000 AS SequenceNo " +
                "FROM InfoTestResult AS A " +
                "LEFT JOIN LibraryTest AS B ON A.LibraryCode = B.LibraryCode " +

                "JOIN " + this.tblInfoReceptionH + " AS C ON A.ReceptionHId = C.ReceptionHId "+
                "WHERE B.EngName IS NULL " +
                "AND A.TestName <> '' " +
                "AND C.UserId = "+userId+
                " GROUP BY A.LibraryCode) AS E "+
                "ORDER BY E.SequenceNo, E.TestName ";
        return GetDBHelper().rawQuery(query, new String[] { String.valueOf(reportType) });
    }

    /**
     * The pending checkup with the earliest date for a user, at most one row.
     */
    public Cursor getRecentReserveCheckup(int userId) {

        String query = "SELECT * FROM " + this.tblInfoReceptionC
                + " WHERE IsCompleted = 0 AND UserId = "+userId
                + " ORDER BY ReceptionCDate limit 1";

        return GetDBHelper().rawQuery(query,
                null);
    }

    /**
     * Completed checkups of one user, newest first.
     */
    public Cursor getRecentCheckup(int userId) {

        String query = "SELECT * FROM	" + this.tblInfoReceptionC
                + " WHERE IsCompleted = 1 AND UserId = "+userId
                +" ORDER BY ReceptionCDate DESC";


        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Merges two report sources into one column layout: checkup reports with blank PDF columns and
     * a constant IsMainAccount of 1, and PDF reports with blank checkup columns. The PDF part
     * filters IsMainAccount by the user id, as deleteUserSubData also does.
     */
    public Cursor getCheckupReport(int userId) {

        String query = "SELECT B.HWCheckUpId AS HWCheckUpId, HospitalNo, HospitalName, ReceptionCDate as ReportDate, " +
                "B.ReportKey AS ReportKey, B.ReportName AS ReportName, B.ReportPath AS ReportPath, " +
                "'' AS PDFReportID, '' AS ReportURL, '' AS ReportType, 1 AS IsMainAccount" +
                " FROM " + this.tblInfoReceptionC + " AS A " +
                " JOIN " + this.tblInfoCheckUpReport + " AS B ON A.HWCheckUpId = B.HWCheckUpId " +
                " WHERE A.UserId = "+userId +
                " UNION ALL " +
                "SELECT '' AS HWCheckUpId, '' AS HospitalNo, HospitalName, TestDate as ReportDate, " +
                "'' AS ReportKey, ReportTypeName AS ReportName, '' AS ReportPath, " +
                "PDFReportID, ReportURL, ReportType,  IsMainAccount" +
                " FROM " + this.tblInfoPDFReport +
                " WHERE IsMainAccount = "+userId +
                " ORDER BY ReceptionCDate DESC, HWCheckUpId DESC";

        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Insert-only per ReportKey; a stored report changes only through updateInfoQRReport.
     */
    public void insertInfoQRReport(String companyCode, String testDate, String requestHospital, String typeCode, String uniqueKey, String reportKey, String downloadURL, String qrReportPath, String hwResultId) {

        String query = "SELECT * FROM " + this.tblInfoQRReport + " WHERE ReportKey = ?";

        Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(reportKey) });
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            cursor.close();
        else {
            cursor.close();

            ContentValues values = new ContentValues();
            values.put("CompanyCode", companyCode);
            values.put("TestDate", testDate);
            values.put("RequestHospital", requestHospital);
            values.put("TypeCode", typeCode);
            values.put("UniqueKey", uniqueKey);
            values.put("ReportKey", reportKey);
            values.put("DownloadURL", downloadURL);
            values.put("QRReportPath", qrReportPath);
            values.put("HWResultId", hwResultId);

            GetDBHelper().insert(this.tblInfoQRReport, null, values);
        }
    }

    /**
     * Rewrites every column but ReportKey on rows with this key; creates nothing when none match.
     */
    public void updateInfoQRReport(String companyCode, String testDate, String requestHospital, String typeCode, String uniqueKey, String reportKey, String downloadURL, String qrReportPath, String hwResultId) {
        ContentValues values = new ContentValues();
        values.put("CompanyCode", companyCode);
        values.put("TestDate", testDate);
        values.put("RequestHospital", requestHospital);
        values.put("TypeCode", typeCode);
        values.put("UniqueKey", uniqueKey);
        values.put("DownloadURL", downloadURL);
        values.put("QRReportPath", qrReportPath);
        values.put("HWResultId", hwResultId);

        GetDBHelper().update(this.tblInfoQRReport, values, "ReportKey = ?", new String[] { reportKey });
    }

    /**
     * QR reports whose HWResultId matches a header with that id.
     */
    public Cursor getQRReport(String hwResultId) {
        String query = "SELECT A.* FROM " + this.tblInfoQRReport + " AS A " +
                "JOIN " + this.tblInfoReceptionH + " AS B ON A.HWResultId = B.HWResultId WHERE B.HWResultId = ?";
        return GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwResultId) });
    }

    /**
     * Removes the first sub account and its data by hand, child rows before the parents that lead
     * to them: images through ReceptionM ids, test results and QR reports through ReceptionH,
     * items and checkup reports through ReceptionC, then messages, PDF reports and the user row.
     */
    public void deleteUserSubData() {
        String query = "SELECT HWResultId FROM " + this.tblInfoReceptionM +
                " WHERE UserId = " +this.getUserIdSub();
        Cursor cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String hwResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
            GetDBHelper().delete(this.tblInfoReceptionMImage, "HWResultId = ?", new String[] { hwResultId });

            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        // getUserIdSub is queried again for each statement, so the same account is targeted only
        // while its user row still exists.
        GetDBHelper().delete(this.tblInfoReceptionM, "UserId = ?", new String[] { String.valueOf(this.getUserIdSub()) });

        query = "SELECT ReceptionHId, HWResultId FROM " + this.tblInfoReceptionH +
                " WHERE UserId = " +this.getUserIdSub();
        cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String receptionHId = cursor.getString(cursor.getColumnIndex("ReceptionHId"));
            GetDBHelper().delete(this.tblInfoTestResult, "ReceptionHId = ?", new String[] { receptionHId });

            String hwResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
            GetDBHelper().delete(this.tblInfoQRReport, "HWResultId = ?", new String[] { hwResultId });
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        GetDBHelper().delete(this.tblInfoReceptionH, "UserId = ?", new String[] { String.valueOf(this.getUserIdSub()) });

        query = "SELECT ReceptionCId, HWCheckUpId FROM " + this.tblInfoReceptionC +
                " WHERE UserId = " +this.getUserIdSub();
        cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String receptionCId = cursor.getString(cursor.getColumnIndex("ReceptionCId"));
            GetDBHelper().delete(this.tblInfoReceptionCItem, "ReceptionCId = ?", new String[] { receptionCId });

            String hwCheckUpId = cursor.getString(cursor.getColumnIndex("HWCheckUpId"));
            GetDBHelper().delete(this.tblInfoCheckUpReport, "HWCheckUpId = ?", new String[] { hwCheckUpId });
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        GetDBHelper().delete(this.tblInfoReceptionC, "UserId = ?", new String[] { String.valueOf(this.getUserIdSub()) });

        GetDBHelper().delete(this.tblInfoHWMessage, "UserId = ?", new String[] { String.valueOf(this.getUserIdSub()) });

        // PDF reports hold the owning user's id in IsMainAccount.
        GetDBHelper().delete(this.tblInfoPDFReport, "IsMainAccount = ?", new String[] { String.valueOf(this.getUserIdSub()) });
        // The user row goes last because every earlier step finds the account through
        // getUserIdSub; deleting it first would send the remaining deletes to another sub account
        // or to 0.
        GetDBHelper().delete(this.tblInfoUser, "UserId = ?", new String[] { String.valueOf(this.getUserIdSub()) });
    }

    /**
     * Same cascade as deleteUserSubData for an explicit id; since the id is fixed, the user row
     * can be deleted before the PDF reports.
     */
    public void deleteUserById(Integer userId) {
        String query = "SELECT HWResultId FROM " + this.tblInfoReceptionM +
                " WHERE UserId = " +userId;
        Cursor cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String hwResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
            GetDBHelper().delete(this.tblInfoReceptionMImage, "HWResultId = ?", new String[] { hwResultId });

            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        GetDBHelper().delete(this.tblInfoReceptionM, "UserId = ?", new String[] { String.valueOf(userId) });

        query = "SELECT ReceptionHId, HWResultId FROM " + this.tblInfoReceptionH +
                " WHERE UserId = " +userId;
        cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String receptionHId = cursor.getString(cursor.getColumnIndex("ReceptionHId"));
            GetDBHelper().delete(this.tblInfoTestResult, "ReceptionHId = ?", new String[] { receptionHId });

            String hwResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
            GetDBHelper().delete(this.tblInfoQRReport, "HWResultId = ?", new String[] { hwResultId });
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        GetDBHelper().delete(this.tblInfoReceptionH, "UserId = ?", new String[] { String.valueOf(userId) });

        query = "SELECT ReceptionCId, HWCheckUpId FROM " + this.tblInfoReceptionC +
                " WHERE UserId = " +userId;
        cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String receptionCId = cursor.getString(cursor.getColumnIndex("ReceptionCId"));
            GetDBHelper().delete(this.tblInfoReceptionCItem, "ReceptionCId = ?", new String[] { receptionCId });

            String hwCheckUpId = cursor.getString(cursor.getColumnIndex("HWCheckUpId"));
            GetDBHelper().delete(this.tblInfoCheckUpReport, "HWCheckUpId = ?", new String[] { hwCheckUpId });
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();

        GetDBHelper().delete(this.tblInfoReceptionC, "UserId = ?", new String[] { String.valueOf(userId) });

        GetDBHelper().delete(this.tblInfoHWMessage, "UserId = ?", new String[] { String.valueOf(userId) });
        GetDBHelper().delete(this.tblInfoUser, "UserId = ?", new String[] { String.valueOf(userId) });

        GetDBHelper().delete(this.tblInfoPDFReport, "IsMainAccount = ?", new String[] { String.valueOf(userId) });
    }

    /**
     * Wipes user-side tables for all accounts at once, including messages, queues and custom
     * hospitals; library, notice, settings, version, hospital detail, doctor and preference tables
     * keep their rows.
     */
    public void deleteUserMainData() {
        GetDBHelper().delete(this.tblInfoReceptionM, null, null);
        GetDBHelper().delete(this.tblInfoReceptionMImage, null, null);
        GetDBHelper().delete(this.tblInfoReceptionH, null, null);
        GetDBHelper().delete(this.tblInfoTestResult, null, null);
        GetDBHelper().delete(this.tblInfoTempTestResult, null, null);
        GetDBHelper().delete(this.tblInfoQRReport, null, null);
        GetDBHelper().delete(this.tblInfoReceptionC, null, null);
        GetDBHelper().delete(this.tblInfoReceptionCItem, null, null);
        GetDBHelper().delete(this.tblInfoReceptionCRoomStatus, null, null);
        GetDBHelper().delete(this.tblInfoCheckUpReport, null, null);
        GetDBHelper().delete(this.tblInfoReportURL, null, null);
        GetDBHelper().delete(this.tblInfoHWMessage, null, null);
        GetDBHelper().delete(this.tblInfoHWMessageFrom, null, null);
        GetDBHelper().delete(this.tblInfoUser, null, null);
        GetDBHelper().delete(this.tblLibraryHospitalCustom, null, null);

        GetDBHelper().delete(this.tblInfoPDFReport, null, null);

        GetDBHelper().delete(this.tblInfoReceptionQ, null, null);
        GetDBHelper().delete(this.tblInfoReceptionQRoom, null, null);
        GetDBHelper().delete(this.tblInfoReceptionQNoti, null, null);
        GetDBHelper().delete(this.tblInfoReceptionQWait, null, null);
    }

    /**
     * One row per message sender for a user: the subquery groups by HWMsgFromId, takes the latest
     * WriteDate and counts IsNew = 1 rows. With a single MAX aggregate, SQLite takes the bare
     * Contents and CType from the row holding that maximum, so they show the latest message.
     * Sender, hospital (by AppCode) and doctor details are joined; missing hospital or doctor rows
     * leave nulls.
     */
    public Cursor getHWMessageList(int userId) {

        String strQuery = "SELECT " +
                "T1.HWMsgFromId, " +
                "T1.WriteDate, " +
                "T1.Contents, " +
                "T1.CType, " +
                "T1.NewCount, " +
                "T1.UserId, " +
                "T2.AppCode, " +
                "T2.IsPush, " +
                "T3.HospitalNo, " +
                "T3.HospitalName, " +
                "T4.DoctorName, " +
                "T2.ServerDoctorId " +
                "FROM (" +
                "SELECT " +
                "HWMsgFromId, " +
                "MAX(WriteDate) AS WriteDate, " +
                "Contents, " +
                "CType, " +
                "COUNT(CASE WHEN IsNew=1 THEN 1 END) AS NewCount, " +
                "UserId " +
                "FROM " + this.tblInfoHWMessage +
                " WHERE UserId = "+userId+
                " GROUP BY HWMsgFromId) AS T1 " +
                "JOIN " + this.tblInfoHWMessageFrom + " AS T2 " +
                "ON T1.HWMsgFromId = T2.HWMsgFromId " +
                "LEFT JOIN " + this.tblLibraryHospitalCustom + " AS T3 " +
                "ON T2.AppCode = T3.AppCode " +
                "LEFT JOIN " + this.tblInfoDoctor + " AS T4 " +
                "ON T2.ServerDoctorId = T4.ServerDoctorId " +
                "ORDER BY T1.WriteDate desc";

        return GetDBHelper().rawQuery(strQuery,
                null);
    }

    /**
     * Messages of one sender for one user, oldest first; both ids are concatenated as numbers.
     */
    public Cursor getHWMessage(int hwMsgFromId, int userId) {

        String strQuery = "SELECT * FROM " + this.tblInfoHWMessage + " WHERE HWMsgFromId = " + hwMsgFromId
                + " AND UserId = "+userId+" ORDER BY WriteDate";
        return GetDBHelper().rawQuery(strQuery, null);

    }

    /**
     * Owner of a checkup with the main account as fallback; unlike GetUserIdFromReceptionC it
     * ignores IsCompleted.
     */
    public int getUserIdFromHWCheckupId(String hwCheckupId) {
        String query = "SELECT UserId FROM " + this.tblInfoReceptionC +
                " WHERE HWCheckUpId = ?";
        int userId = this.getUserIdMain();
        try(Cursor cursor = GetDBHelper().rawQuery(query, new String[] { String.valueOf(hwCheckupId) });) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userId;
    }

    /**
     * Upsert keyed on PDFReportID, which is concatenated as a number into the lookup.
     */
    public void insertPDFReport(int pdfReportId, String reportURL, String reportType, String reportTypeName, String hospitalName, String testDate, int isMainAccount) {
        String strQuery = "SELECT * FROM " + this.tblInfoPDFReport +
                " WHERE PDFReportID = "+pdfReportId;

        ContentValues values = new ContentValues();
        values.put("PDFReportID", pdfReportId);
        values.put("ReportURL", reportURL);
        values.put("ReportType", reportType);
        values.put("ReportTypeName", reportTypeName);
        values.put("HospitalName", hospitalName);
        values.put("TestDate", testDate);
        values.put("IsMainAccount", isMainAccount);

        Cursor cursor = GetDBHelper().rawQuery(strQuery, null);

        if(cursor.getCount() == 0)
        {
            GetDBHelper().insert(this.tblInfoPDFReport, null, values);
        }
        else
        {
            String whereClause = "PDFReportID = ?";
            String[] whereArgs = new String[] { String.valueOf(pdfReportId) };
            GetDBHelper().update(this.tblInfoPDFReport, values, whereClause, whereArgs);
        }

        if(!cursor.isClosed())
            cursor.close();
    }

    /**
     * Reports of one type for one user id, newest TestDate first.
     */
    public Cursor getPDFReportList(String reportType, int isMainAccount) {
        String strQuery = "SELECT * FROM " + this.tblInfoPDFReport +
                " WHERE ReportType = ? AND IsMainAccount = "+isMainAccount+" ORDER BY TestDate DESC";
        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(reportType) });
    }

    public Cursor getPDFReport(int pdfReportId) {
        String strQuery = "SELECT * FROM " + this.tblInfoPDFReport +
                " WHERE PDFReportID = "+pdfReportId;
        return GetDBHelper().rawQuery(strQuery, null);
    }

    public void deletePDFReport(int pdfReportId) {
        GetDBHelper().delete(this.tblInfoPDFReport, "PDFReportID = ?", new String[] { String.valueOf(pdfReportId) });
    }

    /**
     * Removes every PDF report of every user.
     */
    public void deletePDFReport() {
        GetDBHelper().delete(this.tblInfoPDFReport, null, null);
    }

    /**
     * Upsert of a queue header keyed on HWSQMSId; IsCompleted is rewritten too, so a later call
     * with 0 reopens an ended queue.
     */
    public void insertReceptionQ(String hwsqmsId, String hospitalNo, String hospitalName, String infoDate, String infoTime, String waitType, int isCompleted) {
        ContentValues values = new ContentValues();
        values.put("HWSQMSId", hwsqmsId);
        values.put("HospitalNo", hospitalNo);
        values.put("HospitalName", hospitalName);
        values.put("InfoDate", infoDate);
        values.put("InfoTime", infoTime);
        values.put("WaitType", waitType);
        values.put("IsCompleted", isCompleted);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQ + " WHERE HWSQMSId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            //같은 데이터가 없으면 insert
            GetDBHelper().insert(this.tblInfoReceptionQ, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
            //Update
            GetDBHelper().update(this.tblInfoReceptionQ, values, "HWSQMSId = ?", new String[] { hwsqmsId });

            if(!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Upsert of a room keyed on HWSQMSId and RoomId.
     */
    public void insertReceptionQRoom(String roomId, String hwsqmsId, String roomName,
                                     String roomAlert, String roomSituation, String roomStatus, String roomDesc) {
        ContentValues values = new ContentValues();
        values.put("RoomId", roomId);
        values.put("HWSQMSId", hwsqmsId);
        values.put("RoomName", roomName);
        values.put("RoomAlert", roomAlert);
        values.put("RoomSituation", roomSituation);
        values.put("RoomStatus", roomStatus);
        values.put("RoomDesc", roomDesc);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQRoom + " WHERE HWSQMSId = ? AND RoomId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId), String.valueOf(roomId) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            //같은 데이터가 없으면 insert
            GetDBHelper().insert(this.tblInfoReceptionQRoom, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
            //Update
            GetDBHelper().update(this.tblInfoReceptionQRoom, values, "HWSQMSId = ? AND RoomId = ?", new String[] { hwsqmsId, roomId });

            if(!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Upsert keyed on queue, room and NotiId.
     */
    public void insertReceptionQNoti(String notiId, String hwsqmsId, String roomId, String contents) {
        ContentValues values = new ContentValues();
        values.put("NotiId", notiId);
        values.put("HWSQMSId", hwsqmsId);
        values.put("RoomId", roomId);
        values.put("Contents", contents);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQNoti + " WHERE HWSQMSId = ? AND RoomId = ? AND NotiId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId), String.valueOf(roomId), String.valueOf(notiId) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            //같은 데이터가 없으면 insert
            GetDBHelper().insert(this.tblInfoReceptionQNoti, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
            //Update
            GetDBHelper().update(this.tblInfoReceptionQNoti, values, "HWSQMSId = ? AND RoomId = ? AND NotiId = ?", new String[] { hwsqmsId, roomId, notiId });

            if(!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Upsert keyed on queue, room and WaitId.
     */
    public void insertReceptionQWait(String waitId, String hwsqmsId, String roomId, String waitName, String waitStatus, String statusColor, String waitTurn, String waitType) {
        ContentValues values = new ContentValues();
        values.put("WaitId", waitId);
        values.put("HWSQMSId", hwsqmsId);
        values.put("RoomId", roomId);
        values.put("WaitName", waitName);
        values.put("WaitStatus", waitStatus);
        values.put("StatusColor", statusColor);
        values.put("WaitTurn", waitTurn);
        values.put("WaitType", waitType);

        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQWait + " WHERE HWSQMSId = ? AND RoomId = ? AND WaitId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId), String.valueOf(roomId), String.valueOf(waitId) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            //같은 데이터가 없으면 insert
            GetDBHelper().insert(this.tblInfoReceptionQWait, null, values);

            if(!cursor.isClosed())
                cursor.close();
        } else {
            // Update
            GetDBHelper().update(this.tblInfoReceptionQWait, values, "HWSQMSId = ? AND RoomId = ? AND WaitId = ?", new String[]{hwsqmsId, roomId, waitId});

            if(!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Changes only the alert and situation of an existing room; other columns and missing rooms
     * are untouched.
     */
    public void updateReceptionQRoomAlert(String roomId, String hwsqmsId, String roomAlert, String roomSituation) {
        ContentValues values = new ContentValues();
        values.put("RoomAlert", roomAlert);
        values.put("RoomSituation", roomSituation);

        GetDBHelper().update(this.tblInfoReceptionQRoom, values, "HWSQMSId = ? AND RoomId = ?", new String[]{hwsqmsId, roomId});
    }

    /**
     * Changes name, status and description of an existing room, leaving alert and situation as
     * they are.
     */
    public void updateReceptionQRoomStatus(String roomId, String hwsqmsId, String roomName, String roomStatus, String roomDesc) {
        ContentValues values = new ContentValues();
        values.put("RoomName", roomName);
        values.put("RoomStatus", roomStatus);
        values.put("RoomDesc", roomDesc);

        GetDBHelper().update(this.tblInfoReceptionQRoom, values, "HWSQMSId = ? AND RoomId = ?", new String[]{hwsqmsId, roomId});
    }

    public void deleteReceptionQRoom(String roomId, String hwsqmsId) {
        GetDBHelper().delete(this.tblInfoReceptionQRoom, "HWSQMSId = ? AND RoomId = ?", new String[] { hwsqmsId, roomId });
    }

    /**
     * Removes all wait entries of one room in one queue.
     */
    public void deleteReceptionQWait(String roomId, String hwsqmsId) {
        GetDBHelper().delete(this.tblInfoReceptionQWait, "HWSQMSId = ? AND RoomId = ?", new String[] { hwsqmsId, roomId });
    }

    /**
     * Removes notifications of every queue.
     */
    public void deleteReceptionQNoti() {
        GetDBHelper().delete(this.tblInfoReceptionQNoti, null, null);
    }

    /**
     * Rooms of the newest open queue, by InfoDate then InfoTime. When no queue is open, the empty
     * header cursor is returned instead, so callers get zero rows either way but with the header's
     * columns.
     */
    public Cursor getReceptionQRoom() {
        String query = "SELECT * FROM " + this.tblInfoReceptionQ + " WHERE IsCompleted = 0 ORDER BY InfoDate DESC, InfoTime DESC limit 1";
        Cursor cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String hwsqmsId = cursor.getString(cursor.getColumnIndex("HWSQMSId"));
            cursor.close();
            String strQuery = "SELECT * FROM " + this.tblInfoReceptionQRoom
                    + " WHERE HWSQMSId = ?";
            return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId) });
        }
        return cursor;
    }

    /**
     * WaitType of the newest open queue, defaulting to "1" when none is open.
     */
    public String getReceptionQWaitType() {
        String query = "SELECT * FROM " + this.tblInfoReceptionQ + " WHERE IsCompleted = 0 ORDER BY InfoDate DESC, InfoTime DESC limit 1";
        Cursor cursor = GetDBHelper().rawQuery(query, null);
        cursor.moveToFirst();
        String waitType = "1";
        if (cursor.getCount() > 0) {
            waitType = cursor.getString(cursor.getColumnIndex("WaitType"));
        }
        if(!cursor.isClosed())
            cursor.close();
        return waitType;
    }

    public Cursor getReceptionQRoom(String hwsqmsId) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQRoom + " WHERE HWSQMSId = ?";
        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId) });
    }

    public Cursor getReceptionQNoti(String hwsqmsId, String roomId) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQNoti + " WHERE HWSQMSId = ? AND  RoomId = ?"+
                " ORDER BY NotiId DESC";
        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId), String.valueOf(roomId) });
    }

    public Cursor getReceptionQWait(String hwsqmsId, String roomId) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQWait + " WHERE HWSQMSId = ? AND  RoomId = ?"+
                " ORDER BY WaitTurn ASC";
        return GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId), String.valueOf(roomId) });
    }

    /**
     * Header row of the newest open queue, at most one.
     */
    public Cursor getRecentReserveWaitingManager() {
        String query = "SELECT * FROM " + this.tblInfoReceptionQ
                + " WHERE IsCompleted = 0 ORDER BY InfoDate DESC, InfoTime DESC limit 1";
        return GetDBHelper().rawQuery(query, null);
    }

    /**
     * Marks the queue completed when it exists, then drops its notifications and waits in every
     * case; header and rooms stay.
     */
    public void endReceptionQ(String hwsqmsId) {
        String strQuery = "SELECT * FROM " + this.tblInfoReceptionQ + " WHERE HWSQMSId = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(hwsqmsId) });
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
        {
            ContentValues values = new ContentValues();
            values.put("IsCompleted", 1);

            GetDBHelper().update(this.tblInfoReceptionQ, values, "HWSQMSId = ?", new String[]{hwsqmsId});
        }

        GetDBHelper().delete(this.tblInfoReceptionQNoti, "HWSQMSId = ?", new String[] { hwsqmsId });
        GetDBHelper().delete(this.tblInfoReceptionQWait, "HWSQMSId = ?", new String[] { hwsqmsId });

        if(!cursor.isClosed())
            cursor.close();
    }

    /**
     * Copies thirteen preference values into SharedPrefUtil, booleans and the int as text such as
     * "true" or "0". Each call inserts fresh rows with no check, so repeated calls duplicate
     * names; getSharedPreferenceValue reads the first row for a name.
     */
    public void setSharedPreferenceDataFromSharedPrefUtil() {
        SparseArray<SharedPreferenceData> arraySettingsPref = new SparseArray<>();
        arraySettingsPref.put(0, new SharedPreferenceData("isFirstRun", String.valueOf(SharedPrefUtil.getBoolean("isFirstRun", true))));
        arraySettingsPref.put(1, new SharedPreferenceData("isReadGuide", String.valueOf(SharedPrefUtil.getBoolean("isReadGuide", true))));
        arraySettingsPref.put(2, new SharedPreferenceData("isReadNotice", String.valueOf(SharedPrefUtil.getBoolean("isReadNotice"))));
        arraySettingsPref.put(3, new SharedPreferenceData("isMobileCertification", String.valueOf(SharedPrefUtil.getBoolean("isMobileCertification", true))));
        arraySettingsPref.put(4, new SharedPreferenceData("isFirstExecute", String.valueOf(SharedPrefUtil.getBoolean("isFirstExecute", true))));
        arraySettingsPref.put(5, new SharedPreferenceData("isFirstHelperDialog", String.valueOf(SharedPrefUtil.getBoolean("isFirstHelperDialog", true))));
        arraySettingsPref.put(6, new SharedPreferenceData("isRepeat003TestResultInfo", String.valueOf(SharedPrefUtil.getBoolean("isRepeat003TestResultInfo", true))));
        arraySettingsPref.put(7, new SharedPreferenceData("isRepeat004TestResultInfoGraph", String.valueOf(SharedPrefUtil.getBoolean("isRepeat004TestResultInfoGraph", true))));
        arraySettingsPref.put(8, new SharedPreferenceData("isCheckedMarketingInfo", String.valueOf(SharedPrefUtil.getBoolean("isCheckedMarketingInfo"))));
        arraySettingsPref.put(9, new SharedPreferenceData("isReserveCheckup", String.valueOf(SharedPrefUtil.getBoolean("isReserveCheckup", true))));
        arraySettingsPref.put(10, new SharedPreferenceData("numBookmarkMenu", String.valueOf(SharedPrefUtil.getInt("numBookmarkMenu", 0))));
        arraySettingsPref.put(11, new SharedPreferenceData("registrationId", SharedPrefUtil.getString("registrationId")));
        arraySettingsPref.put(12, new SharedPreferenceData("strMarketingInfo", SharedPrefUtil.getString("strMarketingInfo")));

        // The loop reads keys 0 to size-1 with get(i), which relies on the keys being contiguous
        // from 0; a gap would return null and throw on getKey.
        for(int i=0; i<arraySettingsPref.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("OptionName", arraySettingsPref.get(i).getKey());
            values.put("OptionValue", arraySettingsPref.get(i).getValue());
            GetDBHelper().insert(this.tblSharedPrefUtil, null, values);
        }
    }

    /**
     * Lookup with a stored default: a missing name is inserted with the given value and that value
     * returned; a present name returns the stored text and ignores the default.
     */
    public String getSharedPreferenceValue(SharedPreferenceData key) {
        String strQuery = "SELECT * FROM " + this.tblSharedPrefUtil + " WHERE OptionName = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(key.getKey()) });
        cursor.moveToFirst();

        String result;
        if(cursor.getCount() == 0) {
            result = key.getValue();
            ContentValues values = new ContentValues();
            values.put("OptionName", key.getKey());
            values.put("OptionValue", key.getValue());
            GetDBHelper().insert(this.tblSharedPrefUtil, null, values);
        } else {
            result = cursor.getString(cursor.getColumnIndex("OptionValue"));
        }

        if (!cursor.isClosed())
            cursor.close();

        return result;
    }

    /**
     * Upsert keyed on OptionName.
     */
    public void setSharedPreferenceValue(SharedPreferenceData config) {
        ContentValues values = new ContentValues();
        values.put("OptionName", config.getKey());
        values.put("OptionValue", config.getValue());

        String strQuery = "SELECT * FROM " + this.tblSharedPrefUtil + " WHERE OptionName = ?";
        Cursor cursor = GetDBHelper().rawQuery(strQuery, new String[] { String.valueOf(config.getKey()) });
        cursor.moveToFirst();

        if(cursor.getCount() == 0)
            GetDBHelper().insert(this.tblSharedPrefUtil, null, values);
        else
            GetDBHelper().update(this.tblSharedPrefUtil, values, "OptionName = ?", new String[]{config.getKey()});

        if (!cursor.isClosed())
            cursor.close();
    }

    /**
     * Creates two extra tables on demand; IF NOT EXISTS lets repeated calls pass without touching
     * existing tables or their rows.
     */
    public void createCommonDBTable() {

        GetDBHelper().execSQL(
                "CREATE TABLE if not exists " + "InfoUserTestResultS01 ("
                        + "S01Id " + "INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "S01Date " + "DATE, "
                        + "S01BeforeBreakfast " + "TEXT, "
                        + "S01AfterBreakfast " + " TEXT, "
                        + "S01BeforeLunch " + "    TEXT, "
                        + "S01AfterLunch " + "     TEXT, "
                        + "S01BeforeDinner " + "   TEXT, "
                        + "S01AfterDinner " + "    TEXT, "
                        + "S01BeforeSleep " + "    TEXT, "
                        + "S01Memo " + "           TEXT"
                        + ");"
        );

        GetDBHelper().execSQL(
                "CREATE TABLE if not exists " + "InfoUserTestResultS02 ("
                        + "S02Id " + "INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "S02Date " + "DATE, "
                        + "S02MorningSys " + "     TEXT, "
                        + "S02MorningDia " + "     TEXT, "
                        + "S02MorningPulse " + "   TEXT, "
                        + "S02EveningSys " + "     TEXT, "
                        + "S02EveningDia " + "     TEXT, "
                        + "S02EveningPulse " + "   TEXT, "
                        + "S02Memo " + "           TEXT"
                        + ");");
    }

    public void close() {
    }
}
