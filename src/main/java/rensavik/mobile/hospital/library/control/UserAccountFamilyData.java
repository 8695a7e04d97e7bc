/*
 * Holds one family account's id, name, birth date and gender as given, and reformats only the
 * birth date when it is read.
 */
package rensavik.mobile.hospital.library.control;

public class UserAccountFamilyData {

    private Integer userId;
    private String name;
    private String birthDate;
    private String gender;

    public UserAccountFamilyData(Integer Id, String Name, String BirthDate, String Gender){
        this.userId = Id;
        this.name = Name;
        this.birthDate = BirthDate;
        this.gender = Gender;
    }

    public Integer getUserId(){
        return userId;
    }

    public String getName(){
        return name;
    }

    public String getBirthDate(){
        // Drops the first two characters and puts dots between the rest, so "19850312" gives
        // "85.03.12"; a string shorter than six characters throws.
        return birthDate.substring(2,4) + "." + birthDate.substring(4,6) + "." + birthDate.substring(6);
    }

    public String getGender(){
        return gender;
    }

}
