/*
 * Extends CompleteInfoAdapter so the form follows the id type stored in submitData["idType"],
 * which is treated as "icNumber" when unset. That choice sets each input's hint and decides
 * whether a FormattingTextWatcher is attached. It also maps raw input through ViewUtils for the
 * matching RegisterType and shows nationality only for "passport". When the id type switches, the
 * adapter clears the default values of type-0 items and refreshes the nationality row on the main
 * thread.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import com.welvolor.log.EvydLog
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.adpter.FormattingTextWatcher
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity.RegisterType
import egnc.moh.obdetia.nativeLib.adapter.CompleteInfoAdapter
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.nativeLib.model.DependOptions
import egnc.moh.obdetia.nativeLib.utils.ViewUtils
import java.util.HashMap

class MyCompleteInfoAdapter(data: MutableList<Model.CompleteInfoItemData>, options: MutableList<out DependOptions>?) :
    CompleteInfoAdapter(data, options) {

    private var mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by the EditText itself, so a rebound input reuses its one watcher instead of stacking
     * new ones.
     */
    private val mInputMap = HashMap<EditText, FormattingTextWatcher>()

    companion object {
        const val LOG_TAG = "MyCompleteInfoAdapter_LOG"
    }
    private fun getIdTypeSelected(): String {
        // A missing key and a null value both fall back to "icNumber".
        val idType = submitData["idType"]?.toString()
        return idType ?: "icNumber"
    }

    override fun onInputInit(input: EditText, item: Model.CompleteInfoItemData) {
        super.onInputInit(input, item)
        if (mInputMap[input] == null) {
            mInputMap[input] = FormattingTextWatcher(input)
        }
        var hint = item.hint
        when (getIdTypeSelected()) {
            "icNumber" -> {
                hint = ResourceManager.getString(context, R.string.ic_input_hint)
                mInputMap[input]?.let {
                    // Removing before adding keeps the watcher registered once, even when the same
                    // input is initialised repeatedly.
                    input.removeTextChangedListener(it)
                    it.setSeparatorPosition(2)
                    input.addTextChangedListener(it)
                }
            }
            "birthCertificateId" -> {
                hint = ResourceManager.getString(context, R.string.bc_input_hint)
                mInputMap[input]?.let {
                    input.removeTextChangedListener(it)
                }
            }
            else -> {
                // Other types, such as "passport", keep the item's own hint and run with no
                // formatting watcher.
                mInputMap[input]?.let {
                    input.removeTextChangedListener(it)
                }
            }
        }
        EvydLog.d(LOG_TAG, "input[" + input.hashCode() + " : " + hint + " : " + mInputMap.size + "]")
        input.hint = hint
    }

    override fun formatInput(originalInput: String): String {
        // For example, "passport" maps to RegisterType.PASSPORT and goes through ViewUtils, while
        // an unknown id type falls back to the base formatting.
        val idType = getIdTypeByItemKey(getIdTypeSelected())
        return if (idType != null) {
            ViewUtils.getInterfaceValueViaFormatValue(idType, originalInput)
        } else {
            super.formatInput(originalInput)
        }
    }

    override fun needNationalityShow(): Boolean {
        return getIdTypeSelected() == "passport"
    }

    override fun resetTextIfNecessary(et: EditText, content: Any?) {
        super.resetTextIfNecessary(et, content)
        // Only null or String content is written back, with null becoming an empty string; content
        // of any other type is left to the base implementation.
        if (content == null || content is String) {
            et.setText((content as String?) ?: "")
        }
    }

    override fun notifyIdTypeSwitch() {
        super.notifyIdTypeSwitch()
        // Posted to the main looper, so the loop and its notifyItemChanged calls run after the
        // current call returns rather than during it.
        mMainHandler.post {
            for (item in data) {
                if (item.itemType == 0) {
                    // Only type-0 items whose first content entry is a CompleteInfoItem have their
                    // default value cleared.
                    if (item.content.isNotEmpty() && item.content[0] != null && item.content[0] is CompleteInfoItem) {
                        (item.content[0] as CompleteInfoItem).defaultShowValue = ""
                        notifyItemChanged(getItemPosition(item))

                        // Posted again so that handleContentIsFilled runs after the item refresh
                        // queued above; one such call is queued per cleared item.
                        mMainHandler.post {
                            handleContentIsFilled()
                        }
                    }
                } else if (item.itemType == 1 && item.itemKey == "nationality") {
                    // Of the type-1 items, only the "nationality" row is refreshed, since its
                    // visibility depends on the id type.
                    notifyItemChanged(getItemPosition(item))
                }
            }
        }
    }

    private fun getIdTypeByItemKey(itemKey: String): RegisterType? {
        return when (itemKey) {
            "icNumber" -> RegisterType.IC
            "passport" -> RegisterType.PASSPORT
            "birthCertificateId" -> RegisterType.BID
            else -> null
        }
    }
}
