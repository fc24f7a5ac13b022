/*
 * Declares the user-data key that stores a string-and-integer pair for attaching to a listening
 * debuggee.
 */
package com.intellij.python.dap

import com.intellij.openapi.util.Key
import kotlin.jvm.JvmField
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@JvmField
val DAP_ATTACH_TO_LISTENING_DEBUGGEE: Key<Pair<String, Int>> = Key.create("python.dap.attach.to.listening.debuggee")
