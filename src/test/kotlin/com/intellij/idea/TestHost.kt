package com.intellij.idea

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts the plug-in the way the launcher does (plugin.xml, app-init listeners, the starter) in
 * this JVM, with a fresh configuration directory unless one is given, and feeds the dialogs the
 * given input lines.
 */
object TestHost {
  fun start(vararg args: String, input: String = "", configDir: Path = Files.createTempDirectory("config")): Application? {
    Main.shutdown()
    System.setProperty("idea.config.path", configDir.toString())
    StandardInput.use(BufferedReader(StringReader(input)))
    return Main.start(args.toList())
  }

  fun stop() = Main.shutdown()

  val project: Project? get() = ProjectManager.getInstance().openProjects.firstOrNull()

  /** Runs one launcher command and returns what it printed. */
  fun run(command: String, input: String? = null): String {
    if (input != null) StandardInput.use(BufferedReader(StringReader(input)))
    return captureOut { Main.runCommand(command) }
  }

  fun captureOut(block: () -> Unit): String = capture(System.out, System::setOut, block)

  fun captureErr(block: () -> Unit): String = capture(System.err, System::setErr, block)

  private fun capture(original: PrintStream, set: (PrintStream) -> Unit, block: () -> Unit): String {
    val buffer = ByteArrayOutputStream()
    set(PrintStream(buffer, true))
    try {
      block()
    }
    finally {
      set(original)
    }
    return buffer.toString()
  }
}
