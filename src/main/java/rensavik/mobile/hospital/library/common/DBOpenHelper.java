/*
 * Defines and maintains the SQLite schema of the app's local store: Android's SQLiteOpenHelper
 * calls onCreate when the database file has no schema yet, and onUpgrade when the version given to
 * the constructor is higher than the stored one. onCreate issues a CREATE TABLE IF NOT EXISTS for
 * every table named by the private string fields. onUpgrade brings an older file to the same shape
 * without dropping anything: it re-issues CREATE TABLE IF NOT EXISTS for most tables, then opens a
 * SELECT * cursor per table to read its column names and adds each absent column with ALTER TABLE.
 * Along the way it rewrites stored image and report paths through pathEditImageReport, swaps the
 * first user's Gender for three old versions, and back-fills new UserId columns with the first
 * user's id.
 */
package rensavik.mobile.hospital.library.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every private String field holds a physical table name that the SQL in onCreate, onUpgrade and
 * pathEditImageReport concatenates directly. Changing a value renames the table for new installs,
 * while an upgraded database keeps its rows under the old name and gets a new empty table from
 * CREATE TABLE IF NOT EXISTS.
 */
class DBOpenHelper extends SQLiteOpenHelper {

    // ====================================================================
    // 라이브러리 연계
    // ====================================================================
    // 병원서버 연계
    private final String tblLibraryTest = "LibraryTest";
    private final String tblLibraryTestCategory = "LibraryTestCategory";
    private final String tblLibraryTestMappingCode = "LibraryTestMappingCode";
    private final String tblLibraryHospitalCustom = "LibraryHospitalCustom";
    // 리포트 코드값 연계
    private final String tblLibraryReportCategory = "LibraryReportCategory";
    private final String tblLibraryReportMappingCode = "LibraryReportMappingCode";

    // ====================================================================
    // 정보 저장
    // ====================================================================
    private final String tblInfoHospitalDetail = "InfoHospitalDetail";
    private final String tblLibraryTestInformation = "LibraryTestInformation";

    // ====================================================================
    // 내부 DB, 주간약속
    // ====================================================================
    private final String tblInfoReceptionM = "InfoReceptionM";
    private final String tblInfoReceptionMImage = "InfoReceptionMImage";

    // ====================================================================
    // 내부 DB, 검진결과 : 4
    // ====================================================================
    private final String tblInfoReceptionH = "InfoReceptionH";
    private final String tblInfoReceptionC = "InfoReceptionC";
    private final String tblInfoReceptionCItem = "InfoReceptionCItem";
    private final String tblInfoCheckUpReport = "InfoCheckUpReport";

    // ====================================================================
    // 검사결과
    // ====================================================================
    private final String tblInfoTestResult = "InfoTestResult";

    // ====================================================================
    // 앱 전용 환경설정값 저장
    // ====================================================================
    private final String tblInfoSettings = "InfoSettings";
    private final String tblInfoNotice = "InfoNotice";
    private final String tblInfoUser = "InfoUser";

    // ====================================================================
    // 앱 전용 version
    // ====================================================================
    private final String tblInfoVersion = "InfoVersion";

    // ====================================================================
    // 통신으로 들어온 데이터를 임시 저장
    // ====================================================================
    private final String tblInfoTempTestResult = "InfoTempTestResult";

    // ====================================================================
    // QR 저장
    // ====================================================================
    private final String tblInfoQRReport = "InfoQRReport";
    private final String tblInfoReportURL = "InfoReportURL";

    // ====================================================================
    // MimeType
    // : 결과 파일에 대한 Mime type을 저장할 테이블
    // ====================================================================
    private final String tblInfoMimeType = "InfoMimeType";

    // ====================================================================
    // 메세지
    // ====================================================================
    private final String tblInfoHospitalI = "InfoHospital";
    private final String tblInfoDoctor = "InfoDoctor";
    private final String tblInfoHWMessageFrom = "InfoHWMessageFrom";
    private final String tblInfoHWMessage = "InfoHWMessage";
    private final String tblInfoReceptionCRoomStatus = "InfoReceptionCRoomStatus";

    // ====================================================================
    // 나의 건강기록
    // ====================================================================
    private final String tblInfoUserTestResultS01 = "InfoUserTestResultS01";
    private final String tblInfoUserTestResultS02 = "InfoUserTestResultS02";

    // ====================================================================
    // 알람설정
    // ====================================================================
    private final String tblInfoAlarmManager = "InfoAlarmManager";

    // ====================================================================
    // 예약설정
    // ====================================================================
    private final String tblInfoReserve = "InfoReserve";

    // ====================================================================
    // 블루투스 디바이스 리스트
    // ====================================================================
    private final String tblInfoBluetoothDeviceList = "InfoBluetoothDeviceList";

    // ====================================================================
    // CheckUp PDF 다운로드 리스트
    // ====================================================================
    private final String tblInfoPDFReport = "InfoPDFReport";

    // ====================================================================
    // 자동반응시스템
    // ====================================================================
    private final String tblInfoReceptionQ = "InfoReceptionQ";
    private final String tblInfoReceptionQRoom = "InfoReceptionQRoom";
    private final String tblInfoReceptionQNoti = "InfoReceptionQNoti";
    private final String tblInfoReceptionQWait = "InfoReceptionQWait";

    // ====================================================================
    // AppCode 정보 리스트
    // ====================================================================
    private final String tblInfoAppCodeList = "InfoAppCodeList";
    /**
     * Holds free-form OptionName/OptionValue pairs; the schema puts no unique constraint on
     * OptionName, so the same option can be stored twice.
     */
    private final String tblSharedPrefUtil = "SharedPrefUtil";

