/*
 * Stores the options and points TapHttp at the chosen host. It then walks every registered module,
 * giving each the shared base options and its own options. After the modules, it starts event
 * logging and an asynchronous gatekeeper fetch. The method is synchronized and guarded by an
 * atomic flag, so later calls only refresh the context and the lifecycle tracker.
 */
package com.taptap.sdk.core.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.service.TapTapServices
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's start. The modules are initialised once, with the options meant for each: the SDK's
 * own for TapTapCore, for the others their JSON in moduleOptions, keyed by module name.
 */
object TapTapSdkInner {

    private const val TAG = "TapTapSdkInner"

    private val initialized = AtomicBoolean(false)

    @Volatile
    private var sdkOptions: TapTapSdkOptions? = null

    fun getSdkOptions(): TapTapSdkOptions? = sdkOptions

    fun getApplicationContext(): Context = TapTapKit.context

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(context: Context, options: TapTapSdkOptions, moduleOptions: Map<String, String> = emptyMap()) {
        // This runs before the once-only check. A repeated init therefore still replaces the
        // stored application context and attaches the tracker again, but the options from that
        // call are ignored.
        TapTapKit.context = context.applicationContext
        TapActivityLifecycleTracker.attach(context)
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        sdkOptions = options
        // Set before the modules init, so their first requests already go to this host.
        TapHttp.baseUrl = options.baseUrl()
        val baseOptions = TapTapSdkBaseOptions(options.clientId, options.clientToken, options.region, options.preferredLanguage)
        for (service in TapTapServices.services) {
            val name = service.getModuleName()
            try {
                // A module with no entry in moduleOptions gets null options. The core module
                // ignores moduleOptions and gets the SDK's own options object.
                val serviceOptions = if (name == "TapTapCore") options else moduleOptions[name]?.let { service.parseOptionFromString(it) }
                service.init(TapTapKit.context, baseOptions, serviceOptions)
            } catch (e: Exception) {
                // A failure in one module is logged, and the loop goes on to the remaining
                // modules.
                TapLogger.loge(TAG, "init $name failed", e)
            }
        }
        TapEventLogger.initialize(TapTapKit.context)
        TapEventLogger.setAutoEventEnable(options.enableAutoEvent)
        TapGatekeeperManager.fetch(options.clientId)
    }
}
