/*
 * Exposes a protocol string that callers may read and replace.
 */
package com.welvolor.mobile.scheme.scheme

interface IProtocol {
    var protocol: String
}
