package egnc.moh.obdetia.health

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
 */
enum class HealthSource {
    //运动轨迹数据
    sportTrack,
    //APP数据同步
    dataSync,
    //补上传历史数据来源
    dataHistorySync;
}
