/*
 * Describes one row of a report list. A row is either a year group header, created from a date and
 * optionally marked as the last of its year, or a report entry with an id, a test date and a
 * relative file path. GetTestDate chooses a localized date format according to the row kind and
 * how the stored date is written. getReportDownloadStatus checks whether the report file already
 * exists under the app's default folder and picks a label from that.
 */
package rensavik.mobile.hospital.library.control;

import java.io.File;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class PDFReportListItemData {
    private int ReportID;
    private final String TestDate;
    private String ReportPath;

    private boolean IsGroupHeader;
    private boolean IsYearEnd;

    /**
     * Both date-only constructors build a group header; IsYearEnd stays false unless the second
     * constructor sets it.
     */
    public PDFReportListItemData(String date) {
        TestDate = date;
        IsGroupHeader = true;
    }

    public PDFReportListItemData(String date, boolean isYearEnd) {
        TestDate = date;
        IsGroupHeader = true;
        IsYearEnd = isYearEnd;
    }

    /**
     * Report entry: IsGroupHeader keeps its default of false, so GetTestDate formats the full
     * date.
     */
    public PDFReportListItemData(int reportID, String date, String reportPath) {
        ReportID = reportID;
        TestDate = date;
        ReportPath = reportPath;
    }

    public String GetTestDate() {
        // A header shows only the year, the first four characters of the date; a date shorter than
        // four characters throws.
        if(getIsGroupHeader()) {
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year), getTestDate().substring(0, 4));
        }
        else if(getTestDate().indexOf("-") > 0) {
            String[] yearMonthDay = getTestDate().split("-");
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year_month_day_int), Integer.valueOf(yearMonthDay[0]), Integer.valueOf(yearMonthDay[1]), Integer.valueOf(yearMonthDay[2]));
        }
        else {
            // Compact "YYYYMMDD" form: it is sliced into characters 0–4, 4–6 and 6–8 and passed as
            // strings, so leading zeros are kept; fewer than eight characters throws
            // StringIndexOutOfBoundsException.
            return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year_month_day_str), getTestDate().substring(0, 4), getTestDate().substring(4, 6), getTestDate().substring(6, 8));
        }
    }

    public int getReportID() {
        return ReportID;
    }

    private String getTestDate() {
        return TestDate;
    }

    public boolean getIsGroupHeader() {
        return IsGroupHeader;
    }

    public boolean getIsYearEnd() {
        return IsYearEnd;
    }

    public String getReportPath() {
        return ReportPath;
    }

    public String getReportDownloadStatus() {
        // The folder path and ReportPath are joined by plain concatenation; a header row has no
        // path, so the name ends in "null" and the file is reported missing.
        File file = new File( SystemUtil.getDefaultFolderPath() + getReportPath() );
        // Gives the download-complete label when the file exists, otherwise the label that prompts
        // a download.
        return (file.exists()) ? "다운로드 완료" : "검진리포트 다운로드";
    }
}
