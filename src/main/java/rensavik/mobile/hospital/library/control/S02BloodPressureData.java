/*
 * Holds one day's blood pressure entry as strings: morning and evening systolic, diastolic and
 * pulse, plus a memo and a date. Only isGraphType can change after construction, and no setter for
 * it is shown. The four constructors differ in how missing readings are filled. The date-only
 * constructor uses empty strings. The date-and-flag constructor uses "0". The nine-argument
 * constructor turns null or empty readings into "0". The getters return the stored strings
 * unchanged.
 */
package rensavik.mobile.hospital.library.control;

import android.text.TextUtils;

public class S02BloodPressureData {
    private final String date;
    private final String memo;
    private final String morningSys;
    private final String morningDia;
    private final String morningPulse;
    private final String eveningSys;
    private final String eveningDia;
    private final String eveningPulse;
    /**
     * Set only by the two constructors that take graphType; the other two leave it at Java's
     * default of false.
     */
    private boolean isGraphType;

    /**
     * Makes an entry with no measurement: every reading and the memo are empty strings, not null.
     */
    public S02BloodPressureData(String sDate) {
        date = sDate;
        memo = "";
        morningSys = "";
        morningDia = "";
        morningPulse = "";
        eveningSys = "";
        eveningDia = "";
        eveningPulse = "";
    }

    /**
     * Stores every argument exactly as passed, with no blank or null check, so a null reading
     * comes back null from its getter.
     */
    public S02BloodPressureData(String sDate, String sMorningSys, String sMorningDia, String sMorningPulse, String sEveningSys, String sEveningDia, String sEveningPulse, String sMemo) {
        date = sDate;
        memo = sMemo;
        morningSys = sMorningSys;
        morningDia = sMorningDia;
        morningPulse = sMorningPulse;
        eveningSys = sEveningSys;
        eveningDia = sEveningDia;
        eveningPulse = sEveningPulse;
    }

    /**
     * Readings are filled with "0" rather than "" here, while the memo stays empty.
     */
    public S02BloodPressureData(String sDate, boolean graphType) {
        date = sDate;
        memo = "";
        morningSys = "0";
        morningDia = "0";
        morningPulse = "0";
        eveningSys = "0";
        eveningDia = "0";
        eveningPulse = "0";
        isGraphType = graphType;
    }

    public S02BloodPressureData(String sDate, String sMorningSys, String sMorningDia, String sMorningPulse, String sEveningSys, String sEveningDia, String sEveningPulse, String sMemo, boolean graphType) {
        // TextUtils.isEmpty is true for both null and "", so either becomes "0" (morningSys null
        // gives "0"). A blank such as " " has length 1 and is kept. The memo gets no such check
        // and is stored as given.
        if (TextUtils.isEmpty(sMorningSys) || sMorningSys.equals("")) {
            sMorningSys = "0";
        }
        if (TextUtils.isEmpty(sMorningDia) || sMorningDia.equals("")) {
            sMorningDia = "0";
        }
        if (TextUtils.isEmpty(sMorningPulse) || sMorningPulse.equals("")) {
            sMorningPulse = "0";
        }
        if (TextUtils.isEmpty(sEveningSys) || sEveningSys.equals("")) {
            sEveningSys = "0";
        }
        if (TextUtils.isEmpty(sEveningDia) || sEveningDia.equals("")) {
            sEveningDia = "0";
        }
        if (TextUtils.isEmpty(sEveningPulse) || sEveningPulse.equals("")) {
            sEveningPulse = "0";
        }
        date = sDate;
        memo = sMemo;
        morningSys = sMorningSys;
        morningDia = sMorningDia;
        morningPulse = sMorningPulse;
        eveningSys = sEveningSys;
        eveningDia = sEveningDia;
        eveningPulse = sEveningPulse;
        isGraphType = graphType;
    }

    public String getDate() {
        return date;
    }

    public String getMorningSys() {
        return morningSys;
    }

    public String getMorningDia() {
        return morningDia;
    }

    public String getMorningPulse() {
        return morningPulse;
    }

    public String getEveningSys() {
        return eveningSys;
    }

    public String getEveningDia() {
        return eveningDia;
    }

    public String getEveningPulse() {
        return eveningPulse;
    }

    public String getMemo() {
        return memo;
    }

}
