/*
 * Pairs a status message with the kind of icon the daemon progress dialog shows for it.
 */
package com.intellij.platform.daemon.frontend.split

data class ConnectionStatus(val type: StatusType, val message: String)

enum class StatusType { PROGRESS, ERROR, FATAL_ERROR }
