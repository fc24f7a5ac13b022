// Stand-in for the IDE platform's SSH configurations: only what this project calls.
package com.intellij.ssh.config.unified

class SshCredentials(val host: String, val port: Int, val userName: String?)

class SshConfig(val host: String, val port: Int = 22, val username: String? = null) {
  fun copyToCredentials(): SshCredentials = SshCredentials(host, port, username)
}
