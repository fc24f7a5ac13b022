// Stand-in for the kernel execution's notebook session: only what this project calls, and the kernel
// that runs a notebook's code here (PythonKernelSession). A session runs code and gives the text the
// code printed, or throws the kernel's error.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.jetbrains.python.sdk.findPythonSdk
import com.jetbrains.python.sdk.pythonSdk
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

interface JupyterNotebookSession {
  suspend fun execute(code: String): String
}

/**
 * A notebook's kernel: one process of the notebook's Python (its module's SDK, else the project's,
 * else the `python3` on the PATH), started in the notebook's folder with the first code, and again
 * when it ended or that Python changed. Runs come one at a time, on the process's main thread, in
 * the globals of its `__main__` module, which stay between runs; a last expression's value is
 * printed, as a notebook shows it. What a run prints (stdout and stderr) is its text; an error is
 * thrown with that text and the traceback.
 *
 * Requests and replies are JSON lines on the process's own stdin and stdout, which the kernel keeps
 * apart from the code's: the code's standard input is empty, and what is written to stdout or
 * stderr outside a run (by threads, child processes, native code) goes to the launcher's stderr. So
 * code may leave servers running in the kernel (such as `debugpy.listen(...)`) and later runs go on.
 */
class PythonKernelSession(private val project: Project, private val notebookFile: BackedNotebookVirtualFile) : JupyterNotebookSession, Disposable {
  private class Running(val process: Process, val python: String) {
    val requests = process.outputWriter(Charsets.UTF_8)
    val replies = process.inputReader(Charsets.UTF_8)
  }

  private val mutex = Mutex()
  @Volatile
  private var running: Running? = null

  override suspend fun execute(code: String): String = mutex.withLock {
    withContext(Dispatchers.IO) {
      val python = interpreter()
      val kernel = running?.takeIf { it.process.isAlive && it.python == python } ?: start(python)
      kernel.requests.apply { write(JSON.writeValueAsString(code) + "\n"); flush() }
      val reply = JSON.readTree(kernel.replies.readLine() ?: throw IllegalStateException("The kernel of ${notebookFile.file.name} ended"))
      val output = reply["output"].asText()
      if (reply["error"].isNull) output else throw IllegalStateException(output + reply["error"].asText())
    }
  }

  private fun interpreter(): String =
    (ModuleUtilCore.findModuleForFile(notebookFile.file, project)?.findPythonSdk() ?: project.pythonSdk)?.homePath ?: "python3"

  private fun start(python: String): Running {
    dispose()
    val process = ProcessBuilder(python, "-c", KERNEL).directory(notebookFile.file.toNioPath().parent.toFile()).start()
    thread(isDaemon = true, name = "kernel stderr") { process.errorStream.transferTo(System.err) }
    return Running(process, python).also { running = it }
  }

  override fun dispose() {
    running?.process?.destroy()
  }

  private companion object {
    val JSON = ObjectMapper()

    val KERNEL = """
def _jb_kernel():
    import ast, io, json, os, sys, traceback
    replies, requests = os.fdopen(os.dup(1), "w"), os.fdopen(os.dup(0), encoding="utf-8")
    os.dup2(2, 1)
    os.dup2(os.open(os.devnull, os.O_RDONLY), 0)
    namespace = sys.modules["__main__"].__dict__
    for request in requests:
        output, error = io.StringIO(), None
        sys.stdout = sys.stderr = output
        try:
            tree = ast.parse(json.loads(request), "<cell>")
            last = tree.body.pop() if tree.body and isinstance(tree.body[-1], ast.Expr) else None
            exec(compile(tree, "<cell>", "exec"), namespace)
            if last is not None:
                value = eval(compile(ast.Expression(last.value), "<cell>", "eval"), namespace)
                if value is not None:
                    print(repr(value))
        except BaseException as e:
            trace = None if isinstance(e, SyntaxError) else e.__traceback__.tb_next
            error = "".join(traceback.format_exception(type(e), e, trace))
        finally:
            sys.stdout, sys.stderr = sys.__stdout__, sys.__stderr__
        replies.write(json.dumps({"output": output.getvalue(), "error": error}) + "\n")
        replies.flush()
_jb_kernel()
"""
  }
}
