/*
 * Permission dialog kinds, each keyed by the string sent in a request.
 */
package egnc.moh.obdetia.scheme.methods

enum class PermissionDialogType(val type: String) {
    Location("location"),
    Camera("camera"),
    CameraAudio("camera_audio"),
    CameraSettings("camera_settings"),
    AudioSettings("audio_settings"),
    Bluetooth("bluetooth"),
    Activity("activity"),
    Calendar("calendar"),
    ;

    companion object {
        @JvmStatic
        fun get(type: String): PermissionDialogType? {
            // An empty or unknown string gives null; a match needs the exact lowercase string.
            if (type.isEmpty()) { return null }

            return values().firstOrNull { it.type == type }
        }
    }
}
