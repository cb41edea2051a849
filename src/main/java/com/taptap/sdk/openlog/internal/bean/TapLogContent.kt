/*
 * One key and nullable value among a log's ordered fields.
 */
package com.taptap.sdk.openlog.internal.bean

import kotlinx.serialization.Serializable

@Serializable
internal class TapLogContent(val key: String, val value: String?)
