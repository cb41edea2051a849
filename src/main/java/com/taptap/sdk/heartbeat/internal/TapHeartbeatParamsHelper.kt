/*
 * Builds the heartbeat's starting JSON at call time from TapHeartbeatSdk's client fields and from
 * device, app and locale values.
 */
package com.taptap.sdk.heartbeat.internal

import android.content.Context
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.json.JSONObject

internal object TapHeartbeatParamsHelper {

    /** The params the heartbeat starts with; "common" holds the client, device, app and SDK fields. */
    fun getHeartbeatParams(context: Context): JSONObject {
        // install_uuid reads TapTapKit's context rather than the one passed in, so TapTapKit must
        // be set first. A null app version is dropped by org.json's put instead of being stored.
        // sdk_locale holds only the language part of the preferred locale.
        val common = JSONObject()
            .put("client_id", TapHeartbeatSdk.clientId)
            .put("client_token", TapHeartbeatSdk.clientToken)
            .put("region", TapHeartbeatSdk.regionType)
            .put("device_id", TapIdentifierUtil.getDeviceId(context))
            .put("install_uuid", TapIdentifierUtil.getInstallUUID())
            .put("platform", DeviceUtils.getPlatform())
            .put("sv", DeviceUtils.getOS())
            .put("md", DeviceUtils.getModel())
            .put("app_package_name", context.packageName)
            .put("app_version", DeviceUtils.getPackageVersion(context))
            .put("sdk_version", "4.3.10")
            .put("sdk_locale", TapLocalizeUtil.getPreferredLanguage().language)
        return JSONObject().put("common", common)
    }
}
