/*
 * Registers the openlog module as an ITapAutoService, found by its module name. init passes the
 * client id, token and region to TapOpenlogInner. execute answers only obtainOpenlog, returning an
 * ITapOpenlog bound to one project and version. That object's two methods route logs by type into
 * TapOpenlogInner.logInner.
 */
package com.taptap.sdk.openlog.internal

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.ITapAutoService

@AutoService(ITapAutoService::class)
internal class TapOpenlogService : ITapAutoService {

    override fun getModuleName(): String = "TapTapOpenlog"

    override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptionsInternal?): Boolean {
        super.init(context, baseOptions, options)
        TapOpenlogInner.init(baseOptions.clientId, baseOptions.clientToken, baseOptions.regionType)
        return true
    }

    /**
     * The module takes no options of its own.
     */
    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? = null

    /** obtainOpenlog gives the openlog of the project and version given. */
    override fun execute(context: Context, methodName: String, parameters: Map<String, Any?>): Any? {
        super.execute(context, methodName, parameters)
        if (methodName != "obtainOpenlog") {
            return null
        }
        // Without a String project nothing is returned; a missing version is sent as empty.
        val project = parameters["project"] as? String ?: return null
        val version = parameters["projectVersion"] as? String ?: ""
        // Each call builds a new object that captures the project and version, so callers never
        // repeat them.
        return object : ITapOpenlog {
            override fun reportBusinessLog(action: String, properties: Map<String, String?>) =
                TapOpenlogInner.logInner(TapOpenlogType.Business, project, version, action, properties)

            override fun reportTechnicalLog(action: String, properties: Map<String, String?>) =
                TapOpenlogInner.logInner(TapOpenlogType.Technology, project, version, action, properties)
        }
    }
}
