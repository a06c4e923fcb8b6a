/*
 * Carries an activity status string and whether it ended automatically, as passed to
 * notifyStatusChanged.
 */
package com.welvolor.core.mobile.android.health.track

class UploadStatus {
    var status: String? = null
    var autoEnd: Boolean = false

    constructor()

    constructor(status: String?, autoEnd: Boolean) {
        this.status = status
        this.autoEnd = autoEnd
    }

    constructor(autoEnd: Boolean) {
        this.autoEnd = autoEnd
    }

    constructor(status: String?) {
        this.status = status
    }
}
