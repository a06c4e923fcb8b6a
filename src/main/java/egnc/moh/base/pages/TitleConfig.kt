/*
 * Title bar settings; only title has no default value.
 */
package egnc.moh.base.pages

data class TitleConfig(

    val isTitleBarEnable: Boolean = true,
    val hasTitle: Boolean = true,
    val title: String?,
    val hasShadow: Boolean = true,
)
