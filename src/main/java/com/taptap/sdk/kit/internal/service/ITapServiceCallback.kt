/*
 * Module result callback. TapTapGidInner sends code 0 with the new gid.
 */
package com.taptap.sdk.kit.internal.service

interface ITapServiceCallback {
    fun onResult(code: Int, result: String?)
}
