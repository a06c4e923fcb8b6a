package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.Router

/**
 * Computed once at load; a null protocol gives the scheme text "null".
 */
val biometricAuthenticateScheme = Router.getProtocol()?.getProtocol() + "://page/biometricAuthenticate"
