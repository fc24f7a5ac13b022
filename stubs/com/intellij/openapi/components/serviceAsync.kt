// Stand-in for the IDE platform's suspending service accessor: only what this project calls.
@file:JvmName("ServiceAsyncKt")
package com.intellij.openapi.components

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()
