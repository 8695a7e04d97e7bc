/*
 * Row model for a report list with three kinds of row: year headers, checkup report items and PDF
 * report items. IsCheckupReport is false only for PDF rows. The PDF constructor fills ReportID,
 * URL, type, path and account flag, and leaves the checkup key and path null. There are two path
 * fields: GetReportPath returns the checkup path and getReportPath returns the PDF path, and only
 * the case of the getter name tells them apart. Checkup rows take their status from the key and
 * path, PDF rows from a file check on disk.
 */
package rensavik.mobile.hospital.library.control;

import java.io.File;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class CheckupReportListItemData2 {

    /**
     * Fields from ReportID to IsMainAccount are filled only by the PDF constructor.
     */
    private int ReportID;
    private String ReportURL;
    private String ReportType;
    /**
     * Relative path that getPDFReportDownloadStatus appends to the default folder.
     */
    private String ReportPath;
    private int IsMainAccount;

    /**
     * Defaults to true, so header rows also report true; only the PDF constructor sets it to
     * false.
     */
    private boolean IsCheckupReport = true;

    private String m_strHWCheckupId;                        // 건진예약번호
    private String m_strHospitalNo;                         // 병원 키
    private String m_strHospitalName;

    private final String m_strTestDate; // 시험일
    private String m_strReportKey;                          // 건진 리포트 키
    private String m_strReportName;                         // 리포트 이름
    private String m_strReportPath;                         // 리포트 주소

    private boolean m_bIsGroupHeader = false;
    private boolean m_bIsYearEnd = false;

    // PDF 리포트 생성자
    public CheckupReportListItemData2(int ReportID
            , String ReportURL
            , String ReportType
            , String strTestDate
            , String strReportName
            , String ReportPath
            , String strHospitalName
            , int IsMainAccount) {
        // The checkup id, hospital number, report key and checkup path stay null, so
        // GetReportDownloadStatus cannot be used for these rows.
        m_strTestDate = strTestDate;
        m_strReportName = strReportName;
        m_strHospitalName = strHospitalName;

        this.ReportID = ReportID;
        this.ReportURL = ReportURL;
        this.ReportType = ReportType;
        this.ReportPath = ReportPath;
        this.IsMainAccount = IsMainAccount;
        IsCheckupReport = false;
    }

    // 건진리포트 sub 아이템 생성자
    public CheckupReportListItemData2(String strHWCheckupId
            , String strHospitalNo
            , String strHospitalName
            , String strTestDate
            , String strReportKey
            , String strReportName
            , String strReportPath) {
        m_strHWCheckupId = strHWCheckupId;
        m_strHospitalNo = strHospitalNo;
        m_strHospitalName = strHospitalName;
        m_strTestDate = strTestDate;
        m_strReportKey = strReportKey;
        m_strReportName = strReportName;
        m_strReportPath = strReportPath;
        IsCheckupReport = true;
    }

    // 헤더 생성자
    public CheckupReportListItemData2(String strTestDate) {
        m_strTestDate = strTestDate;
        m_bIsGroupHeader = true;
    }

    // 헤더, 1년 끝에 묶이는 데이터
    public CheckupReportListItemData2(String strTestDate, boolean isYearEnd) {
        m_strTestDate = strTestDate;
        m_bIsGroupHeader = true;
        m_bIsYearEnd = isYearEnd;
    }

    public String GetHWCheckupId() {
        return m_strHWCheckupId;
    }

    public String GetHospitalNo() {
        return m_strHospitalNo;
    }

    public String GetHospitalName() {
        return m_strHospitalName;
    }

    public String GetTestDate() {
        // Same formatting as the other row model: "2019-10-31" yields 10 and 31, while "20200105"
        // yields "01" and "05".
        if (GetIsGroupHeader()) {
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year), m_strTestDate);
        } else {

            // 2019-10-31 형식일때.
            if (m_strTestDate.indexOf("-") > 0) {
                String[] s = m_strTestDate.split("-");
                return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int),
                        Integer.valueOf(s[1]), Integer.valueOf(s[2]));
            }

            // 구분자 없는 형식일때.
            else {
                return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_str),
                        m_strTestDate.substring(4, 6), m_strTestDate.substring(6, 8));

            }
        }
    }

    public String GetDate() {
        return m_strTestDate;
    }

    public String GetReportKey() {
        return m_strReportKey;
    }

    public String GetReportName() {
        return m_strReportName;
    }

    public String GetReportPath() {
        return m_strReportPath;
    }

    public boolean GetIsGroupHeader() {
        return m_bIsGroupHeader;
    }

    public boolean GetIsYearEnd() {
        return m_bIsYearEnd;
    }

    public String GetReportDownloadStatus() {

        // Uses only the checkup key and path; callers should pick between this and
        // getPDFReportDownloadStatus by isCheckupReport.
        if (m_strReportKey.equals("") && m_strReportPath.equals(""))
            // "검진결과 보기", "검진리포트 다운로드", "다운로드 완료" 이 3개만 있기 때문에 이렇게 처리
            return "검진결과 보기";

        else if (!m_strReportKey.equals("") && m_strReportPath.equals(""))
            return "검진리포트 다운로드";

        else
            return "다운로드 완료";
    }


    public int getReportID() {
        return ReportID;
    }

    public String getReportPath() {
        return ReportPath;
    }

    public String getPDFReportDownloadStatus() {
        // Plain string concatenation, so the folder path and ReportPath together must form a valid
        // path. The file is checked on each call.
        File temp_file = new File(SystemUtil.getDefaultFolderPath() + ReportPath);

        // Only two of the three captions are possible here; the view-results caption applies only
        // to checkup rows.
        if (temp_file.exists()) {
            return "다운로드 완료";
        } else {
            return "검진리포트 다운로드";
        }
    }

    public boolean isCheckupReport() {
        return IsCheckupReport;
    }
}
