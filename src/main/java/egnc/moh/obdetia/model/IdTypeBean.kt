package egnc.moh.obdetia.model

import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity

/**
 * An identity document type offered in a picker, with its shown name.
 */
class IdTypeBean(val type: ResetPwdAuthenticateActivity.RegisterType, val typeName: String)
