/*
 * Carries one line of a test result: reception id, library code, EDI code, test name, unit, result
 * value, decision and reference range. All eight are strings, set once in the constructor and
 * returned unchanged by the getters.
 */
package rensavik.mobile.hospital.library.control;

/**
 * 결과값 상세 Virtual Item class
 **/

public class TestResultDetailListItemData {
    private final String mReceptionHId;
    private final String mLibraryCode;
    private final String mEDICode;
    private final String mTestName;
    private final String mUnit;
    private final String mResultData;
    private final String mDecision;
    private final String mReference;

    /**
     * No value is checked or converted, so a null or empty argument is returned as is. The result
     * value stays text rather than a number, and the decision is whatever string the caller
     * supplies.
     */
    public TestResultDetailListItemData(String strReceptionHId, String strLibraryCode, String strEDICode, String strTestName, String strUnit, String strResultData, String strDecision, String strReference) {
        mReceptionHId = strReceptionHId;
        mLibraryCode = strLibraryCode;
        mEDICode = strEDICode;
        mTestName = strTestName;
        mUnit = strUnit;
        mResultData = strResultData;
        mDecision = strDecision;
        mReference = strReference;
    }

    public String GetReceptionHId() {
        return mReceptionHId;
    }

    public String GetLibraryCode() {
        return mLibraryCode;
    }

    public String GetEDICode() {
        return mEDICode;
    }

    public String GetTestName() {
        return mTestName;
    }

    public String GetUnit() {
        return mUnit;
    }

    public String GetResultData() {
        return mResultData;
    }

    public String GetDecision() {
        return mDecision;
    }

    public String GetReference() {
        return mReference;
    }
}
