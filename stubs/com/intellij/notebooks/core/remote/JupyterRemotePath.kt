// Stand-in for the notebook platform's JupyterRemotePath: only what this project calls. A path on
// a notebook server.
package com.intellij.notebooks.core.remote

class JupyterRemotePath(val fullPath: String) {
  fun resolve(name: String): JupyterRemotePath = JupyterRemotePath(fullPath.trimEnd('/') + "/" + name)
}
