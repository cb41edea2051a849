package com.taptap.sdk.kit

/**
 * Marker of the options that a module takes at init.
 */
interface ITapTapOptionsInternal
