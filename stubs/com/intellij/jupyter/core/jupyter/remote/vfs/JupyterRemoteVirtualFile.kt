// Stand-in for the notebook plug-in's remote file system: only what this project calls. A file on a
// notebook server, by its path there.
package com.intellij.jupyter.core.jupyter.remote.vfs

class JupyterRemoteVirtualFile(val path: String)
