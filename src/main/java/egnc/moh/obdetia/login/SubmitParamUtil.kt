package egnc.moh.obdetia.login

/**
 * Names of the request fields shared by the identity forms.
 */
object SubmitParamUtil {
    /**
     * The date-of-birth key: the sign-up request of a main account uses "birthDate", every member
     * request "birthdate".
     */
    fun getDateOfBirthKey(isMain: Boolean): String = if (isMain) "birthDate" else "birthdate"
}
