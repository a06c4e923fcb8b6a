package egnc.moh.obdetia.nativeLib

import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import egnc.moh.base.account.HostKeyStore
import egnc.moh.base.config.EvydEnvironment
import java.security.Permission
import standin.backend.BackendStandIn

/**
 * Robolectric boots this in place of App (its "Test" + application name convention). It does the host's
 * part before App starts: the device's VM name and Android keystore, the device's ANDROID_ID, the Firebase
 * project options a device build reads from its Google services config, and the backend stand-in that the
 * app's own address setting points at. App creates its HTTP clients while it starts, so the address is set
 * first. Play services' presence is a shadow pair named in robolectric.properties (PlayServicesHost).
 */
class TestApp : App() {

    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        if (FirebaseApp.getApps(this).isEmpty()) { // Firebase keeps its app across a JVM's tests
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").setGcmSenderId("1").build())
        }
        EvydEnvironment.init(this, "TestApp")
        EvydEnvironment.getAllServiceAddress()[EvydEnvironment.getCurrentEnvironment()] = BACKEND.baseUrl()
        super.onCreate()
    }

    companion object {
        init {
            // The device's VM: Retrofit (main-thread callbacks) and OkHttp pick their Android platform from it
            // when first loaded, which App's start does.
            System.setProperty("java.vm.name", "Dalvik")
            HostKeyStore.install()
        }

        /** One backend for the test JVM: App's HTTP clients keep the address they were made with. */
        val BACKEND = BackendStandIn().apply { start() }

        init {
            // On a device the crash handler ends the process after logging; here the test JVM runs on.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkPermission(perm: Permission, context: Any?) {}
                override fun checkExit(status: Int) {
                    if (Thread.currentThread().stackTrace.any { it.className == CustomUncaughtExceptionHandler::class.java.name }) {
                        throw SecurityException("the crash handler's exit($status) is refused in a test run")
                    }
                }
            })
        }
    }
}
