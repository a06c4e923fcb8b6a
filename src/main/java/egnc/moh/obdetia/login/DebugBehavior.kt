/*
 * A CoordinatorLayout scrolling-view behavior that keeps AppBarLayout.ScrollingViewBehavior's
 * layout and adds logging under the tag CW-DEBUG. Each time the dependency view changes,
 * printPaddingAndMargin walks its view tree depth first. Only leaf views that are not ViewGroups
 * reach printInfo, which logs each one's class name, padding, margins, position and size.
 */
package egnc.moh.obdetia.login

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class DebugBehavior(context: Context, attributeSet: AttributeSet) :
    AppBarLayout.ScrollingViewBehavior(context, attributeSet) {
    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        printPaddingAndMargin(dependency)
        // Logging runs before delegating, so the return value and the child's positioning come
        // from the superclass alone.
        return super.onDependentViewChanged(parent, child, dependency)
    }

    private fun printPaddingAndMargin(dependency: View?) {
        if (dependency == null) return

        if (dependency is ViewGroup) {
            (0 until (dependency as ViewGroup).childCount).forEach {
                val childAt = (dependency as ViewGroup).getChildAt(it)
                if (childAt is ViewGroup) {
                    // Nested groups are recursed into rather than printed, so container views
                    // never appear in the log themselves.
                    printPaddingAndMargin(childAt)
                } else {
                    printInfo(childAt)
                }
            }
        } else {
            printInfo(dependency)
        }
    }

    private fun printInfo(dependency: View) {
        Log.d("CW-DEBUG", "child:${dependency.javaClass.canonicalName}")
        Log.d(
            "CW-DEBUG",
            "padding:(top:${dependency.paddingTop},right:${dependency.paddingRight},bottom:${dependency.paddingBottom},left:${dependency.paddingLeft})"
        )
        val layoutParams = dependency.layoutParams as ViewGroup.MarginLayoutParams
        // The labels right and left show marginEnd and marginStart, which follow layout direction
        // rather than the side of the screen.
        Log.d(
            "CW-DEBUG",
            "margin:(top:${layoutParams.topMargin},right:${layoutParams.marginEnd},bottom:${layoutParams.bottomMargin},left:${layoutParams.marginStart})"
        )
        Log.d("CW-DEBUG", "offset:(${dependency.x},${dependency.y})")
        Log.d("CW-DEBUG", "size:(${dependency.width},${dependency.height})")
    }
}
