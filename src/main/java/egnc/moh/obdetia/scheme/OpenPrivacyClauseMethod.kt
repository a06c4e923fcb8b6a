/*
 * Binds openPrivacyClause to the given LoginNative as a handler that accepts null arguments.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

fun openPrivacyClauseMethod(loginNative: LoginNative): (Map<String, Any>?, MethodChannel.Result) -> Unit = loginNative::openPrivacyClause
