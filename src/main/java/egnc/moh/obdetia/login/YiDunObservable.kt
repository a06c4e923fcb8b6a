package egnc.moh.obdetia.login

import java.util.Observable

/**
 * Hands a captcha result to every waiting observer.
 */
@Suppress("DEPRECATION")
class YiDunObservable : Observable() {
    override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }
}
