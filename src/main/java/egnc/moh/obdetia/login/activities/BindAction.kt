/*
 * Pairs a row label and click handler with a login-method tag that is matched against the last
 * login type.
 */
package egnc.moh.obdetia.login.activities

import android.view.View

data class BindAction(val name: String,val action: View.OnClickListener,val loginMethod:String)
