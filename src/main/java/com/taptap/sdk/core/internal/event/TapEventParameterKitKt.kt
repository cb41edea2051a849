package com.taptap.sdk.core.internal.event

import org.json.JSONObject

/**
 * Returns the nested object stored under key, inserting an empty one if the key is absent. Any
 * other value type throws.
 */
@Throws(Exception::class)
internal fun JSONObject.obtainJSONObject(key:String): JSONObject
{
    if (this.has(key)) {
        val result = this.get(key)
        if (result is JSONObject) {
            return result
        }else{
            throw Exception("This JSONObject contains a key whose value is not of the JSONObject type")
        }
    } else {
        val result = JSONObject()
        this.put(key, result)
        return result
    }
}

/**
 * Existing keys win unless override is set. A failure stops copying but keeps the keys already
 * added.
 */
internal fun JSONObject.putProperties(jsonObject: JSONObject?, override:Boolean = false)
{
    if (jsonObject == null) {
        return
    }
    try {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            if(this.has(key) && !override){
                continue
            }
            this.putProperty(key, value)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

internal fun JSONObject.putProperty(key: String?, value: Any?) {
    if (key.isNullOrEmpty()) {
        return
    }
    this.put(key, value)
}
