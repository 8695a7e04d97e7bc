/*
 * Holds the compile-time constants shared across the hospital app library: database file name and
 * versions, storage folders and file prefixes, server and report URL templates, preference and
 * bundle key names, type and category codes, status codes and request codes. Nothing here runs.
 * Every field of an interface is implicitly public, static and final, so the compiler copies each
 * String or int value into the classes that read it. A changed value takes effect only after those
 * classes are recompiled. Nothing in this interface maps values already stored or sent under an
 * old constant to a new one.
 */
package rensavik.mobile.hospital.library.common;

/**
 * 전체 어플리케이션 공통 상수값 정의
 */
public interface Constants {
    // 로컬 데이터베이스 공통 정의
    String DATABASE_COMMON_DB_FILE                  = "HWCommon.db";
    /**
     * Two independent version counters; raising one leaves the other unchanged.
     */
    int DATABASE_VERSION_NUMBER = 16;
    int DATA_BASE_VERSION_NUMBER_COMMON = 1;

    String DOCTOC_FOLDER = "Doctoc";
    /**
     * The image folder is the Doctoc folder plus "/Image", so renaming DOCTOC_FOLDER alone would
     * break that nesting.
     */
    String DOCTOC_IMAGE_FOLDER = "Doctoc/Image";
    String DOCTOC_XML_FILENAME = "u2doctoc.xml";
    String ELEMENT_APPCODE = "appCode";

    String NOTE_IMAGE_FOLDER = "Image";

    String IMAGE_FILENAME_PREFIX = "IMAGE";
    String DOCTOC_IMAGE_FILENAME_PREFIX = "DOCTOC";

    /**
     * A String.format template with two %s slots: the base address first, then the report key. For
     * example, base "B/" and key "K" give
     * "B/WebAPIReport/PDFReportFileOpenAPI.aspx?ReportKey=K&ServiceCode=1". The base must
     * therefore end with a slash.
     */
    String CHECKUP_REPORT_DOWNLOAD_SERVER_URL       = "%sWebAPIReport/PDFReportFileOpenAPI.aspx?ReportKey=%s&ServiceCode=1";
    String CHECKUP_REPORT_PREFIX                    =   "REPORT";

    String QRCODE_REPORT_PREFIX                     = "QRREPORT" ;


    /**
     * These are fully qualified class names held as plain strings, so the compiler does not check
     * them; moving or renaming an activity class leaves these values stale.
     */
    String DOCTOC_LIST_ACTIVITY                     = "rensavik.mobile.hospital.library.activity.DocTocListActivity";
    String DOCTOC_ACTIVITY                          = "rensavik.mobile.hospital.library.activity.DocTocActivity";

    String MAIN_ACTIVITY                            =   "rensavik.mobile.hospital.library.activity.MainActivity";

    String HEALTHWALLET                             =   "HealthWallet";
    String NOTIFICATION_CHANNEL_ID                  =   "Notification";
    String NOTIFICATION_CHANNEL_NAME                =   "NotificationName";

    /**
     * Preference key names: renaming a key string makes values already saved under the old name
     * unreachable, because lookups go by the exact string.
     */
    String SHARED_PREFERENCE_IS_FIRST_RUN           =   "isFirstRun";
    String SHARED_PREFERENCE_IS_FIRST_EXECUTE       =   "isFirstExecute";
    String SHARED_PREFERENCE_IS_FIRST_HELPER_DIALOG =   "isFirstHelperDialog";

    String SHARED_PREFERENCE_IS_REPEAT_003_TEST_RESULT =   "isRepeat003TestResultInfo";
    String SHARED_PREFERENCE_IS_REPEAT_004_GRAPH =   "isRepeat004TestResultInfoGraph";
    String SHARED_PREFERENCE_NUMBER_BOOKMARK =   "numBookmarkMenu";

    String SHARED_PREFERENCE_IS_CERTIFICATION =   "isMobileCertification";

    String SHARED_PREFERENCE_IS_READ_GUIDE =   "isReadGuide";
    String SHARED_PREFERENCE_IS_READ_NOTICE =   "isReadNotice";
    String SHARED_PREFERENCE_IS_RESERVE_CHECKUP =   "isReserveCheckup";

    String SHARED_PREFERENCE_STR_FCM_TOKEN          = "registrationId";

    String SHARED_PREFERENCE_IS_CHECKED_MARKETING = "isCheckedMarketingInfo";
    String SHARED_PREFERENCE_STR_MARKETING_INFO = "strMarketingInfo";

