/*
 * Runs a login or authorization in two stages. authorize first offers a LoginResultCallback to
 * PhoneLoginHandler. A registered client may then cancel or continue it, and without a client the
 * web login continues at once. Continuing posts to /oauth/authorize for a code and to /oauth/token
 * for the AccessToken, on one background thread. finish then turns the token into the result: the
 * token itself for authWithScope, or a saved account built from the profile for loginWithScope.
 * Every outcome is posted to the activity's UI thread.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.util.CodeUtil
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The login flow: the sign-in service's authorization gives a code, which is exchanged for a MAC
 * token; a login then fetches the account's profile and saves the account. Results reach the
 * callback on the activity's UI thread.
 */
internal object LoginManager {

    private const val PATH_PROFILE = "/account/profile"

    /**
     * With a single thread, logins queue behind each other and their network calls never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var clientId: String = ""

    /** The sign-in service knows the app by its client id alone. */
    fun init(clientId: String, clientToken: String, regionType: Int, options: ITapTapOptionsInternal?) {
        // Must run before any login, since exchange sends this id in both requests.
        this.clientId = clientId
    }

    fun loginWithScope(activity: Activity, scopes: Array<String>, isPreApproved: Boolean, callback: TapTapCallback<TapTapAccount>) =
        authorize(activity, scopes, isPreApproved, callback) { token ->
            val authorization = CodeUtil.getAuthorization(TapHttp.baseUrl + PATH_PROFILE, "GET", token.kid, token.macKey)
            // The signature covers baseUrl plus the same path that is requested here, using the
            // new token's key.
            val profile = JSONObject(TapHttp.request("GET", PATH_PROFILE, headers = mapOf("Authorization" to authorization)))
            TapTapAccount(
                profile.getString("openid"), profile.getString("unionid"), profile.getString("name"), profile.getString("avatar"), token
            ).also { AccountManager.saveAccount(it) }
        }

    fun authWithScope(activity: Activity, scopes: Array<String>, isPreApproved: Boolean, callback: TapTapCallback<AccessToken>) =
        authorize(activity, scopes, isPreApproved, callback) { it }

    private fun <T> authorize(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<T>,
        finish: (AccessToken) -> T,
    ) {
        val login = PhoneLoginHandler.LoginResultCallback(scopes, { loginToken, loginType, loginScopes ->
            executor.execute {
                try {
                    val token = exchange(loginScopes, isPreApproved, loginToken, loginType)
                    val result = finish(token)
                    activity.runOnUiThread { callback.onSuccess(result) }
                } catch (e: Exception) {
                    // Other errors are wrapped with their message and cause, so onFail always
                    // receives a TapTapException.
                    val exception = e as? TapTapException ?: TapTapException(e.message, e)
                    activity.runOnUiThread { callback.onFail(exception) }
                }
            }
        }, { activity.runOnUiThread { callback.onCancel() } })
        // With no client registered, the web login continues straight away with no login token or
        // type, using the requested scopes.
        if (!PhoneLoginHandler.handOver(login, scopes)) {
            login.continueWebLogin(null, null, scopes)
        }
    }

    /** The web authorization: a code for the scopes, then the token for the code. */
    private fun exchange(scopes: Array<String>, isPreApproved: Boolean, loginToken: String?, loginType: String?): AccessToken {
        val authorize = mutableMapOf("client_id" to clientId, "scope" to scopes.joinToString(","), "pre_approved" to isPreApproved.toString())
        // The token and type fields are sent only when the client supplied them.
        loginToken?.let { authorize["login_token"] = it }
        loginType?.let { authorize["login_type"] = it }
        val code = JSONObject(TapHttp.request("POST", "/oauth/authorize", form(authorize), FORM)).getString("code")
        val answer = TapHttp.request(
            "POST", "/oauth/token", form(mapOf("client_id" to clientId, "code" to code, "grant_type" to "authorization_code")), FORM
        )
        // When fromJson gives null, the login fails with the raw response body in the message.
        return TapJson.fromJson<AccessToken>(answer) ?: throw TapTapException("Bad token answer: $answer")
    }

    private const val FORM = "application/x-www-form-urlencoded"

    /**
     * Only values are URL-encoded. For scopes a and b, the field reads scope=a%2Cb.
     */
    private fun form(fields: Map<String, String>) =
        fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
}
