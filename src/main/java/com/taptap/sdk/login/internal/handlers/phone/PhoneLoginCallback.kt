/*
 * Implementations are set through PhoneLoginHandler.setPhoneLoginCallback; setting null sends
 * later logins straight to the web flow.
 */
package com.taptap.sdk.login.internal.handlers.phone

/**
 * The client that takes over the next login: it is told the scopes asked for, and ends the login
 * through PhoneLoginHandler.resultCallback (cancelLogin or continueWebLogin).
 */
interface PhoneLoginCallback {
    fun onLoginRequest(scopes: Array<String>)
}
