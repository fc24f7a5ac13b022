// Stand-in for the IDE platform's read- and write-action helpers: only what this project calls.
// Read and write actions run the block.
@file:JvmName("ReadActionsKt")
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()
