/*
 * Public entry point that reads the saved account back from preferences.
 */
package com.taptap.sdk.login

import com.taptap.sdk.login.internal.AccountManager

object TapTapLogin {

    /** The account of the last login; null before any. */
    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = AccountManager.getAccount()
}
