// Stand-in for the notebook server's remote file tree nodes: only what this project calls.
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.notebooks.core.remote.JupyterRemotePath

abstract class JupyterRemoteNode

class JupyterRemoteFileNode(val remotePath: JupyterRemotePath) : JupyterRemoteNode()

class JupyterRemoteDirectoryNode(val remotePath: JupyterRemotePath) : JupyterRemoteNode()

class JupyterRemoteLoadingNode : JupyterRemoteNode()

class JupyterRemoteNotLoadedNode : JupyterRemoteNode()
