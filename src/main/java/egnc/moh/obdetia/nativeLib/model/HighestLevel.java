/*
 * Read-only identity record: its fields have getters only, with no setters and no constructor that
 * takes values. Nationality is held as a nested CountryCodeModel.
 */
package egnc.moh.obdetia.nativeLib.model;

/**
 * The member's best-certified identity record; birthdate is "yyyy-MM-dd".
 */
public class HighestLevel {
    /**
     * Plain int, 0 when unset.
     */
    private int supplementIc;
    private String gender;
    private String birthdate;
    private String idType;
    private String idNumber;
    private CountryCodeModel nationalityVo;

    public int getSupplementIc() {
        return supplementIc;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getIdType() {
        return idType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public CountryCodeModel getNationalityVo() {
        return nationalityVo;
    }
}
