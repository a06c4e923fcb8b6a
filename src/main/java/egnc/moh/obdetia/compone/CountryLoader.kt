/*
 * Keeps a country list: initCountryList fetches it from the server and writes it as JSON to a file
 * in app storage. getCountryList reads that file, or the bundled config/country_code.json asset
 * when the file is absent or reading it throws. With adapt true, each entry, read as a map,
 * becomes a four-item list of display name, short name, region code and code.
 */
package egnc.moh.obdetia.compone

import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.LocalJsonResolutionUtils
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.App
import java.io.File
import java.util.ArrayList

object CountryLoader {
    private val cachePath = App.app.filesDir.absolutePath + File.separator + "countries.json"

    /**
     * Each path through the response lambda calls done, after any cache write; a missing or empty
     * list keeps the previous cache file.
     */
    fun initCountryList(owner: LifecycleOwner, done: () -> Unit) {
        ApiClient.create(ApiService::class.java).countryList.observe(
            owner,
            SimpleObserverFactory.wrap { t ->
                if (t.isSuccess && t.data != null) {
                    val countryList = t.data["countryList"]
                    if (countryList == null || (countryList as List<*>).isEmpty()) {
                        done.invoke()
                        return@wrap
                    }
                    val json = GsonUtils.toJson(countryList)
                    // Overwrites the whole file (append false) with the entries exactly as
                    // received, so adapting happens later on read.
                    FileIOUtils.writeFileFromString(File(cachePath), json, false)

                }

                done.invoke()
            })
    }

    fun getCountryList(adapt: Boolean = true): ArrayList<ArrayList<Any>> {
        val file = File(cachePath)
        if (!file.exists()) {
            return getList(adapt, backup("config/country_code.json"))
        }
        return try {
            getList(
                adapt,
                GsonUtils.fromJson(FileIOUtils.readFile2String(file, "utf-8"), ArrayList<ArrayList<Any>>().javaClass)
            )
        } catch (e: Exception) {
            getList(adapt, backup("config/country_code.json"))
        }
    }

    private fun getList(adapt: Boolean, list: ArrayList<ArrayList<Any>>): java.util.ArrayList<java.util.ArrayList<Any>> {
        return if (adapt) {
            adapt(list)
        } else {
            list
        }
    }

    /**
     * Each element must be a map with all four keys non-null, or the cast or !! throws. For the
     * cached file that exception falls into getCountryList's catch and the asset is used; for the
     * asset there is no catch.
     */
    private fun adapt(list: ArrayList<ArrayList<Any>>): java.util.ArrayList<java.util.ArrayList<Any>> {
        var result = ArrayList<java.util.ArrayList<Any>>()
        for (obj in list as List<*>) {
            val item = obj as Map<*, *>
            var list = ArrayList<Any>()
            list.add(item["displayName"]!!)
            list.add(item["shortName"]!!)
            list.add(item["regionCode"]!!)
            list.add(item["code"]!!)
            result.add(list)
        }
        return result
    }


    private fun backup(countryCodeFilePath: String): ArrayList<ArrayList<Any>> {
        return GsonUtils.fromJson(
            LocalJsonResolutionUtils.getJson(
                App.app, countryCodeFilePath
            ), ArrayList<ArrayList<Any>>().javaClass
        )
    }
}
