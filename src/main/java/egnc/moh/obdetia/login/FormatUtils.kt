/*
 * Maps an identity-document type code to its localized label through ResourceManager: "icNumber",
 * "passport" and "birthCertificateId" each have their own string, and null or any other code falls
 * back to the IC number label.
 */
package egnc.moh.obdetia.login

import android.content.Context
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

class FormatUtils {

    companion object {
        fun formatType(context: Context, idType: String?): String {
            return when (idType) {
                "icNumber" -> ResourceManager.getString(context, R.string.ic_number)
                "passport" -> ResourceManager.getString(context, R.string.passport)
                "birthCertificateId" -> ResourceManager.getString(context, R.string.birth_centificate_id)
                else -> ResourceManager.getString(context, R.string.ic_number)
            }
        }
    }
}
