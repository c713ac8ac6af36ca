/*
 * Hands the React Native host one OmegaAuditModule, built on the host's context, and no view
 * managers.
 */
package com.peldarel.security

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers OmegaAuditModule with the React Native host. */
class OmegaAuditPackage : ReactPackage {
    /**
     * Each call builds a new module, so each context gets its own.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(OmegaAuditModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
