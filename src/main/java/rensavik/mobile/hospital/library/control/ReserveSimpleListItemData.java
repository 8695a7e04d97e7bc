/*
 * Immutable reservation record of ten strings whose getters turn stored dates and times into
 * display text. Dates are split on "-" as year, month and day and fed to localized format strings,
 * with DataUtil supplying the weekday. Times are split on ":" and turned into a 12-hour clock with
 * DataUtil's AM/PM label. The formatting getters throw on malformed input. getCompareToday instead
 * catches parse errors and returns false.
 */
package rensavik.mobile.hospital.library.control;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DataUtil;

public class ReserveSimpleListItemData {

    private final String reserveId;
    private final String reserveType;
    private final String applyDate;
    private final String applyTime;
    private final String reserveDate;
    private final String reserveTime;
    private final String confirmDate;
    private final String confirmTime;
    private final String reservePhoneNumber;
    private final String reserveStatus;

    public ReserveSimpleListItemData(String reserveId, String reserveType, String applyDate, String applyTime,
                                     String reserveDate, String reserveTime, String confirmDate,
                                     String confirmTime, String reservePhoneNumber, String reserveStatus) {

        this.reserveId = reserveId;
        this.reserveType = reserveType;
        this.applyDate = applyDate;
        this.applyTime = applyTime;
        this.reserveDate = reserveDate;
        this.reserveTime = reserveTime;
        this.confirmDate = confirmDate;
        this.confirmTime = confirmTime;
        this.reservePhoneNumber = reservePhoneNumber;
        this.reserveStatus = reserveStatus;
    }

    public String getReserveId() {

        return reserveId;
    }

    public String getReserveType() {

        return reserveType;
    }

    public String getReserveStatus() {

        return reserveStatus;
    }

    /**
     * Returns true only when the reservation date is strictly before today. Today is formatted and
     * reparsed so both sides are midnight dates and any time of day drops out. For example, a
     * reservation one day earlier gives compare 1 and true, while the same day gives 0 and false.
     * A failed parse, including a null reserveDate, leaves compare at 0 and so also returns false.
     */
    public Boolean getCompareToday() {

        Boolean res = false;

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        SimpleDateFormat datePref = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        String toDay = datePref.format(new Date(System.currentTimeMillis()));
        int compare = 0;

        try {

            Date todayDate = simpleDateFormat.parse(toDay);
            Date reserveDateTemp = simpleDateFormat.parse(reserveDate);
            compare = todayDate.compareTo(reserveDateTemp);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (compare > 0) {

            res = true;
        }

        return res;
    }

    /**
     * Joins the apply date and the 12-hour apply time with a newline. applyDate needs three "-"
     * parts and applyTime at least "H:M", otherwise Integer.valueOf or the array index throws.
     */
    public String getApplyDateTime() {

        String[] arrDate = applyDate.split("-");
        String date = String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year_month_day_int02),
                                       Integer.valueOf(arrDate[0]),
                                       Integer.valueOf(arrDate[1]),
                                       Integer.valueOf(arrDate[2]));

        String[] arrTime = applyTime.split(":");
        // Hours above 12 lose 12, so 14 becomes 2 and "14:05" shows as "2:05" after the AM/PM
        // label. 12 stays 12 and 0 stays 0.
        int hour_24 = Integer.valueOf(arrTime[0]);
        String hour_12 = DataUtil.GetAMPM(hour_24, true) + " " +
                         String.format(Locale.getDefault(), "%d:%02d", (hour_24 > 12 ? hour_24 - 12 : hour_24), Integer.valueOf(arrTime[1]));

        return  date + "\n" + hour_12;
    }

    /**
     * The year is read twice, from the split and from the first four characters. Both agree only
     * when reserveDate starts with a four-digit year.
     */
    public String getReserveDateForView() {

        String[] DateTime = reserveDate.split("-");

        return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int_str02),
                Integer.valueOf(DateTime[0]),Integer.valueOf(DateTime[1]),Integer.valueOf(DateTime[2]),
                            DataUtil.GetDayOfWeek(Integer.valueOf(reserveDate.substring(0, 4)), Integer.valueOf(DateTime[1]), Integer.valueOf(DateTime[2]), true, true));
    }

    /**
     * Same 12-hour conversion as the apply time. For example "09:30" gives 9:30 and "21:00" gives
     * 9:00, each after GetAMPM's label. Any seconds part is ignored.
     */
    public String getReserveTime() {

        String[] arrTime = reserveTime.split(":");
        int hour_24 = Integer.valueOf(arrTime[0]);

        return DataUtil.GetAMPM(hour_24, true) + " " +
               String.format(Locale.getDefault(), "%d:%02d", (hour_24 > 12 ? hour_24 - 12 : hour_24), Integer.valueOf(arrTime[1]));
    }

    /**
     * Same layout as getReserveDateForView, applied to confirmDate, so it has the same
     * four-digit-year requirement.
     */
    public String getConfirmDateForView() {

        String[] DateTime = confirmDate.split("-");

        return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_month_day_int_str02),
                Integer.valueOf(DateTime[0]),
                Integer.valueOf(DateTime[1]),
                Integer.valueOf(DateTime[2]),
                DataUtil.GetDayOfWeek(Integer.valueOf(confirmDate.substring(0, 4)), Integer.valueOf(DateTime[1]), Integer.valueOf(DateTime[2]), true, true));
    }

    /**
     * Same conversion as getReserveTime; confirmTime must contain at least "H:M".
     */
    public String getConfirmTime() {

        String[] arrTime = confirmTime.split(":");
        int hour_24 = Integer.valueOf(arrTime[0]);

        return DataUtil.GetAMPM(hour_24, true) + " " +
                String.format(Locale.getDefault(), "%d:%02d", (hour_24 > 12 ? hour_24 - 12 : hour_24), Integer.valueOf(arrTime[1]));
    }

    public String getReservePhoneNumber() {

        return reservePhoneNumber;
    }
}
