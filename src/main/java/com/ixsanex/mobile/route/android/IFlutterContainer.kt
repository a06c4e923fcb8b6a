package com.ixsanex.mobile.route.android

import com.ixsanex.mobile.route.bean.PageResult

/**
 * 承载Flutter页面的容器需要实现的接口
 */
interface IFlutterContainer {

    /**
     * 当前页面唯一标识
     */
    fun getUniqueID(): String

    /**
     * 处理从Flutter传递过来的页面结果
     */
    fun handleResult(result: PageResult)
}
