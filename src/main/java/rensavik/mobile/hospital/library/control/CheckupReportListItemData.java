/*
 * Row model for a checkup report list, holding either a year group header or a report item. Header
 * rows keep only a date and flags, while item rows also keep the checkup, hospital and report key
 * and path. GetTestDate formats the date differently for each row kind. GetReportDownloadStatus
 * chooses one of three fixed captions from whether the key and path are empty.
 */
package rensavik.mobile.hospital.library.control;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;

public class CheckupReportListItemData {

    private String m_strHWCheckupId;                        // 건진예약번호
    private String m_strHospitalNo;                         // 병원 키
    private String m_strHospitalName;

    private final String m_strTestDate; // 시험일
    private String m_strReportKey;                          // 건진 리포트 키
    private String m_strReportName;                         // 리포트 이름
    private String m_strReportPath;                         // 리포트 주소

    /**
     * Set only by the two header constructors.
     */
    private boolean m_bIsGroupHeader = false;
    private boolean m_bIsYearEnd = false;

    // sub 아이템 생성자
    public CheckupReportListItemData(String strHWCheckupId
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
    }

    // 헤더 생성자
    public CheckupReportListItemData(String strTestDate) {
        // The other string fields stay null, so the item getters return null for header rows and
        // GetReportDownloadStatus needs an item row.
        m_strTestDate = strTestDate;
        m_bIsGroupHeader = true;
    }

    // 헤더, 1년 끝에 묶이는 데이터
    public CheckupReportListItemData(String strTestDate, boolean isYearEnd) {
        // Same as the plain header, but also records the flag read through GetIsYearEnd.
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
        // Headers insert the raw date into the year format. Items accept either a dashed or an
        // unseparated date.
        if (GetIsGroupHeader()) {
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year), m_strTestDate);
        } else {

            // 2019-10-31 형식일때.
            if (m_strTestDate.indexOf("-") > 0) {
                // A dash after the first character selects this branch: "2019-03-05" becomes
                // integers 3 and 5, so leading zeros are dropped.
                String[] s = m_strTestDate.split("-");
                return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int),
                        Integer.valueOf(s[1]), Integer.valueOf(s[2]));
            }

            // 구분자 없는 형식일때.
            else {
                // Assumes an 8-character yyyyMMdd string: "20191031" gives "10" and "31" as text,
                // so leading zeros are kept. A shorter string throws
                // StringIndexOutOfBoundsException.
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

        // Both key and path empty gives the view caption, a key with an empty path gives the
        // download caption, and any non-empty path gives the completed caption. Null fields throw
        // here.
        if (m_strReportKey.equals("") && m_strReportPath.equals(""))
            // "검진결과 보기", "검진리포트 다운로드", "다운로드 완료" 이 3개만 있기 때문에 이렇게 처리
            return "검진결과 보기";

        else if (!m_strReportKey.equals("") && m_strReportPath.equals(""))
            return "검진리포트 다운로드";

        else
            return "다운로드 완료";
    }


}
