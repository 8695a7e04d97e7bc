/*
 * Immutable pair of a category id and its display name; the list adapter shows only the name.
 */
package rensavik.mobile.hospital.library.control;

public class Menu02HealthRecordsQRReportCategoryDialogListData {
    public final int LibraryCategoryID;
    public final String CategoryName;

    public Menu02HealthRecordsQRReportCategoryDialogListData(int libraryCategoryID, String mCategoryName) {
        LibraryCategoryID = libraryCategoryID;
        CategoryName = mCategoryName;
    }
}
