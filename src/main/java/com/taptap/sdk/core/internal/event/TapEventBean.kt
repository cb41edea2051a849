/*
 * One queued event: its type string, an optional name, and the JSON payload that TapEventQueue
 * posts.
 */
package com.taptap.sdk.core.internal.event

import org.json.JSONObject

internal class TapEventBean(val type: String, val name: String?, val data: JSONObject)
