/*
 * One row of the test list: library code, EDI code, test name and category number, plus whether
 * the test already belongs to the category being edited. Every field is set once in the
 * constructor.
 */
package rensavik.mobile.hospital.library.control;

/**
 * 대분류 처방 목록 Virtual Item class
 **/

class TestCategoryItemListItemData {
    private final String mLibraryCode;
    private final String mEDICode;
    private final String mTestName;
    private final int mTestCategoryNo;
    /**
     * Only seeds the adapter's initial check state; later taps change the adapter's array, never
     * this value.
     */
    private final boolean mIsCategorized;

    public TestCategoryItemListItemData(String strLibraryCode, String strEDICode, String strTestName, int nCategoryNo, boolean bIsCategorized) {
        mLibraryCode = strLibraryCode;
        mEDICode = strEDICode;
        mTestName = strTestName;
        mTestCategoryNo = nCategoryNo;
        mIsCategorized = bIsCategorized;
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

    public int GetTestCategoryNo() {
        return mTestCategoryNo;
    }

    public boolean IsCategorized() {
        return mIsCategorized;
    }
}
