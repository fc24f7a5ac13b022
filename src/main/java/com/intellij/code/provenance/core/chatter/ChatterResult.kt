package com.intellij.code.provenance.core.chatter

/**
 * What one run of the chatter binary gave: its exit code (-1 on a timeout) and its output.
 */
data class ChatterResult(
  val exitCode: Int,
  val stdout: String,
  val stderr: String,
  val timedOut: Boolean,
)
