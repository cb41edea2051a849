/*
 * Keeps the SDK's current language and tells registered listeners each time one is set. initialize
 * stores the region that picks the fallback, so it should run first.
 */
package com.taptap.sdk.kit.internal.utils.localize

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's language: the one the game prefers, else the region's (0 mainland: zh_Hans,
 * otherwise en).
 */
object TapLocalizeUtil {

    @Volatile
    private var regionType: Int = 0

    @Volatile
    private var preferred = TapLanguageInternal("zh_Hans")

    private val listeners = CopyOnWriteArrayList<ITapLanguageChangeListener>()

    /**
     * A null or empty language falls back by region: regionType 0 gives zh_Hans, and any other
     * value gives en.
     */
    private fun languageOf(language: String?): TapLanguageInternal =
        TapLanguageInternal(if (!language.isNullOrEmpty()) language else if (regionType == 0) "zh_Hans" else "en")

    fun initialize(regionType: Int, preferredLanguage: String?) {
        this.regionType = regionType
        preferred = languageOf(preferredLanguage)
    }

    fun setPreferredLanguage(language: String) {
        val current = languageOf(language)
        val changed = current != preferred
        preferred = current
        // Listeners hear every call, even when changed is false because the same language was set
        // again.
        listeners.forEach { it.onLanguageChange(changed, current) }
    }

    fun getPreferredLanguage(): TapLanguageInternal = preferred

    fun registerLanguageChangeListener(listener: ITapLanguageChangeListener) {
        listeners.addIfAbsent(listener)
    }
}
