/*
 * Carries one member's display and status fields, which can be passed between Android components
 * as a Parcelable or turned into a string-keyed map. The parcel constructor reads fields in the
 * same order that writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package egnc.moh.base.web.manager.switchMember.bean

import android.os.Parcel
import android.os.Parcelable

data class MemberBean(
    val imgFile: String? = "",
    val name: String? = "",
    val relationShip: String? = "",
    val certificateStatus: Int = 0,
    val todoCount: String? = "",
    val nickName: String? = "",
    val memberId: String? = "",
    // 能否选中
    val canSelectCurrentMember: Int = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    /**
     * Keys match the property names, and null string fields stay in the map as null values rather
     * than being left out.
     */
    fun toMap(): Map<String, Any?> {
        return mutableMapOf(
            "imgFile" to imgFile,
            "name" to name,
            "relationShip" to relationShip,
            "certificateStatus" to certificateStatus,
            "todoCount" to todoCount,
            "memberId" to memberId,
            "nickName" to nickName,
            "canSelectCurrentMember" to canSelectCurrentMember
        )
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgFile)
        parcel.writeString(name)
        parcel.writeString(relationShip)
        parcel.writeInt(certificateStatus)
        parcel.writeString(todoCount)
        parcel.writeString(nickName)
        parcel.writeString(memberId)
        parcel.writeInt(canSelectCurrentMember)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MemberBean> {
        override fun createFromParcel(parcel: Parcel): MemberBean {
            return MemberBean(parcel)
        }

        override fun newArray(size: Int): Array<MemberBean?> {
            return arrayOfNulls(size)
        }
    }
}
