// Stand-in for the IDE platform's bridge between lifetimes and disposables: only what this project calls.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.remoteDev.util.onTerminationOrNow
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { onTerminationOrNow { Disposer.dispose(it) } }
