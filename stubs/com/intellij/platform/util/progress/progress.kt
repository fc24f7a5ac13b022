// Stand-in for the IDE platform's progress reporting: only what this project calls. The reporter
// prints each text and fraction it is given.
package com.intellij.platform.util.progress

interface RawProgressReporter {
  fun text(text: String?)

  fun fraction(fraction: Double?)
}

private object PrintingProgressReporter : RawProgressReporter {
  override fun text(text: String?) = println("[progress] ${text.orEmpty()}")

  override fun fraction(fraction: Double?) = println("[progress] ${fraction?.let { (it * 100).toInt() }}%")
}

class RawProgressStep : AutoCloseable {
  val reporter: RawProgressReporter = PrintingProgressReporter

  override fun close() {}
}

@Suppress("RedundantSuspendModifier")
suspend fun internalCurrentStepAsRaw(): RawProgressStep = RawProgressStep()

suspend fun <T> reportRawProgress(action: suspend (reporter: RawProgressReporter) -> T): T = action(PrintingProgressReporter)

/** Prints the step's text and runs it. */
suspend fun <T> indeterminateStep(text: String, action: suspend () -> T): T {
  PrintingProgressReporter.text(text)
  return action()
}
