/*
 * Holds one row of the messenger list as fields set once in the constructor and read through
 * getters; HWMessageListViewAdapter reads them to fill a row. Only GetContents computes anything:
 * for an image message it returns a caption string from the app resources instead of the stored
 * text.
 */
package rensavik.mobile.hospital.library.control;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;

public class HWMessageListItemData {
    // push type
    private final boolean m_bIsPush;
    private final String mAppCode;
    private final String mHospitalNo;
    private final String mHWMessageFrom;
    private final String mHWMessageReceivedDate;
    private final String mHWMessageContents;
    private final String mHWMessageCType;
    /**
     * Unread count; the adapter hides its badge at 0 and picks a wider badge above 9.
     */
    private final int mHWMessageNewCount;
    private final String mHWMessageFromId;
    private final String mHWMessageSerDocId;
    private final int mHWMessageUserId;

    public HWMessageListItemData(boolean isPush, String appCode, String hospitalNo, String hwMessageFrom,
                                 String hwMessageReceivedDate, String hwMessageContents, String hwMessageCType,
                                 int hwMessageNewCount, String hwMessageFromId, String hwMessageSerDocId, int hwMessageUserId) {
        this.mAppCode = appCode;
        this.mHospitalNo = hospitalNo;
        this.m_bIsPush = isPush;
        this.mHWMessageFrom = hwMessageFrom;
        this.mHWMessageReceivedDate = hwMessageReceivedDate;
        this.mHWMessageContents = hwMessageContents;
        this.mHWMessageCType = hwMessageCType;
        this.mHWMessageNewCount = hwMessageNewCount;
        this.mHWMessageFromId = hwMessageFromId;
        this.mHWMessageSerDocId = hwMessageSerDocId;
        this.mHWMessageUserId = hwMessageUserId;
    }

    public boolean IsPush() {
        return this.m_bIsPush;
    }

    public String GetAppCode() {
        return this.mAppCode;
    }

    public String GetHospitalNo() {
        return this.mHospitalNo;
    }

    public String GetFrom() {
        return this.mHWMessageFrom;
    }

    public String GetReceivedDate() {
        return this.mHWMessageReceivedDate;
    }

    public String GetContents() {
        // A content type of "I" marks an image, shown as the caption_messenger_image resource
        // through the application context. The type must be non-null because equals is called on
        // it.
        if (this.mHWMessageCType.equals("I")) {
            return ApplicationContextProvider.getAppContext().getString(R.string.caption_messenger_image);
        } else {
            return this.mHWMessageContents;
        }
    }

    public int GetNewCount() { return this.mHWMessageNewCount; }

    public String GetMsgFromId() {
        return this.mHWMessageFromId;
    }

    public String GetServerDoctorId() { return this.mHWMessageSerDocId; }

    public int GetUserId() { return this.mHWMessageUserId; }

}
