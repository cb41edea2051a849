/*
 * Builds HTTP MAC Authorization headers, signing a request with an AccessToken's kid and macKey.
 */
package com.taptap.sdk.login.internal.util

import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object CodeUtil {

    private const val NONCE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    private val random = SecureRandom()

    /**
     * The HTTP MAC authorization header of a request: an HMAC-SHA1, under macKey, of the
     * timestamp, nonce, method, request URI, host and port, one a line.
     */
    fun getAuthorization(url: String, method: String, kid: String, macKey: String): String {
        val uri = URI(url)
        val ts = (System.currentTimeMillis() / 1000).toString()
        // Sixteen characters, each drawn by SecureRandom from the 62 letters and digits.
        val nonce = (1..16).map { NONCE_CHARS[random.nextInt(NONCE_CHARS.length)] }.joinToString("")
        // Without an explicit port, https signs 443 and any other scheme signs 80.
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        // An empty path signs as /, and a query stays raw after ?, so path /p with query a=1 signs
        // /p?a=1.
        val requestUri = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        val normalized = "$ts\n$nonce\n${method.uppercase()}\n$requestUri\n${uri.host}\n$port\n\n"
        val hmac = Mac.getInstance("HmacSHA1")
        hmac.init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1"))
        val mac = Base64.getEncoder().encodeToString(hmac.doFinal(normalized.toByteArray()))
        return "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
    }
}
