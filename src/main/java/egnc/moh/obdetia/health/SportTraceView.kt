/*
 * Holds the views of a sport tracking screen and switches it between a mixed layout, with a data
 * panel and a square map, and a full-screen map. initView must run first, binding every lateinit
 * field from the activity. After that, changeToMix and changeToFullScreen show or hide the data
 * container and the two size toggles, move the action-button view between btnContainer and
 * btnFullContainer, and reset mapContainer's height. Both resize methods read measured sizes, so
 * they only give useful heights after a layout pass.
 */
package egnc.moh.obdetia.health

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

class SportTraceView {
    lateinit var title: TextView
    lateinit var toMax: View
    lateinit var toMin: View
    lateinit var dataContainer:View
    lateinit var mapContainer:View
    lateinit var durationContainer:View
    lateinit var scrollView:View
    lateinit var pause:TextView
    lateinit var resume:TextView
    lateinit var end:TextView
    lateinit var userLocation:View
    lateinit var btnContainer: FrameLayout
    lateinit var btnFullContainer: FrameLayout
    lateinit var mapRealContainer:InterceptTouchFrameLayout
    lateinit var locationContainer:View
    lateinit var locationName:TextView
    lateinit var locationAddress:TextView
    lateinit var duration:TextView
    lateinit var doubleItem:View
    lateinit var item1Name:TextView
    lateinit var item1Value:TextView
    lateinit var item2Name:TextView
    lateinit var item2Value:TextView
    lateinit var singleItem:View
    lateinit var item1NameBySingle:TextView
    lateinit var item1ValueBySingle:TextView

    /**
     * Must be called before any other member is used, because reading an unbound lateinit field
     * throws. Both size toggles start hidden until a mode is chosen.
     */
    fun initView(activity: FitNavigationActivity){
        dataContainer  = activity.findViewById(R.id.dataContainer)
        mapContainer = activity.findViewById(R.id.mapContainer)
        durationContainer = activity.findViewById(R.id.durationContainer)
        toMin = activity.findViewById(R.id.toMin)
        title = activity.findViewById(R.id.title)
        toMax = activity.findViewById(R.id.toMax)
        toMax.visibility = View.GONE
        toMin.visibility = View.GONE
        scrollView = activity.findViewById(R.id.scroll_view)
        pause = activity.findViewById(R.id.pause)
        resume = activity.findViewById(R.id.resume)
        end = activity.findViewById(R.id.end)
        userLocation = activity.findViewById(R.id.userLocation)
        btnContainer = activity.findViewById(R.id.btnContainer)
        btnFullContainer = activity.findViewById(R.id.btnFullContainer)
        mapRealContainer = activity.findViewById(R.id.mapRealContainer)
        locationContainer = activity.findViewById(R.id.locationContainer)
        locationName = activity.findViewById(R.id.localtionName)
        locationAddress = activity.findViewById(R.id.locationAddress)
        duration = activity.findViewById(R.id.duration)
        doubleItem = activity.findViewById(R.id.doubleItem)
        item1Name = doubleItem.findViewById(R.id.item1Name)
        item1Value = doubleItem.findViewById(R.id.item1Value)
        item2Name = doubleItem.findViewById(R.id.item2Name)
        item2Value = doubleItem.findViewById(R.id.item2Value)
        singleItem = activity.findViewById(R.id.singleItem)
        // The item1Name and item1Value ids exist in both doubleItem and singleItem, so each lookup
        // is scoped to its own container to get distinct views.
        item1NameBySingle = singleItem.findViewById(R.id.item1Name)
        item1ValueBySingle = singleItem.findViewById(R.id.item1Value)
        addListener()
        configMultiLanguage(activity)
    }

    /**
     * Sets the labels of the three control buttons through ResourceManager instead of using the
     * text from the layout.
     */
    private fun configMultiLanguage(activity: FitNavigationActivity){
        pause.setText(ResourceManager.getString(activity,R.string.pause))
        resume.setText(ResourceManager.getString(activity,R.string.resume))
        end.setText(ResourceManager.getString(activity,R.string.end))
    }

    fun addListener(){
    }

    fun changeToMix(){
        dataContainer.visibility = View.VISIBLE
        toMin.visibility = View.GONE
        toMax.visibility = View.VISIBLE
        userLocation.visibility = View.GONE
        // Moves the button view back from the full-screen slot; only the child at index 0 is
        // re-added to btnContainer.
        if(btnFullContainer.childCount>0){
            val child = btnFullContainer.getChildAt(0)
            btnFullContainer.removeAllViews()
            child?.let { btnContainer.addView(it) }
        }
        // square map: height follows the measured width
        val width = mapContainer.measuredWidth
        // measuredWidth is 0 before the first measure pass, which would collapse the map to zero
        // height. For example, a 1080 px wide container gets a height of 1080.
        val params = mapContainer.layoutParams
        params.height = width
        mapContainer.layoutParams = params
        mapContainer.requestLayout()
    }

    fun changeToFullScreen(){
        dataContainer.visibility = View.GONE
        toMin.visibility = View.VISIBLE
        toMax.visibility = View.GONE
        // The height is read before the button is moved, so the map covers the scroll view plus
        // the button row, for example 1500 + 200 = 1700 px.
        var height = scrollView.measuredHeight+btnContainer.measuredHeight
        if(btnContainer.childCount>0){
            val child = btnContainer.getChildAt(0)
            btnContainer.removeAllViews()
            btnFullContainer.addView(child)
        }
        val params = mapContainer.layoutParams
        params.height = height
        mapContainer.layoutParams = params
        mapContainer.requestLayout()
    }

}
