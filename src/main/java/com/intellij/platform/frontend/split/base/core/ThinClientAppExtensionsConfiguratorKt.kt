/*
 * Wraps ExtensionPoint.unregisterExtensions so callers can pass a Kotlin lambda; the filter
 * returns true to keep an adapter and false to remove it.
 */
@file:JvmName("ThinClientAppExtensionsConfiguratorKt")

package com.intellij.platform.frontend.split.base.core

import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import com.intellij.util.application

/**
 * stopAfterFirstMatch defaults to false, so every adapter of the point is tested.
 */
internal fun <T : Any> unregisterExtensions(extensionPoint: ExtensionPoint<T>, stopAfterFirstMatch: Boolean = false, filter: (id: String?, extension: ExtensionComponentAdapter) -> Boolean): Boolean {
  return extensionPoint.unregisterExtensions(
    { name, extension -> filter(name, extension) }, stopAfterFirstMatch)
}

internal fun <T : Any> unregisterEverything(extensionPointName: ExtensionPointName<T>): Boolean {
  // A filter that is always false removes every extension registered on the named point.
  return unregisterExtensions(application.extensionArea.getExtensionPoint(extensionPointName), false) { _, _ -> false }
}
