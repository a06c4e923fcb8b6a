/*
 * Empty marker interface, extended by ISchemeCallback and passed to IRouter.handle.
 */
package com.welvolor.mobile.scheme.scheme

interface Result
