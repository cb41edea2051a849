package com.taptap.sdk.openlog.internal.bean

import kotlinx.serialization.Serializable

/** One log: its time in seconds and its fields in order. */
@Serializable
internal class TapLog(val time: Int, val content: MutableList<TapLogContent> = mutableListOf())