    /**
     * Both base addresses end with "/", so a relative path can be appended directly without adding
     * a separator.
     */
    String APP_SERVER_REST_URL                      =   "https://ws.service.example/api/";
    String APP_SERVER_REST_ADMIN_URL                =   "https://ws.service.example/hhadmin/";

    String APP_SERVER_LOGINID                       =   "Supervisor";
    String APP_SERVER_LOGINPASSWORD                 =   "YOUR_APP_SERVER_PASSWORD";

    /** 계정 구분 */
    int ACCOUNT_MAIN                                =   1;
    /**
     * Main and sub accounts are told apart by 1 and 0.
     */
    int ACCOUNT_SUB                                 =   0;

    /** 날짜 표시 형식 */
    int DATETIME_YYYYMMDD                           =   2;
    /**
     * Display-format selectors; the numbers only need to stay distinct, and they do not follow
     * declaration order.
     */
    int DATETIME_YYYYMMDD_DAYOFWEEK                 =   1;

    /**
     * Zero-based tab positions: the primary tab is index 0 and the second is index 1.
     */
    int PRIMARY_TAB_NO                              =   0;
    int SECOND_TAB_NO                               =   1;

    /**
     * Key names shared by the code that puts a value and the code that reads it; both sides must
     * use the same constant.
     */
    String RESULT_TYPE                              =   "resultType";
    String FRAG_SEQUENCE                            =   "fragSequence";
    String FRAG_COUNT                               =   "fragCount";
    String TEST_RESULT                              =   "testResult";
    String UNIQUE_KEY                               =   "uniqueKey";

    String SQMS_HWRESULT_ID                         =   "HWSQMSId";
    String HWRESULT_ID                              =   "hwresultId";
    String HOSPITAL_NO                              =   "hosNo";
    String CONTENTS_TYPE                            =   "contentsType";
    String HWCHECKUP_ID                             =   "hwCheckupId";
    String HWMESSAGE_ID                             =   "hwMessageId";
    String SERVER_DOCTOR_ID                         =   "serverDoctorId";

    String TYPE_CHECKUP                             =   "Checkup";
    String TYPE_CHECKUP_KR                          =   "건강검진";
    String TYPE_OUT_CLINIC                          =   "OutClinic";
    String TYPE_USER_TEST_RESULT_S01                =   "S01";
    String TYPE_USER_TEST_RESULT_S02                =   "S02";

    /**
     * Several category IDs share values: checkup and kidney are both "2", and liver and out-clinic
     * are both "1". A comparison against one of these strings alone cannot tell those categories
     * apart.
     */
    String CHECKUP_CATEGORY_ID                      =   "2";
    String LIVER_CATEGORY_ID                        =   "1";
    String KIDNEY_CATEGORY_ID                       =   "2";
    String MY_NOTEPAD_CATEGORY_ID                   =   "999";
    String OUT_CLINIC_CATEGORY_ID                   =   "1";
    /**
     * Classification codes where 0 marks the total, 1 out-clinic and 2 checkup.
     */
    int APPCLASSIFICATION_CHECKUP                   =   2;
    int APPCLASSIFICATION_OUTCLINIC                 =   1;
    int APPCLASSIFICATION_TOTAL                     =   0;
    String T02USENOTI_FLAG                          =   "T02UseNotiFlag";

    /** Contents info */
    String ORDER_INFO                               =   "orderInfo";
    String CONTENT_INFO                             =   "contentInfo";
    String RECEPTION_INFO                           =   "rcpInfo";
    String CONTENT_TITLE                            =   "contentTitle";
    String DOCTOC_MSG                               =   "doctocMsg";

    String SENDDATE                                 =   "sendDate";
    String DEFAULT_MSG_SELECT_HOSPITAL              =   "DEFAULT_MSG_SELECT_HOSPITAL";

    /** QRCODE */
    String QRCODE_SCAN_CONTAIN_STRING               =   "http://www.service.example/QRcode.html?param=";
    String QRCODE_REPORT_DWONLOAD_SERVER_URL        =   "http://wcf.service.example/DataServices.svc/";

