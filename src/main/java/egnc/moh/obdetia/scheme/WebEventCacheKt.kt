/*
 * Holds one shared, mutable JSONObject for this module, starting out empty.
 */
@file:JvmName("WebEventCacheKt")

package egnc.moh.obdetia.scheme

import org.json.JSONObject

internal var cache: JSONObject = JSONObject()
