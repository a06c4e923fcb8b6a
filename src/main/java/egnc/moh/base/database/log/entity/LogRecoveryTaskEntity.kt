/*
 * Describes one row of the log_recovery_task table, keyed by a unique taskId. The row tracks a
 * finish flag and time strings. Like the files entity, it can be parcelled, Java-serialized or
 * cloned, and its parcel read and write orders must match.
 */
package egnc.moh.base.database.log.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The unique index allows at most one task row per taskId; a second insert with the same value
 * violates the constraint.
 */
@Entity(indices = [Index(value = ["taskId"], unique = true)], tableName = "log_recovery_task")
open class LogRecoveryTaskEntity: Parcelable, Serializable, Cloneable {
    companion object {
        private const val serialVersionUID = 81828722046735L
        const val FINISH_FLAG_FINISH = 1
        const val FINISH_FLAG_NOT_FINISH = 0

        @JvmField
        val CREATOR = object : Parcelable.Creator<LogRecoveryTaskEntity> {
            override fun createFromParcel(source: Parcel): LogRecoveryTaskEntity = LogRecoveryTaskEntity(source)
            override fun newArray(size: Int): Array<LogRecoveryTaskEntity?> = arrayOfNulls(size)
        }
    }

    /**
     * Zero marks a row not yet inserted, and Room assigns the generated id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id : Long = 0
    var taskId : String? = null
    /**
     * The default of 0 equals FINISH_FLAG_NOT_FINISH, so a new task starts as unfinished.
     */
    var finishFlag : Int = 0
    var startTime : String? = null
    var endTime : String? = null
    var createdTime : String? = null
    var lastModifiedTime : String? = null

    constructor()

    /**
     * The read order must match writeToParcel field for field. If finishFlag moved, readInt would
     * consume bytes meant for a string.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        taskId = parcel.readString()
        finishFlag = parcel.readInt()
        startTime = parcel.readString()
        endTime = parcel.readString()
        createdTime = parcel.readString()
        lastModifiedTime = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(taskId)
        parcel.writeInt(finishFlag)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeString(createdTime)
        parcel.writeString(lastModifiedTime)
    }

    /**
     * Returns a new LogRecoveryTaskEntity with each field copied. Strings are shared, but Kotlin
     * strings are immutable, so the copy still behaves independently.
     */
    public override fun clone(): LogRecoveryTaskEntity {
        val bean = LogRecoveryTaskEntity()
        bean.id = id
        bean.taskId = taskId
        bean.finishFlag = finishFlag
        bean.startTime = startTime
        bean.endTime = endTime
        bean.createdTime = createdTime
        bean.lastModifiedTime = lastModifiedTime
        return bean
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
