// Stand-in for the IDE platform's service accessors: only what this project calls.
@file:JvmName("ServicesKt")
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T {
  val cls = T::class.java
  return ApplicationManager.getApplication().getService(cls) ?: throw IllegalStateException("Cannot find service ${cls.name}")
}

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T {
  val cls = T::class.java
  return getService(cls) ?: throw IllegalStateException("Cannot find service ${cls.name}")
}

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)
