/*
 * Works out a string naming the activity's current page, or returns an empty string when the
 * activity is neither type checked here.
 */
package egnc.moh.obdetia.nativeLib

import android.app.Activity
import egnc.moh.base.utils.eventlog.interfaces.IPageRoute
import egnc.moh.base.web.WebViewActivity

fun getPageId(activity: Activity): String {
    var currentPage = ""
    if (activity is IPageRoute) {
        currentPage = activity.pageId
        // An empty pageId falls back to pageRoute, and only when that route is non-null and
        // non-empty.
        if (currentPage.isEmpty() && activity.pageRoute?.isNotEmpty() == true) {
            currentPage = activity.pageRoute
        }
    }
    // This check runs last, so for a WebViewActivity its current URL replaces any value taken from
    // IPageRoute.
    if (activity is WebViewActivity) {
        currentPage = activity.currentUrl
    }

    return currentPage

}
