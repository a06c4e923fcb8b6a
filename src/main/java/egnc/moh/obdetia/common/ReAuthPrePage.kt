/*
 * String values for the prePage argument of gotoH5AuthPage; only the alert value changes what it
 * sends.
 */
package egnc.moh.obdetia.common

object ReAuthPrePage {
    const val RE_AUTH_PRE_PAGE_PWD_INPUT="pwd-input"
    const val RE_AUTH_PRE_PAGE_PWD_ALERT="pwd-alert"
}
