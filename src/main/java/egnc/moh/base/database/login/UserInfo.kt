/*
 * Holds one user or member profile that can be passed through a Parcel, Java serialization or
 * clone(), and stored via LoginRecordDao. save() stamps lastLoginTime and stores the record, and
 * separately downloads profilePicLink with Glide and keeps it as a Base64 PNG string in SPUtils
 * under "<userId>-pic". getLocalPic() reads that same key back, and clear() removes it, so all
 * three depend on the key format. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package egnc.moh.base.database.login

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64

import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.annotations.SerializedName

import egnc.moh.base.compone.GlideApp
import egnc.moh.base.config.EvydEnvironment

import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserInfo:Parcelable, Serializable, Cloneable {
    var id: Long = 0
    var userId: String? = null
    var memberId: String? = null
    var copyMemberId: String? = null //子用户的ID
    var certificateStatus: String? = null
    var idNumber: String? = null
    var idType: String? = null
    var profilePicLink: String? = null
    var memberNickName: String? = null
    var mobile: String? = null
    var regionCode: String? = null
    /**
     * Stays -1 until save() sets it to System.currentTimeMillis().
     */
    var lastLoginTime:Long = -1

    /**
     * Gson maps the JSON name isOwner onto this property.
     */
    @SerializedName("isOwner")
    var owner: Int = 0//0 代表登录人
    /**
     * Returns null when nothing is cached for this user; with a null userId the template builds
     * the key "null-pic".
     */
    fun getLocalPic():Bitmap?{
        val stringPic = SPUtils.getInstance().getString("$userId-pic")
        if(TextUtils.isEmpty(stringPic)){
            return null
        }else{
            try {
                // Decodes the ASCII, unwrapped Base64 that save() writes; decodeByteArray itself
                // returns null when the bytes are not a readable image.
                val data = Base64.decode(stringPic.toByteArray(charset("US-ASCII")), Base64.NO_WRAP)
                return BitmapFactory.decodeByteArray(data,0, data.size)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return null
            }
        }
    }
    /**
     * Glide loads asynchronously, so dao.addUser usually runs before the picture is cached, and
     * getLocalPic() right after save() may still return null.
     */
    fun save(dao: LoginRecordDao){
        val context = EvydEnvironment.getApp()

        GlideApp.with(context)
            .asBitmap()
            .load(profilePicLink)
            .into(object :SimpleTarget<Bitmap>(){
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Compression and encoding run on the IO dispatcher rather than in the Glide
                    // callback, and any failure is only printed.
                    GlobalScope.launch (Dispatchers.IO){
                        try {
                            val stream = ByteArrayOutputStream()
                            resource.compress(Bitmap.CompressFormat.PNG, 50, stream)
                            val bytes = stream.toByteArray()
                            val encodeToString = Base64.encodeToString(bytes, Base64.NO_WRAP )
                            // With a null userId the picture is never stored.
                            userId?.let { it1 ->
                                SPUtils.getInstance().put("$it1-pic", encodeToString)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        // Set before addUser so the stored record carries the new time.
        lastLoginTime = System.currentTimeMillis()
        // DAO exceptions are caught and printed, so save() does not throw from the insert.
        try {
            dao.addUser(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun clear(){
        SPUtils.getInstance().remove("$userId-pic")
    }
    /**
     * Field order here must match the Parcel constructor exactly: id, ten strings, owner, then
     * lastLoginTime.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.id)
        dest.writeString(this.userId)
        dest.writeString(this.memberId)
        dest.writeString(this.copyMemberId)
        dest.writeString(this.certificateStatus)
        dest.writeString(this.idNumber)
        dest.writeString(this.idType)
        dest.writeString(this.profilePicLink)
        dest.writeString(this.memberNickName)
        dest.writeString(this.mobile)
        dest.writeString(this.regionCode)
        dest.writeInt(this.owner)
        dest.writeLong(this.lastLoginTime)
    }

    /**
     * Builds a fresh instance and copies every property by hand; a property added to the class
     * must also be added here, in writeToParcel and in the Parcel constructor.
     */
    public override fun clone(): UserInfo {
        val userInfo = UserInfo()
        userInfo.id = id
        userInfo.regionCode = regionCode
        userInfo.mobile = mobile
        userInfo.profilePicLink = profilePicLink
        userInfo.copyMemberId = copyMemberId
        userInfo.userId = userId
        userInfo.idNumber = idNumber
        userInfo.certificateStatus = certificateStatus
        userInfo.idType = idType
        userInfo.memberNickName = memberNickName
        userInfo.memberId = memberId
        userInfo.lastLoginTime = lastLoginTime
        userInfo.owner = owner
        return userInfo
    }

    constructor()

    /**
     * Reads in writeToParcel's order; any mismatch would shift every later value into the wrong
     * property.
     */
    constructor(`in`: Parcel) {
        this.id = `in`.readLong()
        this.userId = `in`.readString()
        this.memberId = `in`.readString()
        this.copyMemberId = `in`.readString()
        this.certificateStatus = `in`.readString()
        this.idNumber = `in`.readString()
        this.idType = `in`.readString()
        this.profilePicLink = `in`.readString()
        this.memberNickName = `in`.readString()
        this.mobile = `in`.readString()
        this.regionCode = `in`.readString()
        this.owner = `in`.readInt()
        this.lastLoginTime = `in`.readLong()
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * A fixed value keeps Java-serialized forms readable as long as the class shape stays
         * compatible.
         */
        private const val serialVersionUID = 81828722046735L

        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                return UserInfo(parcel)
            }

            override fun newArray(size: Int): Array<UserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
