// Part of the stand-in host: the extension area of the application or of a project. Points are
// made on first use; plugin.xml registrations are added by the host.
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BiPredicate

class ExtensionsAreaImpl(private val owner: ComponentManager) : ExtensionsArea {
  private val points = ConcurrentHashMap<String, ExtensionPointImpl<*>>()

  /**
   * An unknown name makes a new empty point here, where the platform throws
   * IllegalArgumentException for a point never declared; so hasExtensionPoint turns true after the
   * first lookup.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any?> getExtensionPoint(extensionPointName: String): ExtensionPoint<T> =
    points.computeIfAbsent(extensionPointName) { ExtensionPointImpl<Any>(it, owner) } as ExtensionPoint<T>

  override fun <T : Any?> getExtensionPoint(extensionPointName: ExtensionPointName<T>): ExtensionPoint<T> =
    getExtensionPoint(extensionPointName.name)

  override fun hasExtensionPoint(extensionPointName: String): Boolean = points.containsKey(extensionPointName)

  /** Adds the adapter last, or first when it is registered with `order="first"`. */
  fun registerAdapter(extensionPointName: String, adapter: ExtensionComponentAdapter) {
    val adapters = (getExtensionPoint<Any>(extensionPointName) as ExtensionPointImpl<*>).adapters
    // Only order="first" is honoured; any other order, such as "last" or "before" or "after" an
    // id, is appended, where the platform sorts by all of them.
    if (adapter.attributes["order"] == "first") adapters.add(0, adapter) else adapters.add(adapter)
  }
}

object StandInPluginDescriptor : PluginDescriptor {
  override fun getPluginId(): PluginId = PluginId.getId("local.plugin")
  override fun getName(): String = "local.plugin"
  override fun getVersion(): String = "1.0"
  override fun getPluginClassLoader(): ClassLoader = StandInPluginDescriptor::class.java.classLoader
}

class ExtensionPointImpl<T>(private val name: String, private val owner: ComponentManager) : ExtensionPoint<T> {
  val adapters = CopyOnWriteArrayList<ExtensionComponentAdapter>()
  private val listeners = CopyOnWriteArrayList<ExtensionPointListener<T>>()

  override fun getName(): String = name

  override fun getExtensionList(): List<T> = adapters.mapNotNull { adapter ->
    try {
      adapter.createInstance<T>(owner)
    }
    catch (_: ExtensionNotApplicableException) {
      null
    }
    catch (e: Throwable) {
      logger<ExtensionPointImpl<*>>().error("Cannot create extension ${adapter.implementationClassName} of $name", e)
      null
    }
  }

  override fun registerExtension(extension: T & Any, parentDisposable: Disposable?) {
    val adapter = ExtensionComponentAdapter(extension, null)
    adapters.add(adapter)
    listeners.forEach { it.extensionAdded(extension, StandInPluginDescriptor) }
    if (parentDisposable != null) {
      Disposer.register(parentDisposable, Disposable { remove(adapter) })
    }
  }

  override fun unregisterExtension(extensionClass: Class<out T>) {
    unregisterExtensions({ className, _ -> className != extensionClass.name }, false)
  }

  override fun unregisterExtensions(extensionClassNameFilter: BiPredicate<in String, in ExtensionComponentAdapter>, stopAfterFirstMatch: Boolean): Boolean {
    var found = false
    for (adapter in adapters) {
      if (extensionClassNameFilter.test(adapter.implementationClassName, adapter)) continue
      remove(adapter)
      found = true
      if (stopAfterFirstMatch) break
    }
    return found
  }

  private fun remove(adapter: ExtensionComponentAdapter) {
    if (!adapters.remove(adapter)) return
    if (listeners.isNotEmpty()) {
      val instance = runCatching { adapter.createInstance<T>(owner) }.getOrNull() ?: return
      listeners.forEach { it.extensionRemoved(instance, StandInPluginDescriptor) }
    }
  }

  override fun addExtensionPointListener(listener: ExtensionPointListener<T>, invokeForLoadedExtensions: Boolean, parentDisposable: Disposable?) {
    listeners.add(listener)
    if (invokeForLoadedExtensions) extensionList.forEach { listener.extensionAdded(it!!, StandInPluginDescriptor) }
    if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
}
