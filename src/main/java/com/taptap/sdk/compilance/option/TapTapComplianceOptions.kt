/*
 * Serializable, so a key left out of the module's JSON options takes the default shown here.
 */
package com.taptap.sdk.compilance.option

import com.taptap.sdk.kit.ITapTapOptionsInternal
import kotlinx.serialization.Serializable

@Serializable
class TapTapComplianceOptions(
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true,
) : ITapTapOptionsInternal
