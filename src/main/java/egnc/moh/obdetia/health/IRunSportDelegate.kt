package egnc.moh.obdetia.health

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import kotlin.Pair

/**
接口代理
 */

interface IRunSportDelegate {
    /**
    赋值活动信息
     */
    fun setActivityInfo(name: String, id: String)
    /**
    路径缓存
     */
    fun addLocation(location: Location)
    /**
    更新状态
    @param status
    @param startTime 开始时间
     */
    fun update(status: SportStatus, startTime: Long = System.currentTimeMillis())
    /**
    设置状态通知
    @param listener
     */
    fun addListener(listener: IRunSportListener)
    /**
    移除状态通知
    @param listener
     */
    fun removeListener(listener: IRunSportListener)
    /**
    清掉缓存地址
     */
    fun clearLocation()
    /**
    移除所有通知
     */
    fun clearListener()
    /**
    手动强制更新
     */
    fun forceUpload()
    /**
    路径汇总
     */
    val path: List<Pair<Long, Location>>

    /**
    缓存活动GPS路径
     */
    fun cacheApiPath(path: List<LatLng>)

    /**
    获取运动状态
     */
    val status: SportStatus

    /**
    获取运动总里程
     */
    val distance: Double

    /**
     * 获取历史轨迹路径
     */
    val historyPath: ArrayList<List<LatLng>>
    /**
    获取当前速度
     */
    val speed: Double

    /**
    获取卡路里
     */
    val calories: Double

}
