package egnc.moh.base.web.scheme

import android.app.Activity
import egnc.moh.base.web.title.TitleSchemeModel

/**
 * @description WebView 界面
 *  Activity 相关操作
 */
interface IWebDelegate {

    val activity: Activity

    /**
     * Applies a title bar configuration to the hosting screen.
     */
    fun updateTitleSchemeMode(model: TitleSchemeModel)
}
