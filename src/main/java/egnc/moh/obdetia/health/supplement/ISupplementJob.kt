/*
 * Base for supplement query jobs. It holds a FIFO queue of SupplementModel tasks next to a queue
 * of their uniqueIds, which addJob checks to drop duplicates. addJob enqueues the task and calls
 * startJob, which each subclass implements to work through the queue. An id stays blocked until
 * removeJob clears it, so a finished task must be removed before the same id can be added again.
 */
package egnc.moh.obdetia.health.supplement

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import egnc.moh.obdetia.health.net.HealthProvider
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue

/**
 *    desc   : 补充类：1.数据查询 2.异步查询 3.查询任务队列
 */
abstract class ISupplementJob {
    protected val jobQueue: LinkedBlockingQueue<SupplementModel> =
        LinkedBlockingQueue<SupplementModel>()

    /**
     * 当前正在执行的任务id 和 任务id列表，用于控制避免同一任务id 多次重复操作。
     */
    protected val jobUniqueIdList: LinkedBlockingQueue<String> =
        LinkedBlockingQueue<String>()

    /**
     * Runs after every accepted addJob, even when work is already under way, so implementations
     * must handle repeated calls.
     */
    abstract fun startJob()

    /**
     * 添加获取数据任务，注意此数据任务的uniqueId必须唯一
     * uniqueId 由业务层决定，本层面只是单纯的查询； 相同的uniqueId不会被重复添加进队列
     */
    fun addJob(job: SupplementModel) {
        // A task whose id is still listed is only logged and then dropped, not queued.
        if (jobUniqueIdList.contains(job.uniqueId)) {
            logReport(
                mapOf(
                    "job has existed" to job.uniqueId
                )
            )
            return
        }

        logReport(
            mapOf(
                "addJob" to job.uniqueId
            )
        )
        jobUniqueIdList.add(job.uniqueId)
        jobQueue.add(job)
        startJob()
    }

    /**
     * 从队列中移除任务及其uniqueId
     */
    fun removeJob(job: SupplementModel) {
        EvydLog.e2File("supplement", "removeJob ${job.uniqueId}")
        // Clears the id first; the task itself is then removed from the job queue.
        jobUniqueIdList.remove(job.uniqueId)
        jobQueue.remove(job)
    }

    fun logReport(map: Map<String, Any>) {
        try {
            // The base entries name and zone come first, so a caller key with the same name
            // overrides them; zone is the short standard-time zone name, prefixed with a space.
            val copyMap = mutableMapOf<String, Any>("name" to "supplement","zone" to  " ${TimeZone.getDefault().getDisplayName(false,TimeZone.SHORT)}")
            copyMap.putAll(map)
            HealthProvider.getInstance().logReport(copyMap)
            // The file log gets only the caller's map, without name or zone.
            EvydLog.e2File("supplement", GsonUtils.toJson(map))
        } catch (e: Exception) {

        }
    }
}
