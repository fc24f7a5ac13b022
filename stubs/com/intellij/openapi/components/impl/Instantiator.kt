// Part of the stand-in host: creates services, extensions and listeners, handing each
// constructor what it asks for (the project, the application, a coroutine scope).
package com.intellij.openapi.components.impl

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

object Instantiator {
  @JvmStatic
  fun loadClass(name: String): Class<*> = Class.forName(name, true, Instantiator::class.java.classLoader)

  @JvmStatic
  fun <T> create(cls: Class<T>, owner: ComponentManager): T {
    @Suppress("UNCHECKED_CAST")
    ((cls as Class<*>).kotlin.objectInstance as T?)?.let { return it }
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args = constructor.parameterTypes.map { argumentFor(it, owner) ?: NO_ARGUMENT }
      if (args.any { it === NO_ARGUMENT }) continue
      constructor.isAccessible = true
      try {
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args.toTypedArray()) as T
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    throw IllegalStateException("No constructor of ${cls.name} can be called by the host")
  }

  private val NO_ARGUMENT = Any()

  private fun argumentFor(type: Class<*>, owner: ComponentManager): Any? = when {
    type == Project::class.java -> owner as? Project
    type == Application::class.java -> ApplicationManager.getApplication()
    type == ComponentManager::class.java -> owner
    type == CoroutineScope::class.java -> CoroutineScope(owner.coroutineScope.coroutineContext + SupervisorJob(owner.coroutineScope.coroutineContext.job))
    else -> null
  }

  /** A bean extension: public fields or setters named like the XML attributes. */
  @JvmStatic
  fun createBean(beanClassName: String, attributes: Map<String, String>): Any {
    val cls = loadClass(beanClassName)
    val bean = cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
    // Only attributes are read, and each is matched to a setter or field by its XML name.
    // @Attribute and @Tag annotations and child elements are ignored, whereas the platform binds
    // bean extensions through those annotations.
    for ((name, value) in attributes) {
      val setter = cls.methods.firstOrNull { it.name == "set" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 }
      if (setter != null) {
        setter.invoke(bean, convert(value, setter.parameterTypes[0]))
        continue
      }
      val field = generateSequence<Class<*>>(cls) { it.superclass }.mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }.firstOrNull() ?: continue
      field.isAccessible = true
      field.set(bean, convert(value, field.type))
    }
    return bean
  }

  private fun convert(value: String, type: Class<*>): Any = when (type) {
    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value.toBoolean()
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
    else -> value
  }
}
