/*
 * Stores one account as JSON under a single preferences key, so each save replaces the last.
 */
package com.taptap.sdk.login.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapAccount

/** The logged-in account, kept in the app's preferences. */
internal object AccountManager {

    private const val KEY_ACCOUNT = "account"

    private fun preferences() = TapTapKit.context.getSharedPreferences("tapsdk_login", Context.MODE_PRIVATE)

    /**
     * Reads the preferences on every call, so the result reflects the last saveAccount. It is null
     * when nothing was saved.
     */
    fun getAccount(): TapTapAccount? = preferences().getString(KEY_ACCOUNT, null)?.let { TapJson.fromJson<TapTapAccount>(it) }

    fun saveAccount(account: TapTapAccount) {
        preferences().edit().putString(KEY_ACCOUNT, TapJson.json.encodeToString(account)).apply()
    }
}