    /**
     * OpenHelper 생성자
     *
     * @param context context
     * @param name    사용할 database name
     * @param version database 버전
     */
    public DBOpenHelper(Context context, String name, int version) {
        // A null CursorFactory makes every query return the default SQLite cursor. The framework
        // rejects a version below 1, runs onCreate on a fresh file, and runs onUpgrade with the
        // stored and given numbers when the given one is higher. A lower version is not handled
        // here and falls to the base class's onDowngrade, which refuses it.
        super(context, name, null, version);
    }

    /**
     * SQLite에서 테이블이 생성되지 않은 경우 호출
     *
     * @param db database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The framework runs onCreate inside a transaction, so a failing statement leaves no
        // partial schema behind. Each statement uses IF NOT EXISTS, so re-running them on a
        // populated file changes nothing. A column added to any CREATE here must also get a
        // guarded ALTER TABLE in onUpgrade, and a new table must also get a CREATE in onUpgrade,
        // or upgraded installs will not have it.
        db.execSQL("CREATE TABLE if not exists " + tblLibraryHospitalCustom + " ( HCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HospitalName TEXT, " + "HospitalNo TEXT, " + "IsActive INTEGER, " + "AppCode INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblLibraryTestCategory + " ( TestCategoryId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "CategoryName TEXT, " + "CategoryNo TEXT, " + "IsFixed INTEGER);");

        // CategoryNo gets 0 when an insert leaves it out; both this table and the mapping-code
        // table below give it the same default.
        db.execSQL("CREATE TABLE if not exists " + tblLibraryTest + " ( TestId INTEGER PRIMARY KEY AUTOINCREMENT, " + "LibraryCode TEXT, "
                + "EDICode TEXT, " + "KorName TEXT, " + "EngName TEXT, " + "FullName TEXT, " + "CategoryNo INTEGER DEFAULT 0, "
                + "ItemSequence INTEGER, " + "IsFixed INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblLibraryTestMappingCode + " ( TMCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "LibraryCode TEXT, " + "EMRCode TEXT, " + "HospitalNo TEXT, " + "CategoryNo INTEGER DEFAULT 0, " + "IsFixed INTEGER);");

        // SQLite has no date type: a column declared DATE gets NUMERIC affinity, so date strings
        // stay text unless they look like numbers. The same holds for S01Date and S02Date further
        // down.
        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionM + " ( ReceptionMId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionMDate DATE, " + "ReceptionMTime TEXT, " + "HWResultId TEXT, " + "HospitalName TEXT, "
                + "DoctorName TEXT, " + "Memo TEXT, " + "IsFixed INTEGER, " + "IsNew INTEGER, " + "NoteType TEXT , " + "UserId INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionMImage + " ( ImageId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWResultId TEXT, " + "ImageTag TEXT, " + "ImageWidth INTEGER, " + "ImageHeight INTEGER, "
                + "ImageBitmap BLOB, " + "ImageBitmapThumb BLOB, " + "ImagePath TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionH + " ( ReceptionHId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionHDate TEXT, " + "ReceptionHTime TEXT, " + "HWResultId TEXT, " + "HospitalNo TEXT, "
                + "HospitalName TEXT, " + "IsFixed INTEGER, " + "IsNew INTEGER, " + "UserId INTEGER, " + "ResultType TEXT);");

        // This is the full column list, including UserId; on an upgraded file the same list is
        // created only when the table is absent, and each column can also be appended one by one
        // by onUpgrade's probes.
        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionC + " ( ReceptionCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWCheckUpId TEXT, " + "HospitalNo TEXT, " + "HospitalName TEXT, " + "HospitalTelNum TEXT, " + "ReceptionCDate TEXT, "
                + "ReceptionCTime TEXT, " + "ReceptionStatus TEXT, " + "CheckUpClassName TEXT, " + "IsCompleted INTEGER, " + "PatAge TEXT, "
                + "Gender TEXT, " + "QType TEXT, " + "UserId INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionCItem + " ( RCItemId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionCId INTEGER, " + "RCItemName TEXT, " + "ItemSequence INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoCheckUpReport + " ( ReportId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWCheckUpId TEXT, " + "ReportKey TEXT, " + "ReportPath TEXT, " + "ReportName TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoTestResult + " ( TResultId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionHId INTEGER, " + "LibraryCode TEXT, " + "EDICode TEXT, " + "MappingCode TEXT, " + "TestName TEXT, "
                + "ResultData TEXT, " + "Decision TEXT, " + "TestReference TEXT, " + "Unit TEXT, " + "IsFixed INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoNotice + " ( NoticeId INTEGER PRIMARY KEY AUTOINCREMENT, " + "NoticeTitle TEXT, "
                + "NoticeText TEXT, " + "NoticeDate TEXT, " + "ServerNoticeId TEXT, " + "IsDeleted INTEGER, " + "NoticeClass INTEGER, "
                + "NoticeType INTEGER, " + "AppCode INTEGER);");

        // The defaults here (0 for the toggles, '-' for the last manual backup time, 1 for
        // UsePushAlarmSmartCheckup) apply to rows inserted without those columns; onUpgrade adds
        // UsePushAlarmSmartCheckup with the same default 1 so fresh and upgraded rows agree.
        db.execSQL("CREATE TABLE if not exists " + tblInfoSettings + " ( SettingsId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "UseAutoBackup INTEGER DEFAULT 0, " + "UseLastManualBackupTime TEXT DEFAULT '-', " + "UseLock INTEGER DEFAULT 0, "
                + "LockPassword TEXT, " + "UsePushAlarm INTEGER DEFAULT 0, " + "UsePushAlarmSmartCheckup INTEGER DEFAULT 1);");

        // onUpgrade reads the first row of this table to choose the UserId that older reception
        // tables are back-filled with.
        db.execSQL("CREATE TABLE if not exists " + tblInfoUser + " ( UserId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Name TEXT, "
                + "PhoneNumber TEXT, " + "BirthDate TEXT, " + "Gender TEXT, " + "KMCCI TEXT, " + "KMCDI TEXT, " + "IsChild INTEGER, "
                + "IsActive INTEGER, " + "IsMainAccount INTEGER, " + "LegRepUniqueKey TEXT);");

        // On a fresh install NoticeVersion, AppClassification and UseReservation are nullable with
        // no default, whereas onUpgrade appends them as NOT NULL with defaults '', '0' and 'true';
        // rows inserted without these values therefore differ between the two paths.
        db.execSQL("CREATE TABLE if not exists " + tblInfoVersion + " ( VersionId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ApplicationVersion TEXT, " + "DatabaseVersion TEXT, " + "NoticeVersion TEXT, " + "AppClassification TEXT, "
                + "UseReservation TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoTempTestResult + " ( TempTestResultId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWResultId TEXT, " + "ResultString TEXT, " + "FragCount INTEGER, " + "FragSequence INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoQRReport + " ( QRReportId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "CompanyCode TEXT, " + "TestDate TEXT, " + "RequestHospital TEXT, " + "TypeCode TEXT, " + "UniqueKey TEXT, "
                + "ReportKey TEXT, " + "DownloadURL TEXT, " + "QRReportPath TEXT, " + "HWResultId TEXT);");

        // Neither this table nor the report library tables below declare a primary key or unique
        // column, so duplicate CompanyCode or ID rows are not rejected by the schema.
        db.execSQL("CREATE TABLE if not exists " + tblInfoReportURL + " ( CompanyCode TEXT, " + "ReportURL TEXT" + ");");
        // 리포트 라이브러리
        db.execSQL("CREATE TABLE if not exists " + tblLibraryReportCategory + " ( LibraryReportCategoryID INTEGER, " + "CategoryName TEXT" + ");");
        // LibraryReportMappingCodeID and LibraryReportCategoryID are plain INTEGER columns, so
        // their values come from whoever inserts the rows rather than from SQLite.
        db.execSQL("CREATE TABLE if not exists " + tblLibraryReportMappingCode + " ( LibraryReportMappingCodeID INTEGER, " + "CompanyCode TEXT, " + "LibraryReportCategoryID INTEGER, " + "ReportName TEXT, " + "ReportTypeCode TEXT, " + "ItemSequence INTEGER" + ");");

        // MimeTypeId is likewise a plain INTEGER without auto-increment; ids must be supplied on
        // insert.
        db.execSQL("CREATE TABLE if not exists " + tblInfoMimeType + " ( MimeTypeId INTEGER, " + "MimeType TEXT, "
                + "HospitalName TEXT" + ");");

        // 병원정보
        db.execSQL("CREATE TABLE if not exists " + tblInfoHospitalI + " ( " + "HospitalNo TEXT, " + "HospitalName TEXT, "
                + "HospitalAddr TEXT, " + "TelNum TEXT, " + "WebSiteAddr TEXT, " + "WebSiteAddrReserve TEXT, " + "WebSiteAddrCaution, "
                + "WSAddress TEXT, " + "WSUserId TEXT, " + "WSUserPwd TEXT, " + "WSReportAddress TEXT" + ");");

        db.execSQL("CREATE TABLE if not exists " + tblInfoDoctor + " (DoctorId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "DoctorName TEXT, " + "ServerDoctorId TEXT, " + "AppCode INTEGER" + ");");

        // [수정시 고려사항]
        // HWMsgFromId <-> DocterId
        db.execSQL("CREATE TABLE if not exists " + tblInfoHWMessageFrom + " (HWMsgFromId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AppCode INTEGER, " + "ServerDoctorId INTEGER, " + "IsPush INTEGER" + ");");

        // HWMsgId : 내부 HWMessage
        // MsgId : 서버에서 내려올 HWMessage
        // MsgFromId <-> DocterId 연계
        db.execSQL("CREATE TABLE if not exists " + tblInfoHWMessage + " (HWMsgId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWMsgFromId INTEGER, " + "WriteDate TEXT, " + "Contents TEXT, " + "IsMyMessage INTEGER DEFAULT 1, " + "CType TEXT, "
                + "IsNew INTEGER DEFAULT 1, " + "MsgId TEXT, " + "UserId INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionCRoomStatus + " (RCRSId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionCId INTEGER, " + "RName TEXT, " + "RStatus TEXT, " + "RGId INTEGER, " + "RId INTEGER, " + "WCnt INTEGER, "
                + "Turn INTEGER, " + "ExistTResult INTEGER);");

        // The padding spaces between names and types are ignored by SQLite; the columns are named
        // S01BeforeBreakfast, S01AfterBreakfast and so on without the spaces.
        db.execSQL("CREATE TABLE if not exists " + tblInfoUserTestResultS01 + " (S01Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "S01Date DATE, " + "S01BeforeBreakfast TEXT, " + "S01AfterBreakfast  TEXT, " + "S01BeforeLunch     TEXT, "
                + "S01AfterLunch      TEXT, " + "S01BeforeDinner    TEXT, " + "S01AfterDinner     TEXT, " + "S01BeforeSleep     TEXT, "
                + "S01Memo            TEXT);");

        // ReservationURL and the three BusinessHour columns at the end are also appended by
        // onUpgrade for files created before they existed.
        db.execSQL("CREATE TABLE if not exists " + tblInfoHospitalDetail + " (HDId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HospitalNo         TEXT, " + "HospitalCode       TEXT, " + "HospitalName       TEXT, " + "HospitalAddr       TEXT, "
                + "LocationX          TEXT, " + "LocationY          TEXT, " + "Homepage           TEXT, " + "ClinicName         TEXT, "
                + "TelNumber          TEXT, " + "BusinessHour       TEXT, " + "LunchTime          TEXT, " + "DayOff             TEXT, "
                + "DoctorInfo         TEXT, " + "ParkingInfo        TEXT, " + "LocationInfo       TEXT, " + "MedicalSubjectInfo TEXT, "
                + "TransportationInfo TEXT, " + "MedicalEquipmentInfo TEXT, " + "SpecialMedicalInfo TEXT, " + "ReservationURL TEXT,"
                + " BusinessHourDay TEXT," + " BusinessHourWeekend TEXT," + " BusinessHourComment TEXT" + ");");

        db.execSQL("CREATE TABLE if not exists " + tblLibraryTestInformation + " (LTIId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "EDICode       TEXT, " + "TestName      TEXT, " + "TestPurpose   TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoAlarmManager + " (AlarmId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Type       TEXT, "
                + "Name       TEXT, " + "Time       TEXT, " + "IsOnOff    INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoUserTestResultS02 + " (S02Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "S02Date DATE, " + "S02MorningSys      TEXT, " + "S02MorningDia      TEXT, " + "S02MorningPulse    TEXT, "
                + "S02EveningSys      TEXT, " + "S02EveningDia      TEXT, " + "S02EveningPulse    TEXT, " + "S02Memo            TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReserve + " (ReserveId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Type           TEXT, "
                + "ApplyDate      TEXT, " + "ApplyTime      TEXT, " + "Date           TEXT, " + "PhoneNumber    TEXT, "
                + "IsCancelled     INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoBluetoothDeviceList + " (BId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name           TEXT, " + "Address        TEXT, " + "Manufacture    TEXT, " + "Type           TEXT);");

        // PDFReportID is not a primary key, so the same report id can appear in several rows.
        db.execSQL("CREATE TABLE if not exists " + tblInfoPDFReport + " (PDFReportID    INTEGER, " + "ReportURL      TEXT, "
                + "ReportType     TEXT, " + "ReportTypeName TEXT, " + "HospitalName   TEXT, " + "TestDate       TEXT, "
                + "IsMainAccount  INTEGER);");

        // The four queue tables created from here on share the HWSQMSId text column and none
        // declares a primary key, so the schema does not prevent duplicate ids or rows that point
        // to a missing parent.
        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQ + " (HWSQMSId       TEXT, " + "HospitalNo     TEXT, "
                + "HospitalName   TEXT, " + "InfoDate       TEXT, " + "InfoTime       TEXT, " + "WaitType       TEXT, "
                + "IsCompleted    INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQRoom + " (RoomId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomName       TEXT, " + "RoomStatus     TEXT, " + "RoomAlert      TEXT, " + "RoomSituation  TEXT, " + "RoomDesc       TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQNoti + " (NotiId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomId         TEXT, " + "Contents       TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQWait + " (WaitId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomId         TEXT, " + "WaitName       TEXT, " + "WaitStatus     TEXT, " + "StatusColor    TEXT, " + "WaitTurn       TEXT, "
                + "WaitType       TEXT);");

        // IsSelected defaults to 0, so a newly inserted app code row is unselected unless the
        // insert sets it.
        db.execSQL("CREATE TABLE if not exists " + tblInfoAppCodeList + " ( AppCodeListId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AppCode    INTEGER, " + "BranchName TEXT, " + "DBName     TEXT, " + "IsSelected INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE if not exists " + tblSharedPrefUtil + " ( ItemId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "OptionName TEXT, " + "OptionValue TEXT);");

    }

    /**
     * 앱이 새로 설치되는 것이 아니라(테이블이 이미 있는 상태) 버전이 올라간 경우 호출
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework runs onUpgrade inside a transaction; if any statement throws, the
        // transaction rolls back, the stored version stays old and the next open retries the whole
        // method. Only the Gender swap looks at oldVersion, so every other step must be safe to
        // repeat on a file that is already partly or fully upgraded: tables are ensured with IF
        // NOT EXISTS and columns are added only after a probe finds them absent.
        db.execSQL("CREATE TABLE if not exists " + tblInfoUser + " ( UserId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Name TEXT, "
                + "PhoneNumber TEXT, " + "BirthDate TEXT, " + "Gender TEXT, " + "KMCCI TEXT, " + "KMCDI TEXT, " + "IsChild INTEGER, "
                + "IsActive INTEGER, " + "IsMainAccount INTEGER, " + "LegRepUniqueKey TEXT);");

        // This CREATE has no AppCode column; the AppCode probe further down appends it, so a table
        // created here ends with the same columns as onCreate's.
        db.execSQL("CREATE TABLE if not exists " + tblLibraryHospitalCustom + " ( HCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HospitalName TEXT, " + "HospitalNo TEXT, " + "IsActive INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblLibraryTestMappingCode + " ( TMCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "LibraryCode TEXT, " + "EMRCode TEXT, " + "HospitalNo TEXT, " + "CategoryNo INTEGER DEFAULT 0, " + "IsFixed INTEGER);");

        // The table must exist before the SELECT below, because rawQuery on a missing table
        // throws. When it is created here with the full list, every probe that follows finds its
        // column and adds nothing.
        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionC + " ( ReceptionCId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWCheckUpId TEXT, " + "HospitalNo TEXT, " + "HospitalName TEXT, " + "HospitalTelNum TEXT, " + "ReceptionCDate TEXT, "
                + "ReceptionCTime TEXT, " + "ReceptionStatus TEXT, " + "CheckUpClassName TEXT, " + "IsCompleted INTEGER, " + "PatAge TEXT, "
                + "Gender TEXT, " + "QType TEXT, " + "UserId INTEGER);");

        // A SELECT * cursor carries the table's current column names even when it has no rows, and
        // getColumnIndex returns -1 for a name not among them; every ALTER in this method is
        // guarded by that probe.
        Cursor cursorCol01 = db.rawQuery("SELECT * FROM " + tblInfoReceptionC, null);
        // The result of moveToFirst is not needed for the probes, since column lookup works on an
        // empty cursor too.
        cursorCol01.moveToFirst();

        // ALTER TABLE ADD COLUMN appends the column at the end and gives existing rows NULL, since
        // no default is given.
        if (cursorCol01.getColumnIndex("HWCheckUpId") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN HWCheckUpId TEXT;");
        }

        if (cursorCol01.getColumnIndex("HospitalName") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN HospitalName TEXT;");
        }

        if (cursorCol01.getColumnIndex("HospitalTelNum") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN HospitalTelNum TEXT;");
        }

        if (cursorCol01.getColumnIndex("PatAge") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN PatAge TEXT;");
        }

        if (cursorCol01.getColumnIndex("Gender") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN Gender TEXT;");
        }

        if (cursorCol01.getColumnIndex("QType") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN QType TEXT;");
        }

        // Closing here releases the cursor before later statements touch other tables; the probes
        // below open their own cursors.
        if (!cursorCol01.isClosed())
            cursorCol01.close();

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionCItem + " ( RCItemId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionCId INTEGER, " + "RCItemName TEXT, " + "ItemSequence INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoCheckUpReport + " ( ReportId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWCheckUpId TEXT, " + "ReportKey TEXT, " + "ReportPath TEXT, " + "ReportName TEXT);");

        // InfoSettings is not re-created in onUpgrade, so this probe needs the table from an
        // earlier onCreate.
        Cursor cursorCol03 = db.rawQuery("SELECT * FROM " + tblInfoSettings, null);
        cursorCol03.moveToFirst();

        // The DEFAULT 1 fills every existing settings row with 1, the same value a fresh install's
        // default gives.
        if (cursorCol03.getColumnIndex("UsePushAlarmSmartCheckup") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoSettings + " ADD COLUMN UsePushAlarmSmartCheckup INTEGER DEFAULT 1;");
        }

        if (!cursorCol03.isClosed())
            cursorCol03.close();

        // This cursor stays open until the block of closes further down. It was taken before the
        // ALTER, so its column list does not show ImagePath afterwards; it is used only for this
        // probe.
        Cursor c01AddColumn = db.rawQuery("SELECT * FROM " + tblInfoReceptionMImage, null);
        c01AddColumn.moveToFirst();

        // The ImagePath column has to exist before pathEditImageReport runs, because that method
        // reads it by name and would otherwise fail on every row.
        if (c01AddColumn.getColumnIndex("ImagePath") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoReceptionMImage + " ADD COLUMN ImagePath TEXT;");
        }

        // Runs on every upgrade, after the report table was ensured above. The rewrite is stable:
        // a path already in the "/Image/x.jpg" form maps to itself, so repeating it does no harm.
        pathEditImageReport(db);

        db.execSQL("CREATE TABLE if not exists " + tblInfoQRReport + " ( QRReportId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "CompanyCode TEXT, " + "TestDate TEXT, " + "RequestHospital TEXT, " + "TypeCode TEXT, " + "UniqueKey TEXT, "
                + "ReportKey TEXT, " + "DownloadURL TEXT, " + "QRReportPath TEXT, " + "HWResultId TEXT);");
        // 리포트 라이브러리
        db.execSQL("CREATE TABLE if not exists " + tblInfoReportURL + " ( CompanyCode TEXT, " + "ReportURL TEXT" + ");");
        db.execSQL("CREATE TABLE if not exists " + tblLibraryReportCategory + " ( LibraryReportCategoryID INTEGER, " + "CategoryName TEXT" + ");");
        db.execSQL("CREATE TABLE if not exists " + tblLibraryReportMappingCode + " ( LibraryReportMappingCodeID INTEGER, " + "CompanyCode TEXT, " + "LibraryReportCategoryID INTEGER, " + "ReportName TEXT, " + "ReportTypeCode TEXT, " + "ItemSequence INTEGER" + ");");

        db.execSQL("CREATE TABLE if not exists " + tblInfoMimeType + " ( MimeTypeId INTEGER, " + "MimeType TEXT, "
                + "HospitalName TEXT" + ");");

        // 병원정보
        db.execSQL("CREATE TABLE if not exists " + tblInfoHospitalI + " ( " + "HospitalNo TEXT, " + "HospitalName TEXT, "
                + "HospitalAddr TEXT, " + "TelNum TEXT, " + "WebSiteAddr TEXT, " + "WebSiteAddrReserve TEXT, " + "WebSiteAddrCaution, "
                + "WSAddress TEXT, " + "WSUserId TEXT, " + "WSUserPwd TEXT, " + "WSReportAddress TEXT" + ");");

        // InfoNotice is also not re-created in onUpgrade; this cursor is closed with the others
        // further down.
        Cursor cursorCol04 = db.rawQuery("SELECT * FROM " + tblInfoNotice, null);
        cursorCol04.moveToFirst();

        // The three notice columns are added without defaults, so older notices get NULL for
        // NoticeClass, NoticeType and AppCode.
        if (cursorCol04.getColumnIndex("NoticeClass") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoNotice + " ADD COLUMN NoticeClass INTEGER;");
        }

        if (cursorCol04.getColumnIndex("NoticeType") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoNotice + " ADD COLUMN NoticeType INTEGER;");
        }

        if (cursorCol04.getColumnIndex("AppCode") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoNotice + " ADD COLUMN AppCode INTEGER;");
        }

        db.execSQL("CREATE TABLE if not exists " + tblInfoDoctor + " (DoctorId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "DoctorName TEXT, " + "ServerDoctorId TEXT, " + "AppCode INTEGER" + ");");

        // [수정시 고려사항]
        // HWMsgFromId <-> DocterId
        db.execSQL("CREATE TABLE if not exists " + tblInfoHWMessageFrom + " (HWMsgFromId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AppCode INTEGER, " + "ServerDoctorId INTEGER, " + "IsPush INTEGER" + ");");

        // HWMsgId : 내부 HWMessage
        // MsgId : 서버에서 내려올 HWMessage
        // MsgFromId <-> DocterId 연계
        db.execSQL("CREATE TABLE if not exists " + tblInfoHWMessage + " (HWMsgId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HWMsgFromId INTEGER, " + "WriteDate TEXT, " + "Contents TEXT, " + "IsMyMessage INTEGER DEFAULT 1, " + "CType TEXT, "
                + "IsNew INTEGER DEFAULT 1, " + "MsgId TEXT, " + "UserId INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionCRoomStatus + " (RCRSId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceptionCId INTEGER, " + "RName TEXT, " + "RStatus TEXT, " + "RGId INTEGER, " + "RId INTEGER, " + "WCnt INTEGER, "
                + "Turn INTEGER, " + "ExistTResult INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoUserTestResultS01 + " (S01Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "S01Date DATE, " + "S01BeforeBreakfast TEXT, " + "S01AfterBreakfast  TEXT, " + "S01BeforeLunch     TEXT, "
                + "S01AfterLunch      TEXT, " + "S01BeforeDinner    TEXT, " + "S01AfterDinner     TEXT, " + "S01BeforeSleep     TEXT, "
                + "S01Memo            TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoHospitalDetail + " (HDId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HospitalNo         TEXT, " + "HospitalCode       TEXT, " + "HospitalName       TEXT, " + "HospitalAddr       TEXT, "
                + "LocationX          TEXT, " + "LocationY          TEXT, " + "Homepage           TEXT, " + "ClinicName         TEXT, "
                + "TelNumber          TEXT, " + "BusinessHour       TEXT, " + "LunchTime          TEXT, " + "DayOff             TEXT, "
                + "DoctorInfo         TEXT, " + "ParkingInfo        TEXT, " + "LocationInfo       TEXT, " + "MedicalSubjectInfo TEXT, "
                + "TransportationInfo TEXT, " + "MedicalEquipmentInfo TEXT, " + "SpecialMedicalInfo TEXT, " + "ReservationURL TEXT,"
                + " BusinessHourDay TEXT," + " BusinessHourWeekend TEXT," + " BusinessHourComment TEXT" + ");");

        db.execSQL("CREATE TABLE if not exists " + tblLibraryTestInformation + " (LTIId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "EDICode       TEXT, " + "TestName      TEXT, " + "TestPurpose   TEXT);");

        // 알람설정
        db.execSQL("CREATE TABLE if not exists " + tblInfoAlarmManager + " (AlarmId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Type       TEXT, "
                + "Name       TEXT, " + "Time       TEXT, " + "IsOnOff    INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoUserTestResultS02 + " (S02Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "S02Date DATE, " + "S02MorningSys      TEXT, " + "S02MorningDia      TEXT, " + "S02MorningPulse    TEXT, "
                + "S02EveningSys      TEXT, " + "S02EveningDia      TEXT, " + "S02EveningPulse    TEXT, " + "S02Memo            TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReserve + " (ReserveId INTEGER PRIMARY KEY AUTOINCREMENT, " + "Type           TEXT, "
                + "ApplyDate      TEXT, " + "ApplyTime      TEXT, " + "Date           TEXT, " + "PhoneNumber    TEXT, "
                + "IsCancelled     INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoBluetoothDeviceList + " (BId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name           TEXT, " + "Address        TEXT, " + "Manufacture    TEXT, " + "Type           TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoPDFReport + " (PDFReportID    INTEGER, " + "ReportURL      TEXT, "
                + "ReportType     TEXT, " + "ReportTypeName TEXT, " + "HospitalName   TEXT, " + "TestDate       TEXT, "
                + "IsMainAccount  INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQ + " (HWSQMSId       TEXT, " + "HospitalNo     TEXT, "
                + "HospitalName   TEXT, " + "InfoDate       TEXT, " + "InfoTime       TEXT, " + "WaitType       TEXT, "
                + "IsCompleted    INTEGER);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQRoom + " (RoomId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomName       TEXT, " + "RoomStatus     TEXT, " + "RoomAlert      TEXT, " + "RoomSituation  TEXT, " + "RoomDesc       TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQNoti + " (NotiId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomId         TEXT, " + "Contents       TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoReceptionQWait + " (WaitId         TEXT, " + "HWSQMSId       TEXT, "
                + "RoomId         TEXT, " + "WaitName       TEXT, " + "WaitStatus     TEXT, " + "StatusColor    TEXT, " + "WaitTurn       TEXT, "
                + "WaitType       TEXT);");

        db.execSQL("CREATE TABLE if not exists " + tblInfoAppCodeList + " ( AppCodeListId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AppCode    INTEGER, " + "BranchName TEXT, " + "DBName     TEXT, " + "IsSelected INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE if not exists " + tblSharedPrefUtil + " ( ItemId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "OptionName TEXT, " + "OptionValue TEXT);");

        // InfoPDFReport is ensured above with both columns, so these ALTERs only fire for a table
        // kept from an older schema.
        Cursor c02AddColumn = db.rawQuery("SELECT * FROM " + tblInfoPDFReport, null);
        c02AddColumn.moveToFirst();

        if (c02AddColumn.getColumnIndex("ReportTypeName") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoPDFReport + " ADD COLUMN ReportTypeName TEXT;");
        }

        if (c02AddColumn.getColumnIndex("HospitalName") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoPDFReport + " ADD COLUMN HospitalName TEXT;");
        }

        //테이블 업그레이드
        Cursor c03AddColumn = db.rawQuery("SELECT * FROM " + tblLibraryHospitalCustom, null);
        // Because the CREATE near the top of onUpgrade omits AppCode, a table created during this
        // same upgrade always gets AppCode appended here.
        c03AddColumn.moveToFirst();

        if (c03AddColumn.getColumnIndex("AppCode") < 0) {
            db.execSQL("ALTER TABLE " + tblLibraryHospitalCustom + " ADD COLUMN AppCode INTEGER;");
        }

        // Closes the cursors left open by the earlier probes; the order of closing has no effect.
        if (!c01AddColumn.isClosed())
            c01AddColumn.close();
        if (!cursorCol04.isClosed())
            cursorCol04.close();
        if (!c02AddColumn.isClosed())
            c02AddColumn.close();
        if (!c03AddColumn.isClosed())
            c03AddColumn.close();

        // InfoUser is ensured at the top of onUpgrade, so this probe always has a table to read.
        Cursor c04AddColumn = db.rawQuery("SELECT * FROM " + tblInfoUser, null);
        c04AddColumn.moveToFirst();

        // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given; the
        // default 1 marks every existing user as a main account. A fresh install declares this
        // column without a default.
        if (c04AddColumn.getColumnIndex("IsMainAccount") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoUser + " ADD COLUMN IsMainAccount INTEGER DEFAULT 1 NOT NULL;");
        }

        // Existing users get an empty string rather than NULL for LegRepUniqueKey.
        if (c04AddColumn.getColumnIndex("LegRepUniqueKey") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoUser + " ADD COLUMN LegRepUniqueKey TEXT DEFAULT '' NOT NULL;");
        }

        if (!c04AddColumn.isClosed())
            c04AddColumn.close();

        // 당사자 UserId 불러오기, 존재하는지 체크
        Cursor cursorCol05 = db.rawQuery("SELECT * FROM " + tblInfoUser, null);
        // A second query on InfoUser after its ALTERs; the row used is the first one returned, and
        // the query has no ORDER BY.
        cursorCol05.moveToFirst();

        // With no users the back-fill id stays 1, so the UserId columns added below default to 1.
        int uUserId = 1;

        if (cursorCol05.getCount() > 0) {
            // Example: if the first user row has UserId 3, uUserId becomes 3 and the ALTERs below
            // add UserId with DEFAULT 3, assigning every existing note and reception row to that
            // user.
            uUserId = cursorCol05.getInt(cursorCol05.getColumnIndex("UserId"));

            // The only branch on oldVersion. Since the framework stores the new version once
            // onUpgrade returns, the swap happens once per upgrade from stored version 6, 7 or 10,
            // and the next open no longer matches.
            if (oldVersion == 6 || oldVersion == 7 || oldVersion == 10) {
                // 6, 7, 10 버전에서 올라온 경우 Gender 값을 반대로 변경
                String gender = cursorCol05.getString(cursorCol05.getColumnIndex("Gender"));

                // 반대로 처리
                if (gender.equals("F")) {
                    // Only the first user row is changed, matched by its UserId.
                    ContentValues editValue = new ContentValues();
                    editValue.put("Gender", "M");
                    db.update(tblInfoUser, editValue, "UserId = ?", new String[]{String.valueOf(uUserId)});
                } else {
                    // Any value other than "F", including "M" or an empty string, becomes "F".
                    ContentValues editValue = new ContentValues();
                    editValue.put("Gender", "F");
                    db.update(tblInfoUser, editValue, "UserId = ?", new String[]{String.valueOf(uUserId)});
                }
            }
        }

        if (!cursorCol05.isClosed())
            cursorCol05.close();

        // 주간약속
        Cursor cursorCol06 = db.rawQuery("SELECT * FROM " + tblInfoReceptionM, null);
        cursorCol06.moveToFirst();

        // The default fills every existing note with the literal note type shown, and NOT NULL
        // keeps later inserts from leaving it empty.
        if (cursorCol06.getColumnIndex("NoteType") < 0)
            db.execSQL("ALTER TABLE " + tblInfoReceptionM + " ADD COLUMN NoteType TEXT DEFAULT '건강검진' NOT NULL;");

        // uUserId is concatenated as a bare integer, e.g. "UserId INT DEFAULT 3 NOT NULL", because
        // a column default cannot be a bound parameter.
        if (cursorCol06.getColumnIndex("UserId") < 0)
            db.execSQL("ALTER TABLE " + tblInfoReceptionM + " ADD COLUMN UserId INT DEFAULT " + uUserId + " NOT NULL;");

        if (!cursorCol06.isClosed())
            cursorCol06.close();

        // 진료접수 (최초 UserId 매핑시 부터 대상으로 처리)
        Cursor cursorCol07 = db.rawQuery("SELECT * FROM " + tblInfoReceptionH, null);
        cursorCol07.moveToFirst();

        // Existing records get ResultType 'Checkup' and, from the next probe, the back-fill
        // UserId.
        if (cursorCol07.getColumnIndex("ResultType") < 0)
            db.execSQL("ALTER TABLE " + tblInfoReceptionH + " ADD COLUMN ResultType TEXT DEFAULT 'Checkup' NOT NULL;");

        if (cursorCol07.getColumnIndex("UserId") < 0)
            db.execSQL("ALTER TABLE " + tblInfoReceptionH + " ADD COLUMN UserId INT DEFAULT " + uUserId + " NOT NULL;");

        if (!cursorCol07.isClosed())
            cursorCol07.close();

        // 일반 접수 (최초 UserId 매핑시 부터 대상으로 처리)
        Cursor cursorCol08 = db.rawQuery("SELECT * FROM " + tblInfoReceptionC, null);
        cursorCol08.moveToFirst();

        // The CREATE near the top of onUpgrade already includes UserId, so this only fires for a
        // table kept from an older schema.
        if (cursorCol08.getColumnIndex("UserId") < 0)
            db.execSQL("ALTER TABLE " + tblInfoReceptionC + " ADD COLUMN UserId INT DEFAULT " + uUserId + " NOT NULL;");

        if (!cursorCol08.isClosed())
            cursorCol08.close();

        // 버전 테이블 컬럼 추가
        Cursor cursorCol09 = db.rawQuery("SELECT * FROM " + tblInfoVersion, null);
        cursorCol09.moveToFirst();
        // InfoVersion is not re-created in onUpgrade, so this probe needs the table from an
        // earlier onCreate.
        if (cursorCol09.getColumnIndex("NoticeVersion") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoVersion + " ADD COLUMN NoticeVersion TEXT DEFAULT '' NOT NULL;");
        }
        if (cursorCol09.getColumnIndex("AppClassification") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoVersion + " ADD COLUMN AppClassification INT DEFAULT '0' NOT NULL;");
        }
        if (cursorCol09.getColumnIndex("UseReservation") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoVersion + " ADD COLUMN UseReservation TEXT DEFAULT 'true' NOT NULL;");
        }

        if (!cursorCol09.isClosed())
            cursorCol09.close();

        // QR결과에 HWResultId 추가
        Cursor cursorCol10 = db.rawQuery("SELECT * FROM " + tblInfoQRReport, null);
        cursorCol10.moveToFirst();
        // Older QR rows get an empty HWResultId instead of NULL.
        if (cursorCol10.getColumnIndex("HWResultId") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoQRReport + " ADD COLUMN HWResultId TEXT DEFAULT '' NOT NULL;");
        }

        if (!cursorCol10.isClosed())
            cursorCol10.close();

        // 블루투스 기기 Address 컬럼 추가
        Cursor cursorCol12 = db.rawQuery("SELECT * FROM " + tblInfoBluetoothDeviceList, null);
        cursorCol12.moveToFirst();

        // Existing devices get an empty Address string.
        if (cursorCol12.getColumnIndex("Address") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoBluetoothDeviceList + " ADD COLUMN Address TEXT DEFAULT '' NOT NULL;");
        }

        if (!cursorCol12.isClosed())
            cursorCol12.close();

        // 병원정보 컬럼 추가
        Cursor cursorCol13 = db.rawQuery("SELECT * FROM " + tblInfoHospitalDetail, null);
        cursorCol13.moveToFirst();

        // ReservationURL is added without a default, so older rows get NULL, while the three
        // BusinessHour columns below give older rows an empty string.
        if (cursorCol13.getColumnIndex("ReservationURL") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoHospitalDetail + " ADD COLUMN ReservationURL TEXT;");
        }

        if (cursorCol13.getColumnIndex("BusinessHourDay") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoHospitalDetail + " ADD COLUMN BusinessHourDay TEXT DEFAULT '';");
        }

        if (cursorCol13.getColumnIndex("BusinessHourWeekend") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoHospitalDetail + " ADD COLUMN BusinessHourWeekend TEXT DEFAULT '';");
        }

        if (cursorCol13.getColumnIndex("BusinessHourComment") < 0) {
            db.execSQL("ALTER TABLE " + tblInfoHospitalDetail + " ADD COLUMN BusinessHourComment TEXT DEFAULT '';");
        }

        if (!cursorCol13.isClosed())
            cursorCol13.close();
    }

    // 이미지/리포트 경로를 파일명만 남긴 상대 경로로 변경
    private void pathEditImageReport(SQLiteDatabase db) {
        // Rewrites each stored image path to "/Image/<last segment>" and each report path to
        // "/Report/<last segment>". Example: "/a/b/photo.jpg" splits into "", "a", "b",
        // "photo.jpg" and becomes "/Image/photo.jpg". Any exception is printed and swallowed: the
        // rows after it and the report pass are skipped, while onUpgrade carries on and commits
        // the updates already made.
        try {
            Cursor cursorImage = db.rawQuery("SELECT * FROM " + tblInfoReceptionMImage, null);
            cursorImage.moveToFirst();

            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            while (!cursorImage.isAfterLast()) {
                int imageId = cursorImage.getInt(cursorImage.getColumnIndex("ImageId"));
                String imagePath = cursorImage.getString(cursorImage.getColumnIndex("ImagePath"));

                // Null or empty paths are left as they are.
                if (imagePath != null && !imagePath.equals("")) {
                    String[] imageName = imagePath.split("/");
                    // String.split drops trailing empty strings, so "/a/b/" yields "b"; a bare
                    // "photo.jpg" with no slash yields itself and becomes "/Image/photo.jpg".
                    String realName = imageName[imageName.length - 1];
                    ContentValues editValue = new ContentValues();
                    editValue.put("ImagePath", "/Image/" + realName);
                    // The update is matched by ImageId, so only the row under the cursor changes
                    // and the set of rows being walked stays the same.
                    db.update(tblInfoReceptionMImage, editValue, "ImageId = ?", new String[]{"" + imageId});
                }

                cursorImage.moveToNext();
            }

            if (!cursorImage.isClosed())
                cursorImage.close();

            // InfoCheckUpReport is ensured by onUpgrade before this method is called, so the query
            // has a table to read.
            Cursor cursorCheckUpReport = db.rawQuery("SELECT * FROM " + tblInfoCheckUpReport, null);
            cursorCheckUpReport.moveToFirst();

            while (!cursorCheckUpReport.isAfterLast()) {
                int reportId = cursorCheckUpReport.getInt(cursorCheckUpReport.getColumnIndex("ReportId"));
                String reportPath = cursorCheckUpReport.getString(cursorCheckUpReport.getColumnIndex("ReportPath"));

                if (reportPath != null && !reportPath.equals("")) {
                    String[] reportName = reportPath.split("/");
                    String realName = reportName[reportName.length - 1];
                    ContentValues editValue = new ContentValues();
                    // Same reduction as for images, e.g. "/x/y/report.pdf" becomes
                    // "/Report/report.pdf", and an already reduced path maps to itself.
                    editValue.put("ReportPath", "/Report/" + realName);
                    db.update(tblInfoCheckUpReport, editValue, "ReportId = ?", new String[]{"" + reportId});
                }

                cursorCheckUpReport.moveToNext();
            }

            if (!cursorCheckUpReport.isClosed())
                cursorCheckUpReport.close();
        } catch (Exception e) {
            // The failure does not reach onUpgrade, so the upgrade transaction still commits when
            // the rest of onUpgrade succeeds.
            e.printStackTrace();
        }
    }
}
