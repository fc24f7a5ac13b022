package com.intellij.platform.daemon.frontend.split

import com.intellij.openapi.diagnostic.logger

/**
 * File-level logger named after DaemonLinkHandler, shared within this file.
 */
private val logger = logger<DaemonLinkHandler>()
