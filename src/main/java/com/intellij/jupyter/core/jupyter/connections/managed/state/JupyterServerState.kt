package com.intellij.jupyter.core.jupyter.connections.managed.state

/**
 * The states of a managed notebook server process.
 */
sealed interface JupyterServerState

/** The server's packages are being installed. */
data object JupyterServerPackageInstalling : JupyterServerState

/** The process was started and the server is not answering yet. */
class JupyterServerStarting : JupyterServerState

/** The server answers at its connection's location. */
class JupyterServerStarted : JupyterServerState

class JupyterServerStartError(val error: Throwable) : JupyterServerState

/** The process ended: [destroyed] when the IDE stopped it, else it detached. */
class JupyterServerFinished(val destroyed: Boolean) : JupyterServerState

/** The server was stopped and not started again. */
data object JupyterServerStopped : JupyterServerState
