/*
 * Converts process output events into DAP output events tagged "stdout" or "stderr" and passes
 * each one to the callback, ignoring other event kinds. Every line gets a trailing newline, and a
 * teamcity service message in mid-line is moved onto a line of its own.
 */
package com.intellij.python.dap

import com.intellij.python.community.execService.ProcessEvent

import kotlinx.coroutines.flow.FlowCollector

import org.eclipse.lsp4j.debug.OutputEventArguments

class RunInTerminalOutputListener(
  private val onOutput: (OutputEventArguments) -> Unit,
) : FlowCollector<ProcessEvent> {
  override suspend fun emit(value: ProcessEvent) {
    if (value is ProcessEvent.ProcessOutput) {
      OutputEventArguments().apply {
        output = formatProcessLine(value.line)
        category = when (value.stream) {
          ProcessEvent.OutputType.STDOUT -> "stdout"
          ProcessEvent.OutputType.STDERR -> "stderr"
        }
      }.let {
        onOutput(it)
      }
    }
  }

  private fun formatProcessLine(line: String): String {
    val tcIdx = line.indexOf(TC_PREFIX)
    // "abc##teamcity[testFinished" becomes "abc\n##teamcity[testFinished\n"; no prefix, a prefix
    // at index 0, or a started message keeps the line whole.
    return if (tcIdx <= 0 || line.startsWith(TC_TEST_STARTED, startIndex = tcIdx) || line.startsWith(TC_TEST_SUITE_STARTED, startIndex = tcIdx)) {
      line + "\n"
    }
    else {
      line.substring(0, tcIdx) + "\n" + line.substring(tcIdx) + "\n"
    }
  }

  private companion object {
    const val TC_PREFIX = "##teamcity["
    const val TC_TEST_STARTED = "##teamcity[testStarted"
    const val TC_TEST_SUITE_STARTED = "##teamcity[testSuiteStarted"
  }
}
