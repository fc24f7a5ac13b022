/*
 * Run configuration for a DAP-launched Python subprocess whose settings live in a copied map of
 * launch arguments. It has no settings editor, its state is a PythonDapSubprocessState, and the
 * just-my-code flag is read from and written to the "justMyCode" entry of that map.
 */
package com.intellij.python.dap.subprocess

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.run.AbstractPythonRunConfiguration

class PythonDapSubprocessConfiguration(
    project: Project,
    args: Map<String, Any?>,
    name: String?,
    parentSdk: Sdk? = null,
) : AbstractPythonRunConfiguration<PythonDapSubprocessConfiguration>(
    project,
    PythonDapSubprocessConfigurationFactory(PythonDapSubprocessType(name, args))
) {
    /**
     * A mutable copy, so setDebugJustMyCode never changes the caller's map.
     */
    val args: MutableMap<String, Any?> = args.toMutableMap()

    init {
        this.name = name ?: "PythonDapSubprocess"
        // The SDK is set only when a parent SDK is given.
        parentSdk?.let { this.sdk = parentSdk }
    }

    override fun getState(
        executor: Executor,
        environment: ExecutionEnvironment,
    ): RunProfileState = PythonDapSubprocessState(this, environment)

    override fun createConfigurationEditor(): SettingsEditor<PythonDapSubprocessConfiguration>? {
        return null
    }

    override fun shouldDebugJustMyCode(): Boolean {
        // A missing or non-Boolean value counts as false.
        return (args["justMyCode"] as? Boolean) ?: false
    }

    override fun setDebugJustMyCode(flag: Boolean) {
        args["justMyCode"] = flag
    }

}
