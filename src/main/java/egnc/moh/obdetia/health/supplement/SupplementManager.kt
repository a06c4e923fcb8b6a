/*
 * Runs queued supplement jobs one at a time. startJob takes the next SupplementModel from the
 * inherited queue and runs executeJob on an IO coroutine, then posts to the main thread to clear
 * the job and poll again. executeJob checks login and health permission, reads the data, relabels
 * activities, uploads it and reports the outcome through SupplementLogReport. A
 * supplementUploadCtrl in the reply is queued again with addJob. stop cancels the running
 * coroutine and empties the queue and id list.
 */
package egnc.moh.obdetia.health.supplement

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.base.web.manager.health.mapExerciseNameAndTypeForHealthConnect
import egnc.moh.base.web.manager.health.mapExerciseNameForFit
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.health.net.UploadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupplementManager private constructor() : IReadHealthData() {
    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * JvmName makes Java see the getter as instance(), while getInstance() gives the usual
         * getter form.
         */
        @get:JvmName("instance")
        val instance: SupplementManager by lazy { SupplementManager() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * The coroutine now running; when it is null or inactive, startJob may launch the next job.
     */
    var job: Job? = null
    val handler = Handler(Looper.getMainLooper())

    override fun startJob() {
        // Keeps at most one job running; a call made while one is active only logs, and the
        // running job's completion polls the queue afterwards.
        if (job?.isActive == true) {
            EvydLog.e2File(tag, "job is Running")
            return
        }
        try {
            // poll gives null on an empty queue, which ends the chain.
            val re: SupplementModel? = jobQueue.poll() as SupplementModel?
            if (re == null) return
            job = CoroutineScope(Dispatchers.IO).launch {
                executeJob(re)
                // job is set to null first because this coroutine may not have completed when the
                // posted block runs, and the isActive guard would otherwise stop the chain.
                handler.post {
                    job = null
                    startJob()
                }
            }
        } catch (e: Exception) {
            // Any exception while polling or launching drops the whole queue and id list and
            // reports the exception.
            EvydLog.e2File(tag, "clear job by exception")
            jobQueue.clear()
            jobUniqueIdList.clear()
            logReport(
                mapOf(
                    "exception" to ExceptionUtils.convert(e)
                )
            )
        }
    }

    /**
     * Login and permission are checked before anything else; failing either clears every pending
     * job, not just this one.
     */
    private suspend fun executeJob(job: SupplementModel) {
        val log = SupplementLogReport()
        EvydLog.e2File(tag, "run job:${job.uniqueId}")
        log.job = job.uniqueId
        log.runStartTime = System.currentTimeMillis()
        if (!AccountManager.instance.isLogin()) {
            log.unLogin()
            jobQueue.clear()
            jobUniqueIdList.clear()
            return
        }
        if (!ServiceUtil.hasHealthPermission()) {
            log.dinedPermission()
            jobQueue.clear()
            jobUniqueIdList.clear()
            return
        }
        val data: SupplementRequest? = readJob(job)
        // A null read drops only this job and sends no report.
        if (data == null) {
            EvydLog.e2File(tag, "remove job by data is null")
            removeJob(job)
            return
        }
        // Activities are relabelled for Google Fit or Health Connect, depending on the global
        // switch, before the request is logged and sent.
        addActivityNameLabelBeforeUpload(data, GlobalConfigManager.googleFitSwitch())
        EvydLog.e2File(tag, Gson().toJson(data))
        // Taken before the upload, so the reported duration covers reading and relabelling but not
        // network time; uploadFinish is taken afterwards.
        log.runEndTime = System.currentTimeMillis()
        val bean: BaseBean<UploadStatus>? = HealthProvider.instance.supplement(data)
        // The job is removed whatever the upload result, so this method does not retry a failed
        // upload.
        removeJob(job)
        log.uploadFinish = System.currentTimeMillis()
        // Success needs a non-null reply whose data flag is true; a null reply or null data counts
        // as failure.
        if (bean != null && bean.data?.uploadSuccessFlag == true) {
            log.apiResp = GsonUtils.toJson(bean)
            log.uploadSuccess()
        } else {
            bean?.let {
                log.apiResp = GsonUtils.toJson(bean)
            }
            log.uploadFail()
        }
        // Runs on success and failure alike, so any reply with a control feeds more work into the
        // queue.
        bean?.data?.supplementUploadCtrl?.let { addJob(it) }
    }


    fun stop() {
        job?.cancel()
        jobQueue.clear()
        jobUniqueIdList.clear()
    }

    /**
     * 在上傳到服務器之前，轉換運動的名字和類型
     * @param isGoogleFit FIT需要用data type的Name,HC需要用data type的HealthConnectExerciseType
     */
    private fun addActivityNameLabelBeforeUpload(supplementRequest: SupplementRequest, isGoogleFit: Boolean = false) {
        val activityList = supplementRequest.data?.activityList
        if (!activityList.isNullOrEmpty()) {
            for (activity in activityList) {
                // For Google Fit only the name is mapped, with a null name passed as an empty
                // string; the type is left as it is.
                if (isGoogleFit) {
                    activity.name = mapExerciseNameForFit(activity.name ?: "")
                } else {
                    val exerciseType = activity.type
                    var pairs: Map<Int, String>
                    // A missing or empty type is looked up as 0. The first entry of the returned
                    // map supplies both type and name, and an empty map leaves the activity
                    // unchanged.
                    if (exerciseType == null || TextUtils.isEmpty(exerciseType)) {
                        pairs = mapExerciseNameAndTypeForHealthConnect(0)
                        if(pairs.isNotEmpty()){
                            activity.type = pairs.keys.first().toString()
                            activity.name = pairs.values.first()
                        }
                    } else {
                        try {
                            // A type that is not an integer, such as "7a", throws here; the error
                            // is logged and the activity keeps its original name and type.
                            val i = exerciseType.toInt()
                            pairs = mapExerciseNameAndTypeForHealthConnect(i)
                            if(pairs.isNotEmpty()){
                                activity.type = pairs.keys.first().toString()
                                activity.name = pairs.values.first()
                            }
                        } catch (e: Exception) {
                            EvydLog.e(tag, "parse type error: $exerciseType")
                        }
                    }

                }
            }
        }
    }

}
