package com.intellij.platform.daemon.connection.ssh

import com.intellij.ssh.config.unified.SshConfig

/**
 * What the SSH wizard's steps gather: the host to connect to, then the project's path on it.
 */
class SshMultistagePanelContext {
  var config: SshConfig? = null
  var remoteProjectPath: String? = null
}
