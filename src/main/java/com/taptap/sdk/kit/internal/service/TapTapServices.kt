/*
 * Modules are loaded once, on first access, through the interface's class loader. TapTapSdkInner
 * inits them in this list's order.
 */
package com.taptap.sdk.kit.internal.service

import java.util.ServiceLoader

/**
 * The modules registered under META-INF/services, found by their module name.
 */
object TapTapServices {

    val services: List<ITapAutoService> by lazy {
        ServiceLoader.load(ITapAutoService::class.java, ITapAutoService::class.java.classLoader).toList()
    }

    /**
     * If two modules share a name, the first match wins.
     */
    fun find(name: String): ITapAutoService? = services.firstOrNull { it.getModuleName() == name }
}
