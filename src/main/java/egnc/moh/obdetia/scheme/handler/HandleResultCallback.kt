/*
 * Declares the two callbacks reporting whether handling succeeded or failed.
 */
package egnc.moh.obdetia.scheme.handler

interface HandleResultCallback {
    /**
     * 处理成功
     */
    fun onSuccess();
    //处理失败
    fun onfail();
}
