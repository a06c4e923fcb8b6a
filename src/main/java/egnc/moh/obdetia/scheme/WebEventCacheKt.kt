@file:JvmName("WebEventCacheKt")

package egnc.moh.obdetia.scheme

import org.json.JSONObject

private var cache: JSONObject = JSONObject()
