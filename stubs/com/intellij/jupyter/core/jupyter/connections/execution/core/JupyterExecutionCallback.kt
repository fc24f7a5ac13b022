// Stand-in for the kernel execution's callback: only what this project calls.
package com.intellij.jupyter.core.jupyter.connections.execution.core

interface JupyterExecutionCallback
