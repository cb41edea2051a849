/*
 * Validates event names, user IDs and event property maps before they are used, under two
 * policies: the assert methods throw on bad input, while checkKey, checkValue and filterProperties
 * log a warning and drop the offending property. filterProperties ties the latter together by
 * running checkKey and then checkValue on each entry, deleting any entry that fails. The thread
 * assertions compare the calling thread's Looper with the main Looper.
 */
package com.taptap.sdk.core.internal

import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapInvalidDataException
import java.util.Date
import kotlinx.serialization.json.JsonElement
import org.json.JSONArray
import org.json.JSONObject

internal object TapCoreKit {

    @JvmStatic
    @Throws(TapInvalidDataException::class)
    fun assertEventName(eventName: String?) {
        // Null and empty both throw; a name of exactly 256 characters passes, while 257 throws.
        if (eventName.isNullOrEmpty()) {
            throw TapInvalidDataException("The eventName is empty.")
        } else {
            if (eventName.length > MAX_LENGTH) {
                throw TapInvalidDataException("The eventName is too long, max length is $MAX_LENGTH.")
            }
        }
    }

    @JvmStatic
    fun assertIsMainThread() {
        if (!isMainThread()) {
            throw AssertionError("Call must be made on the main thread")
        }
    }

    @JvmStatic
    fun assertIsNotMainThread() {
        if (isMainThread()) {
            throw AssertionError("Call cannot be made on the main thread")
        }
    }

    @JvmStatic
    fun checkKey(errorTitle: String, key: String?): Boolean {
        // Returns false rather than throwing, so the caller can drop the property and carry on;
        // only the too-long warning includes the key itself.
        var isAsserted: Boolean = true
        if (key.isNullOrEmpty()) {
            isAsserted = false
            TapLogger.logw(msg = "$errorTitle, The key is empty. The error property has been removed")
        } else {
            if (key.length > MAX_LENGTH) {
                isAsserted = false
                TapLogger.logw(msg = "$errorTitle, The key is too long, max length is $MAX_LENGTH. The error property has been removed.\n[key='$key']")
            }
        }
        return isAsserted
    }

    @JvmStatic
    private fun isMainThread(): Boolean {
        // A thread without a prepared Looper gets null from myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper()
    }

    @Throws(TapInvalidDataException::class)
    fun assertUserId(userId: String) {
        // The pattern alone enforces 1 to 160 characters drawn from letters, digits and _-+/=.,:,
        // so "user_1" passes while "user 1" throws because of the space.
        if (!userId.matches(Regex("^[a-zA-Z0-9_\\-+/=.,:]{1,160}$"))) {
            throw TapInvalidDataException("The userId must match [^[a-zA-Z0-9_\\-+/=.,:]{1,160}$]")
        }
        if (userId.isEmpty()) {
            throw TapInvalidDataException("The userId is empty.")
        }
        if (userId.length > 160) {
            throw TapInvalidDataException("The userId is too long, max length is 160.")
        }
    }

    private const val MAX_LENGTH = 256
    private const val TAG = "TapCoreKit"

    fun checkValue(errorTitle: String, key: String, value: Any?): Boolean {
        val assertion: Boolean
        val error: String
        // Only text has a length limit; JSON elements, numbers, booleans and dates always pass,
        // and any other type, such as a nested JSONObject, fails.
        if (value is CharSequence) {
            assertion = value.length <= MAX_LENGTH
            error = "$errorTitle, The value is too long, max length is $MAX_LENGTH. The error property has been removed.\n[key='$key', value='$value']"
        } else if (value is JsonElement) {
            assertion = true
            error = ""
        } else if (value is Number) {
            assertion = true
            error = ""
        } else if (value is Boolean) {
            assertion = true
            error = ""
        } else if (value is Date) {
            assertion = true
            error = ""
        } else if (value is JSONArray) {
            // An array is always accepted but is edited in place, keeping only text children, so
            // ["a", 1, "b"] ends as ["a", "b"].
            assertion = true
            // Iterate backwards so removals don't shift the indices still to be visited
            for (i in value.length() - 1 downTo 0) {
                val v = value[i]
                if (v !is CharSequence) {
                    TapLogger.logw(msg = "$errorTitle, The value is JSONArray, it only supports children of the text type. The error property has been removed.\n [key='$key', index = '$i', value='$v']")
                    value.remove(i)
                }
            }
            error = ""
        } else {
            assertion = false
            error = errorTitle + ", The property value must be an instance of CharSequence/Number/Boolean/JSONArray/Date. The error property has been removed.\n" +
                    "[key='$key', value='$value']"
        }
        // Accepting branches leave error empty, so only rejections are logged.
        if (!assertion && error.isNotEmpty()) {
            TapLogger.logw(msg = error)
        }
        return assertion
    }

    fun filterProperties(errorTitle: String, properties: JSONObject?) {
        if (properties == null) {
            return
        }
        // Entries are removed through the key iterator so they can be dropped while walking
        // properties; a key longer than 256 characters is removed without its value being checked,
        // because checkKey fails first.
        val keys = properties.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (checkKey(errorTitle, key)) {
                val value = properties[key]
                if (checkValue(errorTitle, key, value)) {
                    continue
                }
            }
            keys.remove()
        }
    }
}
