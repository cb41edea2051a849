/*
 * Registers the base kit module as an ITapAutoService through AutoService; init sets up
 * localization from the region type and preferred language. execute dispatches on a method name:
 * identity changes update TapIdentifierUtil and are passed on to the service found as
 * TapTapHeartbeat when one exists, user-agent pairs go to PlatformXUA, and a memory store is read
 * or written. Unknown names and rejected parameters return null.
 */
package com.taptap.sdk.kit.internal.service

import android.content.Context

import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.store.TapDataMemoryStorage
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

import com.google.auto.service.AutoService

@AutoService(ITapAutoService::class)
internal class TapKitService : ITapAutoService {
  override fun getModuleName(): String = "TapTapKit"

  override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptionsInternal?): Boolean {
    // The client token is masked so it does not end up in logs
    TapLogger.logv("TapTapService-" + this.getModuleName(), "Service start init : clientId = " + baseOptions.getClientId() + ", clientToken = ***" + " , regionType = " + baseOptions.getRegionType() + " , preferredLanguage = " + baseOptions.getPreferredLanguage() + " , options = " + options)
    TapLocalizeUtil.initialize(baseOptions.getRegionType(), baseOptions.getPreferredLanguage())
    return true
  }

  /**
   * No module-specific options exist here, so any string yields null.
   */
  override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? {
    return null
  }

  override fun execute(context: Context, methodName: String, parameters: Map<String, Any?>): Any? {
    // The inherited default only logs the call; its null result is ignored.
    super.execute(context, methodName, parameters)
    when (methodName) {
      METHOD_SET_OPEN_ID -> {
        // A missing or non-string openId becomes null through the safe cast and so counts as a
        // logout below.
        val openId: String? = parameters["openId"] as? String
        TapIdentifierUtil.setOpenId(openId)
        if (openId.isNullOrEmpty()) {
          // User logout
          val heartbeatService: ITapAutoService? = TapTapServices.find("TapTapHeartbeat")
          heartbeatService?.execute(TapTapKit.context, "logout", emptyMap())
        } else {
          // User login
          val params: MutableMap<String, Any> = HashMap<String, Any>()
          params.put("openId", openId)
          val heartbeatService: ITapAutoService? = TapTapServices.find("TapTapHeartbeat")
          heartbeatService?.execute(TapTapKit.context, "login", params)
        }
      }
      METHOD_SET_GAME_USER_ID -> {
        val gameUserId:String? = parameters["gameUserId"] as? String
        TapIdentifierUtil.setGameUserId(gameUserId)
        // Unlike openId, a null or empty gameUserId is still stored and forwarded as is.
        val params: MutableMap<String, Any?> = HashMap<String, Any?>()
        params.put("gameUserId", gameUserId)
        val heartbeatService: ITapAutoService? = TapTapServices.find("TapTapHeartbeat")
        heartbeatService?.execute(TapTapKit.context, "setGameUserId", params)
      }
      METHOD_SET_USER_AGENT -> {
        val key = parameters["key"] as? String
        val value = parameters["value"] as? String
        // Both parts must be non-empty; otherwise the pair is silently dropped.
        if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
          PlatformXUA.addUAInner(key, value)
        }
      }
      METHOD_DATA_MEMORY_GET -> {
        val key = parameters["key"] as? String
        if (!key.isNullOrEmpty()) {
          return TapDataMemoryStorage.get(key)
        }
      }
      METHOD_DATA_MEMORY_PUT -> {
        val key = parameters["key"] as? String
        // A non-string value becomes null and is stored as null; only the key is checked.
        val value = parameters["value"] as? String
        if (!key.isNullOrEmpty()) {
          TapDataMemoryStorage.put(key, value)
          // Unit marks a completed put, so a caller can tell it apart from the null returned when
          // the key is missing or empty.
          return Unit
        }
      }
      METHOD_SET_PREFERRED_LANGUAGE -> {
        val language = parameters["language"] as? String
        // An empty string is passed through; only null or non-string values are skipped.
        if (language != null) {
          TapLocalizeUtil.setPreferredLanguage(language)
        }
      }
    }
    // Every case that does not return early ends here, including unknown method names.
    return null
  }

  companion object {
    private const val METHOD_SET_OPEN_ID: String = "setOpenId"
    private const val METHOD_SET_GAME_USER_ID: String = "setGameUserId"
    private const val METHOD_SET_USER_AGENT: String = "setUserAgent"
    private const val METHOD_DATA_MEMORY_GET: String = "dataMemoryGet"
    private const val METHOD_DATA_MEMORY_PUT: String = "dataMemoryPut"
    private const val METHOD_SET_PREFERRED_LANGUAGE: String = "setPreferredLanguage"
  }
}
