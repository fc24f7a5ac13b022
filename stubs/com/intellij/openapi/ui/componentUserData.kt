// Stand-in for the IDE platform's user data of Swing components: only what this project calls.
// The data is a client property of the component.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

@Suppress("UNCHECKED_CAST")
fun <T> JComponent.getUserData(key: Key<T>): T? = getClientProperty(key) as T?

fun <T> JComponent.putUserData(key: Key<T>, data: T?) = putClientProperty(key, data)
