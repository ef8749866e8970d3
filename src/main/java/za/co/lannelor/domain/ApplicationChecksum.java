/*
 * Holds one row's worth of application checksums: a user id, an update stamp and fifteen
 * independent check strings, each set and read on its own through a plain getter and setter. The
 * application_checksum table created by LannelorDatabase has a user id column and fifteen TEXT
 * check columns to match. The class itself does not validate, compare or compute any check; it
 * only carries the values.
 */
package za.co.lannelor.domain;

import java.io.Serializable;

/**
 * The application checksums stored for a user.
 */
public class ApplicationChecksum implements Serializable {
    /**
     * Fixed at 1, so serialized instances stay readable only while the field layout stays
     * compatible; an incompatible change to the fields calls for a new value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, as with any int field; nothing here checks that it names a real user.
     */
    private int userId;
    /**
     * 0 until set; this class never writes it itself.
     */
    private long updated;
    /**
     * Each check starts as null and stays null until its setter runs, so a reader must allow for
     * any mix of set and unset checks.
     */
    private String check1;
    private String check2;
    private String check3;
    private String check4;
    private String check5;
    private String check6;
    private String check7;
    private String check8;
    private String check9;
    private String check10;
    private String check11;
    private String check12;
    private String check13;
    private String check14;
    private String check15;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Every getter and setter pair from here on stores or returns its string unchanged: no
     * trimming, no validation, and null is accepted and kept.
     */
    public String getCheck1() {
        return check1;
    }

    public void setCheck1(String check1) {
        this.check1 = check1;
    }

    public String getCheck2() {
        return check2;
    }

    public void setCheck2(String check2) {
        this.check2 = check2;
    }

    public String getCheck3() {
        return check3;
    }

    public void setCheck3(String check3) {
        this.check3 = check3;
    }

    public String getCheck4() {
        return check4;
    }

    public void setCheck4(String check4) {
        this.check4 = check4;
    }

    public String getCheck5() {
        return check5;
    }

    public void setCheck5(String check5) {
        this.check5 = check5;
    }

    public String getCheck6() {
        return check6;
    }

    public void setCheck6(String check6) {
        this.check6 = check6;
    }

    public String getCheck7() {
        return check7;
    }

    public void setCheck7(String check7) {
        this.check7 = check7;
    }

    public String getCheck8() {
        return check8;
    }

    public void setCheck8(String check8) {
        this.check8 = check8;
    }

    public String getCheck9() {
        return check9;
    }

    public void setCheck9(String check9) {
        this.check9 = check9;
    }

    public String getCheck10() {
        return check10;
    }

    public void setCheck10(String check10) {
        this.check10 = check10;
    }

    public String getCheck11() {
        return check11;
    }

    public void setCheck11(String check11) {
        this.check11 = check11;
    }

    public String getCheck12() {
        return check12;
    }

    public void setCheck12(String check12) {
        this.check12 = check12;
    }

    public String getCheck13() {
        return check13;
    }

    public void setCheck13(String check13) {
        this.check13 = check13;
    }

    public String getCheck14() {
        return check14;
    }

    public void setCheck14(String check14) {
        this.check14 = check14;
    }

    public String getCheck15() {
        return check15;
    }

    public void setCheck15(String check15) {
        this.check15 = check15;
    }
}
