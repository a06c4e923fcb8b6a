package egnc.moh.obdetia.nativeLib

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.SignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

/**
 * Plays Play services' Google consent screen with the user saying yes. The sign-in library's own SignInHubActivity
 * (what GoogleSignIn.requestPermissions starts) runs as on a device and asks Play services for the sign-in
 * (com.google.android.gms.auth.GOOGLE_SIGN_IN, with the SignInConfiguration of the request); Play services answers
 * as it does, with "signInAccount": the user's account, granted every scope the request asks for. The library then
 * keeps that account in its own storage, where GoogleSignIn.getLastSignedInAccount / getAccountForExtension read it
 * back, and hands its result to the activity that asked.
 */
object GoogleConsentHost {
    fun grant(asking: Activity, email: String = "user@example.com") {
        val request = shadowOf(asking).nextStartedActivityForResult
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, request.intent).setup().get()
        val consent = shadowOf(hub).nextStartedActivityForResult
        // the request's GoogleSignInOptions, under the accessor name the library ships
        val scopes = consent.intent.getParcelableExtra<SignInConfiguration>("config")!!.zba().scopes
        val account = GoogleSignInAccount.fromAccountAndScopes(Account(email, "com.google"), scopes.first(), *scopes.drop(1).toTypedArray())
        // Play services builds the SignInAccount it returns; the client library has no public constructor for it
        val answer = SignInAccount::class.java.declaredConstructors.single().apply { isAccessible = true }.newInstance(email, account, "1" + email.hashCode())
        shadowOf(hub).receiveResult(consent.intent, Activity.RESULT_OK, Intent().putExtra("signInAccount", answer as Parcelable))
        AppHost.waitUntil("the sign-in library's result") { hub.isFinishing }
        shadowOf(asking).receiveResult(request.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
    }
}
