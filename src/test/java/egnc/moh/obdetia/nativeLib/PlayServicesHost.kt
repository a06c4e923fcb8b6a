package egnc.moh.obdetia.nativeLib

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the host: a device with Play services answers the library's availability check with SUCCESS. The package
 * Robolectric can install carries no Google signature, so the library's own check would read it as invalid (9).
 * Every run has it (robolectric.properties' shadows, with MapsModuleHost), as a device with Play services.
 */
@Implements(GooglePlayServicesUtilLight::class, isInAndroidSdk = false)
class PlayServicesHost {
    companion object {
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
    }
}

/**
 * Plays the host's Play services as far as maps go: its maps module can't be loaded here, so the maps library's
 * lookup of the module (its internal creator lookup, named as the library ships it) reports Play services as
 * unavailable, the way the library itself does when the module is missing. The map fragment then keeps its
 * fallback view and never hands out a map. Named next to PlayServicesHost in robolectric.properties.
 */
@Implements(className = "com.google.android.gms.maps.internal.zzcc", isInAndroidSdk = false)
class MapsModuleHost {
    companion object {
        @JvmStatic
        @Implementation
        fun zza(context: Context, renderer: com.google.android.gms.maps.MapsInitializer.Renderer?): com.google.android.gms.maps.internal.zzf =
            throw com.google.android.gms.common.GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING)
    }
}
