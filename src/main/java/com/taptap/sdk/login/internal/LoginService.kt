/*
 * Exposes the login module through a generic service interface: a caller passes a method name and
 * an untyped parameter map, and execute routes each name to LoginManager, PhoneLoginHandler,
 * AccountManager or CodeUtil. Results cross this boundary as strings: accounts and access tokens
 * are encoded to JSON with TapJson, and authorization values come from CodeUtil. Phone login
 * shares one callback held by PhoneLoginHandler, which the register and remove methods set or
 * clear and the cancel and continue methods invoke. init forwards the SDK base options to
 * LoginManager and records an init event.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginCallback
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.util.CodeUtil
import kotlinx.serialization.encodeToString
import com.google.auto.service.AutoService

/**
 * AutoService generates the ServiceLoader registration so this class can be discovered as an
 * ITapAutoService implementation.
 */
@AutoService(ITapAutoService::class)
class LoginService : ITapAutoService {

    override fun getModuleName(): String = "TapTapLogin"

    /**
     * Callers must pass these exact strings as methodName; any other name falls through to the
     * empty else branch and execute returns Unit.
     */
    companion object {
        const val METHOD_LOGIN_WITH_SCOPE = "loginWithScope"
        const val METHOD_CANCEL_LOGIN = "cancelLogin"
        const val METHOD_CONTINUE_WITH_WEB_LOGIN = "continueWebLogin"
        const val METHOD_REGISTER_CLIENT_CALLBACK = "registerClientLoginCallback"
        const val METHOD_GET_ACCOUNT = "getAccount"
        const val METHOD_REMOVE_CLIENT_CALLBACK = "removeClientLoginCallback"
        const val METHOD_OBTAIN_AUTHORIZATION = "obtainAuthorization"
        const val METHOD_AUTH_WITH_SCOPE = "authWithScope"
    }

    /**
     * Parameters arrive as Any?, so typed callbacks and scope arrays need unchecked generic casts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun execute(context: Context, methodName: String, parameters: Map<String, Any?>): Any? {
        super.execute(context, methodName, parameters)
        // Branches that return their own value give a String or null; every other branch ends at
        // the final Unit.
        when (methodName) {
            METHOD_LOGIN_WITH_SCOPE -> {
                // Hard casts: a missing or wrongly typed callback, context, scopes or
                // isPreApproved entry throws here instead of returning null.
                val callbackParams = parameters["callback"] as TapTapCallback<String>
                // Adapter that turns the typed account result into the JSON string the
                // string-based caller expects, passing cancel and failure straight through.
                val convertCallback = object : TapTapCallback<TapTapAccount> {
                    override fun onSuccess(result: TapTapAccount) {
                        // Serialization failures are logged and reported as an empty string
                        val accountJson = try {
                            TapJson.json.encodeToString(result)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                        callbackParams.onSuccess(accountJson ?: "")
                    }

                    override fun onCancel() {
                        super.onCancel()
                        callbackParams.onCancel()
                    }

                    override fun onFail(exception: TapTapException) {
                        callbackParams.onFail(exception)
                    }
                }
                // isPreApproved is a hard cast here, whereas authWithScope falls back to false.
                LoginManager.loginWithScope(
                    parameters["context"] as Activity,
                    parameters["scopes"] as Array<String>,
                    parameters["isPreApproved"] as Boolean,
                    convertCallback
                )
            }
            // With no phone login callback registered, execute returns null rather than Unit, so
            // the caller can tell nothing was acted on.
            METHOD_CANCEL_LOGIN -> PhoneLoginHandler.resultCallback?.cancelLogin() ?: return null
            // All three entries are optional; a missing or wrongly typed value reaches
            // continueWebLogin as null.
            METHOD_CONTINUE_WITH_WEB_LOGIN -> PhoneLoginHandler.resultCallback?.continueWebLogin(
                parameters["token"] as? String,
                parameters["preferredLoginType"] as? String,
                parameters["scopes"] as? Array<String>
            ) ?: return null
            // The safe cast means a wrongly typed callback is stored as null, which behaves like
            // removeClientLoginCallback.
            METHOD_REGISTER_CLIENT_CALLBACK -> PhoneLoginHandler.setPhoneLoginCallback(
                parameters["callback"] as? PhoneLoginCallback
            )
            METHOD_GET_ACCOUNT -> {
                // No current account yields null instead of an encoded null value.
                if (TapTapLogin.getCurrentTapAccount() == null) {
                    return null
                }
                return try {
                    TapJson.json.encodeToString(TapTapLogin.getCurrentTapAccount())
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
            METHOD_REMOVE_CLIENT_CALLBACK -> PhoneLoginHandler.setPhoneLoginCallback(null)
            // Needs a current account plus non-empty url and method; any missing piece makes
            // execute return null.
            METHOD_OBTAIN_AUTHORIZATION -> {
                val url = parameters["url"] as? String
                val method = parameters["method"] as? String
                return AccountManager.getAccount()?.let { account ->
                    if (url.isNullOrEmpty() || method.isNullOrEmpty()) {
                        return null
                    }
                    // The result is built from the request url and method together with the
                    // account token's kid and macKey.
                    CodeUtil.getAuthorization(
                        url,
                        method,
                        account.accessToken.kid,
                        account.accessToken.macKey,
                    )
                } ?: return null
            }
            METHOD_AUTH_WITH_SCOPE -> {
                val callbackParams = parameters["callback"] as TapTapCallback<String>
                val convertCallback = object : TapTapCallback<AccessToken> {
                    override fun onSuccess(result: AccessToken) {
                        // Serialization failures are logged and reported as an empty string
                        val tokenJson = try {
                            TapJson.json.encodeToString(result)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                        callbackParams.onSuccess(tokenJson ?: "")
                    }

                    override fun onCancel() {
                        super.onCancel()
                        callbackParams.onCancel()
                    }

                    override fun onFail(exception: TapTapException) {
                        callbackParams.onFail(exception)
                    }
                }
                // Unlike loginWithScope, a missing or non-Boolean isPreApproved defaults to false.
                LoginManager.authWithScope(
                    parameters["context"] as Activity,
                    parameters["scopes"] as Array<String>,
                    parameters["isPreApproved"] as? Boolean ?: false,
                    convertCallback
                )
            }
            else -> {}
        }
        return Unit
    }

    /**
     * This module reads no options from a string, so it always returns null.
     */
    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? = null

    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptionsInternal?
    ): Boolean {
        super.init(context, baseOptions, options)
        // LoginManager receives the client id, client token, region and module options; options
        // may be null.
        LoginManager.init(
            baseOptions.clientId,
            baseOptions.clientToken,
            baseOptions.regionType,
            options,
        )
        // An init event is tracked after LoginManager is set up, and init then reports success
        // without checking any result.
        LoginTracker.trackInit()
        return true
    }
}
