// Part of the stand-in host: what the application and a project share: services created on first
// request (plugin.xml registrations first, then the host's own, then @Service classes), the
// extension area, the message bus, user data and a coroutine scope.
package com.intellij.openapi.components.impl

import com.intellij.idea.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class ComponentManagerImpl(parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManagerEx {
  protected abstract val level: Service.Level
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val extensionArea = ExtensionsAreaImpl(this)
  private val messageBus: MessageBusImpl = MessageBusImpl(this, parent?.messageBus)
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob(parent?.scope?.coroutineContext?.get(kotlinx.coroutines.Job)) + Dispatchers.Default)
  @Volatile
  private var disposed = false

  /** Adds what plugin.xml registers for this level. */
  protected fun registerPluginXml(pluginXml: PluginXml) {
    for ((epName, adapter) in pluginXml.extensions()) extensionArea.registerAdapter(epName, adapter)
    for ((topic, listener) in pluginXml.listeners(level)) messageBus.declareListener(topic, listener)
  }

  override fun getExtensionArea(): ExtensionsArea = extensionArea

  override fun getMessageBus(): MessageBus = messageBus

  override fun getCoroutineScope(): CoroutineScope = scope

  override fun isDisposed(): Boolean = disposed

  override fun <T : Any?> getServiceIfCreated(serviceClass: Class<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return services[serviceClass] as T?
  }

  /**
   * Nothing here checks disposed, so a service can still be created after dispose, whereas the
   * platform rejects service requests on a disposed container.
   */
  override fun <T : Any?> getService(serviceClass: Class<T>): T? {
    getServiceIfCreated(serviceClass)?.let { return it }
    val implementationName = PluginXml.get().serviceImplementation(level, serviceClass.name)
                             ?: HostServices.implementation(level, serviceClass.name)
                             ?: serviceClass.name.takeIf { isServiceClass(serviceClass) }
                             ?: return null
    synchronized(services) {
      getServiceIfCreated(serviceClass)?.let { return it }
      // One instance per implementation, whatever name it is asked for by.
      val instance = services.values.firstOrNull { it.javaClass.name == implementationName }
                     ?: Instantiator.create(Instantiator.loadClass(implementationName), this).also {
                       if (it is Disposable) Disposer.register(this, it)
                     }
      services[serviceClass] = instance as Any
      @Suppress("UNCHECKED_CAST")
      return instance as T
    }
  }

  private fun isServiceClass(serviceClass: Class<*>): Boolean {
    val annotation = serviceClass.getAnnotation(Service::class.java) ?: return false
    val levels = annotation.value.ifEmpty { arrayOf(Service.Level.APP) }
    return level in levels
  }

  override fun dispose() {
    if (disposed) return
    disposed = true
    Disposer.dispose(this)
    messageBus.disposeBus()
    scope.cancel()
  }
}
