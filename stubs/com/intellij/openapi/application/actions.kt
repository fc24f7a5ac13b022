// Stand-in for the IDE platform's read-action helpers: only what this project calls. Read actions
// run the block.
@file:JvmName("ReadActionsKt")
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()
