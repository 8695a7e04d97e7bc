package rensavik.mobile.hospital.library.control;

/**
 * One row of the account selection dialog: a user of the active hospital database.
 * isMainAccount is 1 for the main account and 0 for a family member.
 */
public class AccountSelectData {
    private Integer userId;
    private String userName;
    private Integer isMainAccount;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getIsMainAccount() {
        return isMainAccount;
    }

    public void setIsMainAccount(Integer isMainAccount) {
        this.isMainAccount = isMainAccount;
    }
}
