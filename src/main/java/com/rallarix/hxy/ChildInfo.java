/*
 * Holds one child's identity, class and morning-check answers. MainActivity fills the identity
 * fields from the server list, writes the check values from its radio groups, and serializes a
 * list of these objects with Gson for submission.
 */
package com.rallarix.hxy;

public class ChildInfo {
    /**
     * Gson uses these field names as the JSON keys on submit, so renaming any non-transient field
     * changes the data sent.
     */
    private String ChildGuid;
    private String ChildName;
    /**
     * transient keeps this field out of Gson's output, so the image path is used for display and
     * prefetch but is never sent back with the results.
     */
    private transient String ImgUrl;
    private String ClassGUID;
    private String ClassName;
    /**
     * Overall status is 0, 1 or 2, and each check field below holds 0 or 1. All start at 0, so an
     * unchecked child shows the first option of every group.
     */
    private int CheckStatusd;
    private int Throat;
    private int Tongue;
    private int Nose;
    private int Eye;
    private int Cough;
    private int drug;

    public String getImgUrl() {
        return ImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        ImgUrl = imgUrl;
    }

    public String getChildGuid() {
        return ChildGuid;
    }

    public void setChildGuid(String childGuid) {
        ChildGuid = childGuid;
    }

    public String getChildName() {
        return ChildName;
    }

    public void setChildName(String childName) {
        ChildName = childName;
    }

    public String getClassGUID() {
        return ClassGUID;
    }

    public void setClassGUID(String classGUID) {
        ClassGUID = classGUID;
    }

    public String getClassName() {
        return ClassName;
    }

    public void setClassName(String className) {
        ClassName = className;
    }

    public int getCheckStatusd() {
        return CheckStatusd;
    }

    public void setCheckStatusd(int checkStatusd) {
        CheckStatusd = checkStatusd;
    }

    public int getThroat() {
        return Throat;
    }

    public void setThroat(int throat) {
        Throat = throat;
    }

    public int getTongue() {
        return Tongue;
    }

    public void setTongue(int tongue) {
        Tongue = tongue;
    }

    public int getNose() {
        return Nose;
    }

    public void setNose(int nose) {
        Nose = nose;
    }

    public int getEye() {
        return Eye;
    }

    public void setEye(int eye) {
        Eye = eye;
    }

    public int getCough() {
        return Cough;
    }

    public void setCough(int cough) {
        Cough = cough;
    }

    public int getDrug() {
        return drug;
    }

    public void setDrug(int drug) {
        this.drug = drug;
    }

}
