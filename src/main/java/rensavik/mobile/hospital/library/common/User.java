package rensavik.mobile.hospital.library.common;

/**
 * One user taken from an InfoUser row (KMCCI is ci, KMCDI is di), kept in memory while accounts are
 * carried over to another database. isUsed marks that the object was filled from a row.
 */
public class User {
    private String ci;
    private String di;
    private String name;
    private String phoneNum;
    private String birthDate;
    private String gender;
    private String legRepUniqueKey;
    private boolean isUsed = false;

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public String getDi() {
        return di;
    }

    public void setDi(String di) {
        this.di = di;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLegRepUniqueKey() {
        return legRepUniqueKey;
    }

    public void setLegRepUniqueKey(String legRepUniqueKey) {
        this.legRepUniqueKey = legRepUniqueKey;
    }

    public boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }
}
