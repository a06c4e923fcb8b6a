/*
 * Holds the event bus key posted when re-authentication completes.
 */
package egnc.moh.obdetia.common

object EventBusKeys {
    //新生儿流程，h5界面，密码校验后中，密码校验完成
   const val ReAuth_Complete ="ReAuth_Complete"
}
