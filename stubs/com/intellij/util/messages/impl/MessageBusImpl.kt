// Part of the stand-in host: a message bus. A publisher calls every subscriber of its topic on the
// calling thread: first the listeners that plugin.xml declares for the topic (created on first
// use), then those that code subscribed. The application's bus also tells the open projects'
// subscribers.
package com.intellij.util.messages.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.impl.Instantiator
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.SimpleMessageBusConnection
import com.intellij.util.messages.Topic
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class MessageBusImpl(private val owner: ComponentManager, private val parent: MessageBusImpl?) : MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()
  private val declaredListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()
  private val createdListeners = ConcurrentHashMap<String, List<Any>>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()

  init {
    parent?.children?.add(this)
  }

  fun disposeBus() {
    parent?.children?.remove(this)
    subscribers.clear()
  }

  /** A listener class that plugin.xml declares for the topic whose listener interface is named. */
  fun declareListener(topicClassName: String, listenerClassName: String) {
    declaredListeners.computeIfAbsent(topicClassName) { CopyOnWriteArrayList() }.add(listenerClassName)
  }

  private fun handlers(topic: Topic<*>): List<Any> {
    val declared = declaredListeners[topic.listenerClass.name]?.let { names ->
      createdListeners.computeIfAbsent(topic.listenerClass.name) { names.map { Instantiator.create(Instantiator.loadClass(it), owner) } }
    } ?: emptyList()
    // Child buses get every topic here, whatever its broadcast direction, whereas the platform's
    // bus does not pass a topic with direction NONE on to them.
    return declared + (subscribers[topic] ?: emptyList()) + children.flatMap { it.handlers(topic) }
  }

  override fun <L : Any?> syncPublisher(topic: Topic<L>): L {
    val handler = InvocationHandler { proxy, method: Method, args: Array<out Any?>? ->
      when (method.name) {
        "toString" -> if (method.parameterCount == 0) return@InvocationHandler "publisher of $topic" else null
        "hashCode" -> if (method.parameterCount == 0) return@InvocationHandler System.identityHashCode(proxy) else null
        "equals" -> if (method.parameterCount == 1) return@InvocationHandler proxy === args?.get(0) else null
      }
      for (listener in handlers(topic)) {
        try {
          method.invoke(listener, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      defaultValue(method.returnType)
    }
    @Suppress("UNCHECKED_CAST")
    return Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), handler) as L
  }

  private fun defaultValue(type: Class<*>): Any? = when (type) {
    Boolean::class.javaPrimitiveType -> false
    Int::class.javaPrimitiveType -> 0
    Long::class.javaPrimitiveType -> 0L
    else -> null
  }

  private inner class Connection : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any?> subscribe(topic: Topic<L>, handler: L & Any) {
      subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
      subscriptions.add(topic to handler)
    }

    override fun disconnect() {
      for ((topic, handler) in subscriptions) subscribers[topic]?.remove(handler)
      subscriptions.clear()
    }
  }

  override fun connect(): MessageBusConnection = Connection()

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    Connection().also { Disposer.register(parentDisposable, it) }

  override fun connect(coroutineScope: CoroutineScope): SimpleMessageBusConnection =
    Connection().also { connection -> coroutineScope.coroutineContext.job.invokeOnCompletion { connection.disconnect() } }

  override fun simpleConnect(): SimpleMessageBusConnection = Connection()
}
