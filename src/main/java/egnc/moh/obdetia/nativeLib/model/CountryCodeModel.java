/*
 * Immutable country record that can travel between Android components as a Parcelable.
 * writeToParcel writes the four strings, and the Parcel constructor reads them back through the
 * main constructor.
 */
package egnc.moh.obdetia.nativeLib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country: display name, short name, dialling code (e.g. "673") and ISO code (e.g. "BN").
 */
public class CountryCodeModel implements Parcelable {
    private String displayName;
    private String shortName;
    private String regionCode;
    private String code;

    public CountryCodeModel(String displayName, String shortName, String regionCode, String code) {
        this.displayName = displayName;
        this.shortName = shortName;
        this.regionCode = regionCode;
        this.code = code;
    }

    /**
     * Reads displayName, shortName, regionCode and code in that order, which must match
     * writeToParcel exactly; a swapped pair would silently swap the two fields.
     */
    protected CountryCodeModel(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getCode() {
        return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(shortName);
        dest.writeString(regionCode);
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<CountryCodeModel> CREATOR = new Creator<CountryCodeModel>() {
        @Override
        public CountryCodeModel createFromParcel(Parcel in) {
            return new CountryCodeModel(in);
        }

        @Override
        public CountryCodeModel[] newArray(int size) {
            return new CountryCodeModel[size];
        }
    };
}
