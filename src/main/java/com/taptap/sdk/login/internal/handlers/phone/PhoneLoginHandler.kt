/*
 * Keeps at most one pending login in resultCallback. handOver stores it and notifies the client,
 * and either way of ending it clears the field before running its action.
 */
package com.taptap.sdk.login.internal.handlers.phone

/**
 * Hands a login to the client that the bridge registered, which ends it through resultCallback.
 */
internal object PhoneLoginHandler {

    /** The login waiting on the client. */
    class LoginResultCallback(
        private val scopes: Array<String>,
        private val onContinue: (token: String?, preferredLoginType: String?, scopes: Array<String>) -> Unit,
        private val onCancel: () -> Unit,
    ) {
        fun cancelLogin() {
            resultCallback = null
            onCancel()
        }

        /**
         * A null scopes argument keeps the scopes the login was created with.
         */
        fun continueWebLogin(token: String?, preferredLoginType: String?, scopes: Array<String>?) {
            resultCallback = null
            onContinue(token, preferredLoginType, scopes ?: this.scopes)
        }
    }

    /**
     * Readable from outside so the client can end the pending login; a later handOver replaces it.
     */
    @Volatile
    var resultCallback: LoginResultCallback? = null
        private set

    @Volatile
    private var phoneLoginCallback: PhoneLoginCallback? = null

    fun setPhoneLoginCallback(callback: PhoneLoginCallback?) {
        phoneLoginCallback = callback
    }

    /** False when no client is registered: the caller then goes on by itself. */
    fun handOver(login: LoginResultCallback, scopes: Array<String>): Boolean {
        val client = phoneLoginCallback ?: return false
        // Stored before the client is told, so the client may end the login from inside
        // onLoginRequest.
        resultCallback = login
        client.onLoginRequest(scopes)
        return true
    }
}