    /** Test Reference type 정의 */
    int TESTREFERENCE_TYPE_MF_RANGE                 =   11;
    int TESTREFERENCE_TYPE_MF_GT                    =   12;
    int TESTREFERENCE_TYPE_MF_LT                    =   13;
    int TESTREFERENCE_TYPE_FM_RANGE                 =   21;
    int TESTREFERENCE_TYPE_FM_GT                    =   22;
    int TESTREFERENCE_TYPE_FM_LT                    =   23;
    int TESTREFERENCE_TYPE_GT_OPER_AND_ATOR         =   32;
    int TESTREFERENCE_TYPE_GT_OPER_ATOR_AND         =   42;
    int TESTREFERENCE_TYPE_LT_OPER_AND_ATOR         =   33;
    int TESTREFERENCE_TYPE_LT_OPER_ATOR_AND         =   43;
    int TESTREFERENCE_TYPE_DEFAULT_RANGE            =   101;

    /** S01 */
    String S01_GLUCOSE_ACTIVITY                     = "rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity";
    /**
     * Glucose slots run contiguously from 0 to 6, seven values in all, so they can index a
     * seven-element array directly.
     */
    int    GLUCOSE_DATA_TYPE_BREAKFAST_BEFORE_MEAL  = 0;
    int    GLUCOSE_DATA_TYPE_BREAKFAST_AFTER_MEAL   = 1;
    int    GLUCOSE_DATA_TYPE_LUNCH_BEFORE_MEAL      = 2;
    int    GLUCOSE_DATA_TYPE_LUNCH_AFTER_MEAL       = 3;
    int    GLUCOSE_DATA_TYPE_DINNER_BEFORE_MEAL     = 4;
    int    GLUCOSE_DATA_TYPE_DINNER_AFTER_MEAL      = 5;
    int    GLUCOSE_DATA_TYPE_BEFORE_SLEEP           = 6;

    /** S02 */
    String S02_BLOOD_PRESSURE_ACTIVITY              = "rensavik.mobile.hospital.library.activity.UserTestResultS02BloodPressureActivity";
    /**
     * Blood pressure readings have two slots, 0 for morning and 1 for evening.
     */
    int    BLOOD_PRESSURE_DATA_TYPE_MORNING         = 0;
    int    BLOOD_PRESSURE_DATA_TYPE_EVENING         = 1;

    /** 블루투스 기기 결과 메시지 */
    int RESULT_MESSAGE_BLUETOOTH_DEVICE_DATA_RECEIVED = 0;
    int RESULT_MESSAGE_BLUETOOTH_DEVICE_CONNECT     = 1;


    /** Google Back up Define Text of Folder Name */
    String GOOGLE_BACKUP_FOLDER                     = "HealthWallet_backup";
    String HEALTHWALLET_MIME_TYPE                   = "application/healthwallet";

    /** 권한 요청 코드 */
    int DIALOG_PERMISSION_REQUEST_STORAGE           = 1001;
    int DIALOG_PERMISSION_REQUEST_CAMERA            = 1002;
    int DIALOG_PERMISSION_REQUEST_CALL              = 1003;
    int DIALOG_PERMISSION_REQUEST_ACCOUNT_BACKUP    = 1004;
    int DIALOG_PERMISSION_REQUEST_ACCOUNT_RESTORE   = 1005;
    int DIALOG_PERMISSION_REQUEST_STORAGE_BACKUP    = 1006;
    int DIALOG_PERMISSION_REQUEST_STORAGE_RESTORE   = 1007;
    int DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_OPEN  = 1008;
    int DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_DELETE  = 1009;
    int DIALOG_PERMISSION_REQUEST_LOCATION  = 1010;
    int DIALOG_PERMISSION_REQUEST_FCM  = 1011;

    /** 구글 플래이서비스 관련 상태 코드 */
    int REQUEST_CODE_RECOVER_PLAY_SERVICES          = 1001;
    int RESULT_CODE_DO_IT_NEXT                      = 1002;

