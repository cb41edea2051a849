package com.taptap.sdk.kit.internal.identifier

/** The Google advertising id. */
class TapGaidInfo(val androidAdvertiserIdValue: String?)
