/*
 * Holds one row of the QR report list, which is either a group header carrying only a test date
 * (optionally flagged as the year end) or a report entry carrying hospital, report key, file path
 * and type name. GetTestDate formats a header as a year string and an entry as month and day.
 * GetReportDownloadStatus derives a row's state from whether the key and the path are empty.
 */
package rensavik.mobile.hospital.library.control;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;

public class QRReportListItemData
{
    private final String m_strTestDate;
    private String m_strReportKey;
    private String m_strRequestHospital;
    private String m_strTypeName;
    private String m_strQRReportPath;
    private boolean m_bIsGroupHeader = false;
    private boolean m_bIsYearEnd = false;

    /**
     * Header rows leave the key and path null, so GetReportDownloadStatus must be called only on
     * entry rows.
     */
    public QRReportListItemData(String strTestDate)
    {
        this.m_strTestDate = strTestDate;
        this.m_bIsGroupHeader = true;
    }

    public QRReportListItemData(String strTestDate, String strRequestHospital, String strReportKey, String strQRReportPath, String strTypeName)
    {
        this.m_strTestDate = strTestDate;
        this.m_strRequestHospital = strRequestHospital;
        this.m_strReportKey = strReportKey;
        this.m_strQRReportPath = strQRReportPath;
        this.m_strTypeName = strTypeName;
    }

    public QRReportListItemData(String strTestDate, boolean bIsYearEnd)
    {
        this.m_strTestDate = strTestDate;
        this.m_bIsGroupHeader = true;
        this.m_bIsYearEnd = bIsYearEnd;
    }

    public String GetRequestHospital()
    {
        return m_strRequestHospital;
    }

    public String GetTestDate()
    {
        if(GetIsGroupHeader())
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year), m_strTestDate);
        else
        {
            // A dash after the first character selects the dashed yyyy-MM-dd form, split into
            // year, month and day parts. Any other value is treated as compact yyyyMMdd and cut by
            // position. Integer.valueOf drops leading zeros in both cases, so a month part of 05
            // is printed as 5.
            if(m_strTestDate.indexOf("-") > 0)
            {
                String[] arrSplitDate = m_strTestDate.split("-");
                return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int), Integer.valueOf(arrSplitDate[1]), Integer.valueOf(arrSplitDate[2]));
            }
            else
                return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int), Integer.valueOf(m_strTestDate.substring(4, 6)), Integer.valueOf(m_strTestDate.substring(6, 8)));
        }
    }

    public String GetTestDateAll() { return m_strTestDate; }

    public String GetReportKey()
    {
        return m_strReportKey;
    }

    public String GetQRReportPath()
    {
        return m_strQRReportPath;
    }

    public boolean GetIsGroupHeader()
    {
        return m_bIsGroupHeader;
    }

    public String GetReportDownloadStatus()
    {
        // An empty key with an empty path gives the default status, and a key without a path gives
        // the downloadable status. Any non-empty path gives the completed status, even when the
        // key is empty.
        if(m_strReportKey.equals("") && m_strQRReportPath.equals(""))
            return "검진결과 보기"; // 기본값
        if(!m_strReportKey.equals("") && m_strQRReportPath.equals(""))
            return "검진리포트 다운로드"; // 키값은 있지만 파일이 없을 때
        return "다운로드 완료"; // 파일이 있을 때
    }

    public String GetTypeName()
    {
        return m_strTypeName;
    }

    public boolean GetIsYearEnd()
    {
        return m_bIsYearEnd;
    }
}
