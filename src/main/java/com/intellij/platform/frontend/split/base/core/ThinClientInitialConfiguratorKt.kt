/*
 * Holds the property key that marks the first-run setup as done.
 */
@file:JvmName("ThinClientInitialConfiguratorKt")

package com.intellij.platform.frontend.split.base.core

internal const val INITIAL_CFG_PROPERTY = "thinClient.ws"
