/*
 * Small helpers: a dash-free lowercase UUID string, a Parcelable array read that picks its
 * overload by SDK level, and an Android 14 check that also accepts that release's preview builds.
 */
package egnc.moh.obdetia.nativeLib

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.BuildCompat
import java.util.Locale
import java.util.UUID

/**
 * Helpers for API differences between Android SDK versions.
 * */

internal fun generateUUID(): String {
    // The result has 32 lowercase hex characters.
    return UUID.randomUUID().toString().replace("-", "").lowercase(Locale.getDefault())
}

@Suppress("UNCHECKED_CAST")
fun <T> readParcelableArrayTyped(
    parcel: Parcel,
    loader: ClassLoader?,
    clazz: Class<T>
): Array<Parcelable?>? {
    // From Android 14 the typed overload is used; older releases use the untyped read.
    return if (BuildCompat.isAtLeastU()) {
        parcel.readParcelableArray(
            loader,
            clazz
        ) as Array<Parcelable?>
    } else {
        parcel.readParcelableArray(loader)
    }
}



fun isAtLeastU(): Boolean {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        (Build.VERSION.SDK_INT >= 33
                && isAtLeastPreReleaseCodename("UpsideDownCake", Build.VERSION.CODENAME))
    } else {
        true
    }
}

fun isAtLeastPreReleaseCodename(codename: String, buildCodename: String): Boolean {
    // A release build (REL) is never counted as a preview. Other codenames compare alphabetically,
    // so TIRAMISU against UPSIDEDOWNCAKE gives false.
    val SDK_INT = "REL" == buildCodename
    return if (SDK_INT) {
        false
    } else {
        buildCodename
            .uppercase(Locale.ROOT).compareTo(
                codename.uppercase(Locale.ROOT) as String
            ) >= 0
    }
}
