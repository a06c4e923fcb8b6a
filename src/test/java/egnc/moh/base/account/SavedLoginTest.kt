package egnc.moh.base.account

import egnc.moh.obdetia.nativeLib.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A restarted app finds a saved login (Room record + stored token) and is logged in; after a logout it is not. */
@RunWith(RobolectricTestRunner::class)
class SavedLoginTest {

    /** The account state a new process builds from what was stored (the singleton's first construction). */
    private fun restarted(): AccountManager =
        AccountManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    @Test
    fun aSavedLoginSurvivesARestartAndALogoutDoesNot() {
        val token = AppHost.logIn()

        val afterRestart = restarted()
        assertTrue(afterRestart.isLogin())
        assertEquals(token, afterRestart.getTokenString())
        assertEquals("m-1", afterRestart.getCurrentUser()?.memberId)

        AccountManager.getInstance().logout(false)
        AppHost.idle()
        assertFalse(restarted().isLogin())
    }
}
