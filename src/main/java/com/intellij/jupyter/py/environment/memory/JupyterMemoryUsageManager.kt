/*
 * Tracks memory use of the Jupyter kernel behind each notebook. It does this by running a bundled
 * Python helper in the kernel and parsing what the helper prints. startPolling starts one loop per
 * notebook that reruns the helper with a five-second pause between runs and passes kernel, used
 * and total memory to a callback. updateMemoryUsage does a single run. updateVariablesSizes
 * appends a get_var_sizes call to the same helper and caches the parsed sizes for getVariableSize.
 * All of this is skipped while the project is disposed or the notebook has no session.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.ResourceUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class JupyterMemoryUsageManager(
    private val project: Project,
    private val cs: CoroutineScope,
) : Disposable {
    companion object {
        private const val MEMORY_USAGE_HELPER_RESOURCE = "memory_usage_helper.py"
        private const val POLLING_DELAY_MS = 5000L

        fun getInstance(project: Project): JupyterMemoryUsageManager =
            project.service<JupyterMemoryUsageManager>()
    }

    /**
     * Loaded once, on first use. If the resource cannot be read, this becomes an empty string (see
     * loadHelperCode).
     */
    private val memoryHelperCode: String by lazy { loadHelperCode() }
    private val activePollingJobs = ConcurrentHashMap<BackedNotebookVirtualFile, Job>()
    /**
     * Keyed by the ids the helper prints. Entries are only ever added or overwritten.
     */
    private val variablesSizes = ConcurrentHashMap<String, Long>()

    fun getVariableSize(variableId: String): Long? = variablesSizes[variableId]

    suspend fun updateVariablesSizes(
        notebookFile: BackedNotebookVirtualFile,
        names: List<String> = emptyList(),
    ) {
        getExecutionManagerOrNull(notebookFile)?.let {
            val code = buildVarSizesCode(names)
            // A failure is only logged and leaves the cached sizes unchanged.
            it.submitCodeAndWaitOutputText(code, JupyterTaskPriority.HIGH)
                .onSuccess { output -> applyParsedSizes(output) }
                .onFailure { t -> Logger.getInstance(JupyterMemoryUsageManager::class.java).warn("Failed to update variable sizes", t) }
        }
    }

    fun startPolling(
        notebookFile: BackedNotebookVirtualFile,
        onSuccess: (kernelMemory: Long, usedMemory: Long, totalMemory: Long) -> Unit,
    ) {
        // The job starts before the duplicate check below, so a second call for the same notebook
        // briefly launches a loop and then cancels it.
        val job = cs.launch(Dispatchers.Default) {
            // The loop ends only on cancellation or project disposal. A notebook without a session
            // skips that run but keeps polling.
            while (isActive && !project.isDisposed) {
                getExecutionManagerOrNull(notebookFile)?.let {
                    updateMemoryUsageInternal(it, onSuccess)
                }
                delay(POLLING_DELAY_MS)
            }
        }

        // The notebook is already being polled, so the new job is dropped
        if (activePollingJobs.putIfAbsent(notebookFile, job) != null) job.cancel()
    }

    fun stopPolling(notebookFile: BackedNotebookVirtualFile) {
        activePollingJobs.remove(notebookFile)?.cancel()
    }

    fun updateMemoryUsage(
        notebookFile: BackedNotebookVirtualFile,
        onSuccess: (kernelMemory: Long, usedMemory: Long, totalMemory: Long) -> Unit,
    ) {
        cs.launch {
            getExecutionManagerOrNull(notebookFile)?.let {
                updateMemoryUsageInternal(it, onSuccess)
            }
        }
    }

    private suspend fun updateMemoryUsageInternal(
        executionManager: JupyterExecutionManager,
        onSuccess: (kernelMemory: Long, usedMemory: Long, totalMemory: Long) -> Unit,
    ) {
        executionManager.submitCodeAndWaitOutputText(memoryHelperCode, JupyterTaskPriority.HIGH)
            .onSuccess { output -> parseTripleSemicolon(output)?.let { (k, u, t) -> onSuccess(k, u, t) } }
            .onFailure { t -> Logger.getInstance(JupyterMemoryUsageManager::class.java).warn("Failed to get memory usage", t) }
    }

    private fun getExecutionManagerOrNull(notebookFile: BackedNotebookVirtualFile): JupyterExecutionManager? {
        if (project.isDisposed) return null
        val em = JupyterExecutionManager.getInstanceIfExists(project, notebookFile) ?: return null
        // Returns the manager only when a kernel session exists, so no code is submitted to a
        // notebook without one.
        return em.takeIf { JupyterExecutionManager.hasSession(project, notebookFile) }
    }

    private fun buildVarSizesCode(names: List<String>): String {
        // For example, ["a", "b"] becomes "['a', 'b']", and an empty list becomes "None".
        val namesPy = names.toPythonListOrNone()
        return buildString {
            append(memoryHelperCode)
            append('\n')
            // The submitted text is the helper, a newline, then e.g. print(get_var_sizes(['a',
            // 'b'])).
            append("print(get_var_sizes(").append(namesPy).append("))")
        }
    }

    private fun List<String>.toPythonListOrNone(): String =
        if (isEmpty()) "None" else "[" + joinToString(", ") { "'$it'" } + "]"

    private fun applyParsedSizes(output: String) {
        // An empty parse result leaves the cache as it was.
        parseVarSizes(output).takeIf { it.isNotEmpty() }?.let { variablesSizes.putAll(it) }
    }

    private fun parseVarSizes(output: String): Map<String, Long> {
        val out = HashMap<String, Long>()
        val s = output.trim()
        if (s.isEmpty()) return emptyMap()

        // Expected form is id:size pairs joined by '|'. For example, "x:48|df:1024" gives {x=48,
        // df=1024}.
        for (part in s.split('|')) {
            val kv = part.split(':', limit = 2)
            if (kv.size != 2) continue
            // Drops anything up to the first newline in a part, so earlier printed text does not
            // join the id. For example, "log\nx:48" gives "x". A part with no newline keeps its
            // whole key.
            val rawId = kv[0].substringAfter('\n').trim()
            val sizeStr = kv[1].trim()
            // Parts with a non-numeric size or a blank id are skipped.
            sizeStr.toLongOrNull()?.let { sz ->
                if (rawId.isNotEmpty()) out[rawId] = sz
            }
        }
        return out
    }

    private fun parseTripleSemicolon(output: String): Triple<Long, Long, Long>? {
        // Needs exactly three numeric fields. For example, "120;4000;16000" gives (120, 4000,
        // 16000); any other shape returns null, and the callback is not called.
        val parts = output.trim().split(';')
        if (parts.size != 3) return null
        val k = parts[0].toLongOrNull() ?: return null
        val u = parts[1].toLongOrNull() ?: return null
        val t = parts[2].toLongOrNull() ?: return null
        return Triple(k, u, t)
    }

    private fun loadHelperCode(): String = try {
        val stream = JupyterMemoryUsageManager::class.java.getResourceAsStream(MEMORY_USAGE_HELPER_RESOURCE)
            ?: error("$MEMORY_USAGE_HELPER_RESOURCE not found in ${JupyterMemoryUsageManager::class.java.`package`.name}")
        stream.use { ResourceUtil.loadText(it) }
    } catch (t: Throwable) {
        // Logs the error and falls back to an empty string instead of throwing from the lazy
        // initializer.
        Logger.getInstance(JupyterMemoryUsageManager::class.java).error(t.message ?: "Failed to load $MEMORY_USAGE_HELPER_RESOURCE", t)
        ""
    }

    override fun dispose() {
        // Cancels every polling loop this service started; the injected scope itself is not
        // cancelled here.
        activePollingJobs.values.forEach { it.cancel() }
        activePollingJobs.clear()
    }
}
