/*
 * Mutable holder for one branch row, filled by its constructor and read by HospitalBranchAdapter.
 */
package rensavik.mobile.hospital.library.control;

public class HospitalBranchData {

    /**
     * Source string passed to Glide; an empty string makes the adapter use the default branch
     * image.
     */
    private String branchImage;
    private String branchHomepage;
    /**
     * Picks the tap behaviour in HospitalBranchAdapter: 0 shows a notice dialog, 1 is selectable,
     * and 2 opens branchHomepage and shows the web-page note.
     */
    private int branchType;
    /**
     * Passed to the adapter's listener on selection and compared with the active app code for
     * preselection.
     */
    private int branchAppCode;
    /**
     * May hold HTML; the adapter shows it as plain text.
     */
    private String branchName;
    private String branchDBName;

    public HospitalBranchData(String branchImage, String branchHomepage, int branchType, int branchAppCode, String branchName, String branchDBName) {
        this.branchImage = branchImage;
        this.branchHomepage = branchHomepage;
        this.branchType = branchType;
        this.branchAppCode = branchAppCode;
        this.branchName = branchName;
        this.branchDBName = branchDBName;
    }

    public String getBranchImage() {
        return branchImage;
    }

    public void setBranchImage(String branchImage) {
        this.branchImage = branchImage;
    }

    public String getBranchHomepage() {
        return branchHomepage;
    }

    public void setBranchHomepage(String branchHomepage) {
        this.branchHomepage = branchHomepage;
    }

    public int getBranchType() {
        return branchType;
    }

    public void setBranchType(int branchType) {
        this.branchType = branchType;
    }

    public int getBranchAppCode() {
        return branchAppCode;
    }

    public void setBranchAppCode(int branchAppCode) {
        this.branchAppCode = branchAppCode;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchDBName() {
        return branchDBName;
    }

    public void setBranchDBName(String branchDBName) {
        this.branchDBName = branchDBName;
    }
}
