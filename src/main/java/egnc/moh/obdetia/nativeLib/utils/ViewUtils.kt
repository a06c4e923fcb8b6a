/*
 * Inserts a '-' divider into IC and BID numbers as they are typed and strips it out again for use;
 * etICBCFormat takes the count and before values of a text-change callback, and ignores other ID
 * types.
 */
package egnc.moh.obdetia.nativeLib.utils

import android.widget.EditText

import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity.RegisterType

object ViewUtils {
    private const val IC_BC_DIVIDER = '-'

    /**
     * ic and bc
     */
    fun etICBCFormat(s: CharSequence?, idType: RegisterType, count: Int, before: Int, editText: EditText) {
        if (idType != RegisterType.IC && idType != RegisterType.BID) {
            return
        }
        val s1 = s.toString()
        val isIc = idType == RegisterType.IC
        // 删除
        if (count == 0 && before == 1) {
            if (s1.isNotEmpty() && s1[s1.length - 1] == IC_BC_DIVIDER) {
                val substring = s1.substring(0, s1.length - 2)
                editText.setText(substring)
                editText.setSelection(s1.length - 2)
            }
            return
        }
        if (count == 1) {
            val edit = StringBuilder(s1)
            // One typed character that brings an IC to 2 characters gives '12-' with the cursor at
            // 3; a BID reaching 6 characters gets the divider at index 6.
            if (isIc && s1.length == 2) {
                edit.insert(2, IC_BC_DIVIDER)
                editText.setText(edit)
                editText.setSelection(3)
            } else if (!isIc && s1.length == 6) {
                edit.insert(6, IC_BC_DIVIDER)
                editText.setText(edit)
                editText.setSelection(7)
            }
        }
    }


    /**
     * 获取界面格式化值转业务数据
     */
    fun getInterfaceValueViaFormatValue(idType: RegisterType, formatValue: String?): String {
        // Only IC values lose their dividers; a BID value such as '123456-7' is returned
        // unchanged, and null becomes an empty string.
        return if (idType == RegisterType.IC) {
            formatValue?.replace(IC_BC_DIVIDER.toString(), "") ?: ""
        } else {
            formatValue ?: ""
        }
    }
}
