/*
 * Defines the contract each module service implements: a module name, initialization from base and
 * optional module options, option parsing from a string, and dispatch of named calls through
 * execute. Default init and execute only log their inputs.
 */
package com.taptap.sdk.kit.internal.service

import android.content.Context

import androidx.annotation.Keep

import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger

import org.json.JSONException

@Keep
interface ITapAutoService {
  /**
   * Used as the suffix of the log tag in both default methods.
   */
  fun getModuleName(): String

  @Throws(JSONException::class)
  fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptionsInternal?): Boolean {
    // The client token is masked so it does not end up in logs
    TapLogger.logv("TapTapService-" + this.getModuleName(), "Service start init : clientId = " + baseOptions.getClientId() + ", clientToken = ***" + " , regionType = " + baseOptions.getRegionType() + " , preferredLanguage = " + baseOptions.getPreferredLanguage() + " , options = " + options)
    return true
  }

  fun parseOptionFromString(optionString: String): ITapTapOptionsInternal?

  fun execute(context: Context, methodName: String, parameters: Map<String, Any?>): Any? {
    TapLogger.logv("TapTapService-" + getModuleName(), "execute methodName = $methodName, parameters = $parameters")
    return null
  }
}
