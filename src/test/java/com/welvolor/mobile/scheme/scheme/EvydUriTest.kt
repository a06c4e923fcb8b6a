/*
 * Checks how EvydUri splits an evydbh URI into scheme, host, path, percent-decoded query map and
 * fragment. It also checks that, when there is no path, the host stops at the "?" and the path is
 * empty.
 */
package com.welvolor.mobile.scheme.scheme

import org.junit.Assert.assertEquals
import org.junit.Test

/** The scheme router splits every `evydbh://host/path?query` request with EvydUri. */
class EvydUriTest {

    @Test
    fun splitsSchemeHostPathAndDecodedQuery() {
        // "%20" must come back as a space, and "#top" must stay out of the query map and arrive as
        // the fragment.
        val uri = EvydUri("evydbh://page/sport_track?name=a%20b&id=7#top")
        assertEquals("evydbh", uri.scheme)
        assertEquals("page", uri.host)
        assertEquals("sport_track", uri.path)
        assertEquals(mapOf("name" to "a b", "id" to "7"), uri.queryMap)
        assertEquals("top", uri.fragment)
    }

    @Test
    fun hostEndsAtQueryWhenThereIsNoPath() {
        val uri = EvydUri("evydbh://common?x=1")
        assertEquals("common", uri.host)
        assertEquals("", uri.path)
        assertEquals(mapOf("x" to "1"), uri.queryMap)
    }
}
