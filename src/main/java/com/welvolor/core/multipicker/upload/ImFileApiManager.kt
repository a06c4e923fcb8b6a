/*
 * Lazily created singleton holding a settable ImFileAPI that stays null until a caller assigns it.
 */
package com.welvolor.core.multipicker.upload

class ImFileApiManager private constructor(){
    var api:ImFileAPI? = null
    companion object{
        @JvmStatic
        @get:JvmName("instance")
        val instance:ImFileApiManager by lazy {
            ImFileApiManager()
        }
        @JvmStatic fun getInstance() = instance
    }
}