    /** 전자문진 관련 상수값 정의 */
    String MSG_INFO_TYPE_Q01 = "Q01";
    String MSG_INFO_TYPE_Q02 = "Q02";
    String MSG_INFO_TYPE_Q03 = "Q03";
    String MSG_INFO_TYPE_Q04 = "Q04";
    String MSG_INFO_TYPE_Q05 = "Q05";
    String MSG_INFO_TYPE_Q06 = "Q06";
    String MSG_INFO_TYPE_Q07 = "Q07";
    String MSG_INFO_TYPE_Q08 = "Q08";
    /**
     * The S01 and S02 message types hold the same strings as TYPE_USER_TEST_RESULT_S01 and S02, so
     * either constant matches the same value.
     */
    String MSG_INFO_TYPE_S01 = "S01";
    String MSG_INFO_TYPE_S02 = "S02";
    String MSG_INFO_TYPE_T02 = "T02";
    String MSG_INFO_TYPE_T03 = "T03";
    String MSG_INFO_TYPE_T04 = "T04";
    String MSG_INFO_TYPE_T05 = "T05";
    String MSG_INFO_TYPE_T06 = "T06";
    String MSG_INFO_TYPE_T07 = "T07";
    String MSG_INFO_TYPE_T08 = "T08";

//    Q01 : 자동발송(예약후 바로)
//      Q02 : 이벤트
//      Q03 : 접수후 자동 발송
//      Q04 : 예약전/예약중
//      Q05 : 예약전/예약후
//      Q06 : 예약전/예약후/예약중
//      Q07 : DUR
//      Q08 : 자가 진단
//      T02 : 검진결과리포트생성알림
//      T03 : 재검진 알림
//      T04 : 발송완료후 답변발송(타인이용)
//      T05 : 예약확정자용(가상의 환자생성시 발송)
//      T06 : 내원여부자동확인(예약후익일 1일이후)
//      S01 : 혈당 검사결과 정보
//      S02 : 혈압 검사결과 정보

    String WAITING_MANAGER_ACTIVITY = "rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity";
    String VISIT_HISTORY_ACTIVITY = "rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity";
    String SMART_CHECKUP_ACTIVITY = "rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity";
    String HEALTH_RECORDS_NOTEPAD_ACTIVITY = "rensavik.mobile.hospital.library.activity.Menu02HealthRecordsNotepadActivity";
    String HEALTH_RECORDS_DETAIL_ACTIVITY = "rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity";

    /** 예약조회 funcid */
    String HOSPITAL_RESERVE_ACTIVITY            = "rensavik.mobile.hospital.library.activity.HospitalReserveActivity";

    /**
     * A String.format template with eight %s slots, filled in order: unique key, user name,
     * gender, age, question type, hospital number, birth date, phone number. String.format inserts
     * each argument verbatim, and passing fewer than eight arguments throws
     * MissingFormatArgumentException.
     */
    String MUNJIN_FROM_RESERVE_ITEM                 = "munjinagreement.aspx?IsAndroid=1&uniquekey=%s&UserName=%s&Gender=%s&PatAge=%s&QType=%s&HospitalNo=%s&BirthDate=%s&PhoneNumber=%s";

    /**
     * These are user-visible Korean label texts kept as constants rather than as resources.
     */
    String CHECKUP_REPORT_DOWNLOAD_STATUS_ENABLE    = "검진리포트 다운로드";
    String CHECKUP_REPORT_DOWNLOAD_STATUS_DONE      = "다운로드 완료";
    String CHECKUP_REPORT_DOWNLOAD_STATUS_DISABLE   = "검진결과 보기";

    /**
     * Checkup statuses are two-digit strings compared as text, not numbers; cancelled reservation
     * is "19". The item statuses below reuse "10", "20" and "30" with different meanings.
     */
    String CHECKUP_STATUS_RESERVATION               = "10";
    String CHECKUP_STATUS_RECEPTION                 = "20";
    String CHECKUP_STATUS_CHECKIN                   = "30";
    String CHECKUP_STATUS_CHECKOUT                  = "40";
    String CHECKUP_STATUS_CANCEL_RESERVATION        = "19";

    String CHECKUP_ITEM_STATUS_WAITING              = "10";
    /**
     * The leading zero is part of the value, so "05" and "5" do not match as strings.
     */
    String CHECKUP_ITEM_STATUS_TODO                 = "05";
    String CHECKUP_ITEM_STATUS_DEFER                = "29";

    /**
     * Item status values are not declared in numeric order; testing is "20", treatment "21" and
     * recovery "25".
     */
    String CHECKUP_ITEM_STATUS_TESTING              = "20";
    String CHECKUP_ITEM_STATUS_RECOVERY             = "25";
    String CHECKUP_ITEM_STATUS_TREATMENT            = "21";
    String CHECKUP_ITEM_STATUS_MEASURE              = "15";
    String CHECKUP_ITEM_STATUS_COMPLETED            = "30";

    String SHOW_PUSH_ALARM                          = "showPushAlarm";

    /**
     * Two-letter PDF report type codes distinguish the general report ("AL") from the telomere
     * report ("TM").
     */
    String PDF_REPORT_TYPE = "AL";
    String PDF_REPORT_TELOMERE_TYPE = "TM";

    String DOCTOR_COMMENT_TYPE_TEXT = "T"; // 텍스트 형태 코멘트

}
