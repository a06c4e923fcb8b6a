/*
 * Describes one row of the log_recovery_files table, linked to a task by taskId. The same object
 * can be passed in a Parcel, Java-serialized or copied with clone. The parcel constructor and
 * writeToParcel must handle the fields in the same order.
 */
package egnc.moh.base.database.log.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The taskId index is not unique, so several file rows can share one task id.
 */
@Entity(indices = [Index(value = ["taskId"])], tableName = "log_recovery_files")
open class LogRecoveryFilesEntity: Parcelable, Serializable, Cloneable {
    companion object {
        private const val serialVersionUID = 81828722046735L
        const val UPLOAD_FLAG_NO = 0
        const val UPLOAD_FLAG_YES = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<LogRecoveryFilesEntity> {
            override fun createFromParcel(source: Parcel): LogRecoveryFilesEntity = LogRecoveryFilesEntity(source)
            override fun newArray(size: Int): Array<LogRecoveryFilesEntity?> = arrayOfNulls(size)
        }
    }

    /**
     * Zero means the row is not inserted yet; on insert Room generates the id when the value is 0.
     */
    @PrimaryKey(autoGenerate = true)
    var id : Long = 0
    var taskId : String? = null
    var filePath : String? = null
    var fileName : String? = null
    var fileMd5 : String? = null
    /**
     * The default of 0 equals UPLOAD_FLAG_NO, so a new row counts as not uploaded.
     */
    var uploadFlag : Int = 0
    var fileTime : String? = null
    var createdTime : String? = null
    var lastModifiedTime : String? = null

    constructor()

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field on
     * one side only would shift every later value, for example giving fileName the md5 text.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        taskId = parcel.readString()
        filePath = parcel.readString()
        fileName = parcel.readString()
        fileMd5 = parcel.readString()
        uploadFlag = parcel.readInt()
        fileTime = parcel.readString()
        createdTime = parcel.readString()
        lastModifiedTime = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(taskId)
        parcel.writeString(filePath)
        parcel.writeString(fileName)
        parcel.writeString(fileMd5)
        parcel.writeInt(uploadFlag)
        parcel.writeString(fileTime)
        parcel.writeString(createdTime)
        parcel.writeString(lastModifiedTime)
    }

    /**
     * Copies each field into a new instance, so assigning fields on the copy leaves the source
     * unchanged. For a subclass instance, the copy is a plain LogRecoveryFilesEntity.
     */
    public override fun clone(): LogRecoveryFilesEntity {
        val bean = LogRecoveryFilesEntity()
        bean.id = id
        bean.taskId = taskId
        bean.filePath = filePath
        bean.fileName = fileName
        bean.fileMd5 = fileMd5
        bean.uploadFlag = uploadFlag
        bean.fileTime = fileTime
        bean.createdTime = createdTime
        bean.lastModifiedTime = lastModifiedTime
        return bean
    }

    /**
     * No file descriptors are written into the parcel, so there are no special contents to flag.
     */
    override fun describeContents(): Int {
        return 0
    }
}
