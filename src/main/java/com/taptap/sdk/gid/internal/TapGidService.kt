/*
 * Handles calls routed to the "TapTapGid" module: it returns the current gid from TapTapGidInner
 * and keeps a list of gid listeners, while init passes the context and base options to
 * TapTapGidInner.initialize. Registering ignores a null or already-present callback. Otherwise it
 * adds the callback and immediately pushes the current gid to it with code 3. Unregistering
 * removes the given callback if one is passed.
 */
package com.taptap.sdk.gid.internal

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.kit.internal.service.ITapServiceCallback
import java.util.concurrent.CopyOnWriteArrayList

@AutoService(ITapAutoService::class)
class TapGidService : ITapAutoService {

    override fun getModuleName(): String = "TapTapGid"
    override fun execute(
        context: Context,
        methodName: String,
        parameters: Map<String, Any?>
    ): Any? {
        super.execute(context, methodName, parameters)
        when (methodName) {
            METHOD_GET_GID -> {
                return TapTapGidInner.currentGid
            }
            METHOD_REGISTER_CALLBACK -> {
                val callback: ITapServiceCallback? = parameters["callback"] as? ITapServiceCallback
                // Rejecting duplicates keeps each callback in the list at most once.
                if (callback == null || gidCallbacks.contains(callback)) {
                    return null
                }
                gidCallbacks.add(callback)
                // a new listener receives the current gid right away
                callback.onResult(3, TapTapGidInner.currentGid)
            }
            METHOD_UNREGISTER_CALLBACK -> {
                val callback: ITapServiceCallback? = parameters["callback"] as? ITapServiceCallback
                if (callback != null) {
                    gidCallbacks.remove(callback)
                }
            }
        }
        // Registration, unregistration and unrecognised method names all return null, so only
        // getGid yields a value.
        return null
    }

    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptionsInternal?
    ): Boolean {
        super.init(context, baseOptions, options)
        TapTapGidInner.initialize(context,baseOptions)
        return true
    }

    /**
     * This module reads no options from a string and returns null for any input.
     */
    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? {
        return null
    }

    companion object {
        private const val METHOD_GET_GID: String = "getGid"
        private const val METHOD_REGISTER_CALLBACK: String = "registerCallback"
        private const val METHOD_UNREGISTER_CALLBACK: String = "unregisterCallback"
        /**
         * A copy-on-write list lets code iterate the listeners while callbacks are added or
         * removed, without locking, and internal visibility lets other code in this module reach
         * it.
         */
        internal val gidCallbacks = CopyOnWriteArrayList<ITapServiceCallback>()
    }
}
