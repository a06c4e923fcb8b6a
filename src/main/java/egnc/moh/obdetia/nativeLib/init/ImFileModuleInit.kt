/*
 * Registers the IM file upload implementation with its API manager singleton.
 */
package egnc.moh.obdetia.nativeLib.init

import com.welvolor.core.multipicker.upload.ImFileApiManager

/**
 * IM文件模块初始化
 */
internal fun initImFileModule() {
    ImFileApiManager.getInstance().api = ImFileAPIImpl()
}
