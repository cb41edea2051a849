/*
 * Told after each language set, with whether it differs from before.
 */
package com.taptap.sdk.kit.internal.utils.localize

interface ITapLanguageChangeListener {
    fun onLanguageChange(changed: Boolean, currentLanguage: TapLanguageInternal)
}
