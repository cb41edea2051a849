/*
 * Wraps a language code such as zh_Hans; equality compares the code.
 */
package com.taptap.sdk.kit.internal.utils.localize

data class TapLanguageInternal(val language: String)
