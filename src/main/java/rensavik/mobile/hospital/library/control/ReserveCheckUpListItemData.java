/*
 * Groups the web-service address, user ID and password passed together when querying check-up
 * information. All three are final and are returned exactly as given.
 */
package rensavik.mobile.hospital.library.control;

public class ReserveCheckUpListItemData // WS조회 검진정보 아이템
{
    private final String m_strWSAddress;
    private final String m_strWSUserId;
    private final String m_strWSPassword;

    public ReserveCheckUpListItemData(String strWSAddress, String strWSUserId, String strWSUserPwd)
    {
        this.m_strWSAddress = strWSAddress;
        this.m_strWSUserId = strWSUserId;
        this.m_strWSPassword = strWSUserPwd;
    }

    public String GetWSAddress()
    {
        return m_strWSAddress;
    }

    public String GetWSUserId()
    {
        return m_strWSUserId;
    }

    public String GetWSUserPwd()
    {
        return m_strWSPassword;
    }
}
