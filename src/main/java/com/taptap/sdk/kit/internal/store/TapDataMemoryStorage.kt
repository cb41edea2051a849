/*
 * A synchronized map that is lost when the process ends. get returns null both for a missing key
 * and for a stored null.
 */
package com.taptap.sdk.kit.internal.store

/**
 * Values kept in process memory only.
 */
object TapDataMemoryStorage {

    private val data = HashMap<String, String?>()

    @Synchronized
    fun get(key: String): String? = data[key]

    @Synchronized
    fun put(key: String, value: String?) {
        data[key] = value
    }
}
