/*
 * Holds one reservation. It expects the test date as yyyy-MM-dd and the time as HH:mm, and derives
 * display text from them: a day count until the test, a two-line date and time, and a date-picker
 * string. The one-argument constructor sets only the date, so every accessor that reads the other
 * fields would meet null there.
 */
package rensavik.mobile.hospital.library.control;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DataUtil;

public class ReserveItemListItemData // WS조회 예약항목 아이템
{
    private String m_strHWCheckUpId;
    private String m_strHospitalNo;
    private String m_strHospitalName;
    private String m_strHTelNum;
    private final String m_strTestDate;
    private String m_strTestTime;
    private String[] m_aryRItem;

    public ReserveItemListItemData(String strTestDate)
    {
        this.m_strTestDate = strTestDate;
    }

    public ReserveItemListItemData(String strHWCheckUpId, String strHospitalNo, String strHospitalName, String strHTelNum,
                                   String strTestDate, String strTestTime, String[] aryRItem)
    {
        this.m_strHWCheckUpId = strHWCheckUpId;
        this.m_strHospitalNo = strHospitalNo;
        this.m_strHospitalName = strHospitalName;
        this.m_strHTelNum = strHTelNum;
        this.m_strTestDate = strTestDate;
        this.m_strTestTime = strTestTime;
        this.m_aryRItem = aryRItem;
    }

    public String GetHWCheckUpId() { return m_strHWCheckUpId; }

    public String GetDueDate()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String strNow = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Starts at 0, so a parse failure is caught and reported as TODAY.
        long intervalDay = 0;
        try
        {
            // Today's date is formatted and then parsed with the same pattern, so both values fall
            // at local midnight and their difference is whole days. Rounding absorbs 23- or
            // 25-hour days around clock changes. For example, a test three days ahead gives 3, and
            // a past date gives a negative count.
            Date in = dateFormat.parse(strNow);
            Date out = dateFormat.parse(m_strTestDate);
            if (in != null)
                intervalDay = Math.round((out.getTime() - in.getTime()) / (24 * 60 * 60 * 1000.0));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(intervalDay == 0)
            return "TODAY";

        return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_reserve_date_day_str), intervalDay);
    }

    public String GetHospitalNo()
    {
        return m_strHospitalNo;
    }

    public String GetHospitalName()
    {
        return m_strHospitalName;
    }

    public String GetHospitalTelNum()
    {
        return m_strHTelNum;
    }

    public String GetTestDateTime()
    {
        StringBuilder reserveDate = new StringBuilder();
        // Requires three dash-separated numeric parts. The year is taken once from the split and
        // again by cutting the first four characters, which is passed for the day-of-week lookup.
        String[] arrTestDate = m_strTestDate.split("-");
        reserveDate.append(String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int_str),
                Integer.valueOf(arrTestDate[0]), Integer.valueOf(arrTestDate[1]), Integer.valueOf(arrTestDate[2]),
                DataUtil.GetDayOfWeek(Integer.valueOf(m_strTestDate.substring(0, 4)), Integer.valueOf(arrTestDate[1]),
                        Integer.valueOf(arrTestDate[2]), false, false)));
        reserveDate.append("\n");

        String[] arrTestTime = m_strTestTime.split(":");
        // Hours above 12 are reduced by 12, so 14:05 prints as 2:05 with the label GetAMPM gives
        // for 14. Hour 12 stays 12 and hour 0 stays 0, and minutes are zero-padded to two digits.
        int intHour = Integer.valueOf(arrTestTime[0]);

        reserveDate.append(String.format(Locale.getDefault(), "%s %d:%02d", DataUtil.GetAMPM(intHour, true),
                ((intHour > 12) ? intHour - 12 : intHour),
                Integer.valueOf(arrTestTime[1])));

        return reserveDate.toString();
    }

    public String GetReserveDate()
    {
        String[] arrSplitDate = m_strTestDate.split("-");
        return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_history_date_picker),
                Integer.valueOf(arrSplitDate[0]), Integer.valueOf(arrSplitDate[1]), Integer.valueOf(arrSplitDate[2]));
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible in this item.
     */
    public String[] GetRItem()
    {
        return m_aryRItem;
    }
}
