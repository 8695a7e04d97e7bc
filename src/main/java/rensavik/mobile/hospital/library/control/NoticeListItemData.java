/*
 * Immutable holder for one notice's title, its HTML contents and its date string, read by
 * NoticeListViewAdapter when it binds a row.
 */
package rensavik.mobile.hospital.library.control;

public class NoticeListItemData {
    private final String mTitle;
    private final String mContents;
    private final String mDate;

    public NoticeListItemData(String title, String contents, String date) {
        mTitle = title;
        mContents = contents;
        mDate = date;
    }

    public String GetTitle() {
        return mTitle;
    }

    public String GetContents() {
        return mContents;
    }

    public String GetDate() {
        return mDate;
    }
}
