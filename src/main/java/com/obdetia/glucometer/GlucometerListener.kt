/*
 * Declares the callbacks that GlucometerNativeUtils implements and passes to ZBleManager.initBle,
 * so scan, connection and measurement events reach the Flutter side.
 */
package com.obdetia.glucometer

import com.obdetia.glucometer.model.GlucoseItemModel
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult

interface GlucometerListener {


    fun onSearchStopped()

    fun onSearchCanceled()

    fun onDeviceFounded(device: SearchResult)

    fun onDisConnected(mac: String)

    fun onConnectFail(mac: String, msg: String)

    fun onConnectSuccess(data: BleGattProfile?, mac: String)

    fun onGetSnNumber(suNumber: String?)

    /**
     * The mac is nullable here, and the implementation turns null into the text "null" before
     * sending it on.
     */
    fun onGetRealTimeData(mac: String?, item: GlucoseItemModel)

    fun onGetHistoryData(mac: String?, list: List<GlucoseItemModel>)


}
