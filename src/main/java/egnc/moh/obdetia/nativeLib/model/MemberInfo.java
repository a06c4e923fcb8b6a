/*
 * Member record that can be passed between Android components as a Parcelable. writeToParcel
 * writes the nine strings and two ints in a fixed order, and the Parcel constructor reads them
 * back in that same order. Fields have getters only.
 */
package egnc.moh.obdetia.nativeLib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A member's identity and contact record. idType is icNumber, birthCertificateId, passport or
 * bnNumber; owner is 1 for the account's own member.
 */
public class MemberInfo implements Parcelable {
    private String memberId;
    private String idType;
    private String icNumber;
    private String birthCertificateId;
    private String passport;
    private String nationality;
    private String nationalityCode;
    private String gender;
    private String email;
    /**
     * An int status code, copied to and from the parcel with writeInt and readInt.
     */
    private int emailVerifyStatus;
    /**
     * Gson fills this field from either an "owner" or an "isOwner" key, and writes it under
     * "owner".
     */
    @SerializedName(value = "owner", alternate = {"isOwner"})
    private int owner;

    /**
     * Each read must match writeToParcel's order and type; adding a field means adding it at the
     * same place in both methods.
     */
    protected MemberInfo(Parcel in) {
        memberId = in.readString();
        idType = in.readString();
        icNumber = in.readString();
        birthCertificateId = in.readString();
        passport = in.readString();
        nationality = in.readString();
        nationalityCode = in.readString();
        gender = in.readString();
        email = in.readString();
        emailVerifyStatus = in.readInt();
        owner = in.readInt();
    }

    public String getMemberId() {
        return memberId;
    }

    public String getIdType() {
        return idType;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public String getBirthCertificateId() {
        return birthCertificateId;
    }

    public String getPassport() {
        return passport;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationalityCode() {
        return nationalityCode;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public int getEmailVerifyStatus() {
        return emailVerifyStatus;
    }

    /**
     * Returns the int, not a boolean; compare it with 1 to test ownership.
     */
    public int isOwner() {
        return owner;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(idType);
        dest.writeString(icNumber);
        dest.writeString(birthCertificateId);
        dest.writeString(passport);
        dest.writeString(nationality);
        dest.writeString(nationalityCode);
        dest.writeString(gender);
        dest.writeString(email);
        dest.writeInt(emailVerifyStatus);
        dest.writeInt(owner);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this static field by name to rebuild MemberInfo objects and arrays from a
     * Parcel. Within this class, it is the only code that calls the protected constructor.
     */
    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}
