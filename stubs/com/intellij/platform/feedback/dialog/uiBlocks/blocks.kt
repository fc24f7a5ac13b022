// Stand-in for the IDE platform's feedback dialog blocks: only what this project calls. A block
// prints its text; an input block reads its answer from standard input into the report, under
// its key. No answer (end of input) cancels the dialog.
package com.intellij.platform.feedback.dialog.uiBlocks

import com.intellij.idea.StandardInput

interface FeedbackBlock {
  /** Prints the block and takes its answer; false when there is none. */
  fun ask(answers: MutableMap<String, Any>): Boolean
}

class TopLabelBlock(private val text: String) : FeedbackBlock {
  override fun ask(answers: MutableMap<String, Any>): Boolean = true.also { println(text) }
}

/** A rating of 1 to 5; asked again until one is given. */
class RatingBlock(private val label: String, private val jsonElementName: String) : FeedbackBlock {
  override fun ask(answers: MutableMap<String, Any>): Boolean {
    while (true) {
      println("$label [1-5]")
      val rating = StandardInput.readLine()?.trim() ?: return false
      rating.toIntOrNull()?.takeIf { it in 1..5 }?.let { answers[jsonElementName] = it; return true }
    }
  }
}

class TextAreaBlock(private val label: String, private val jsonElementName: String) : FeedbackBlock {
  override fun ask(answers: MutableMap<String, Any>): Boolean {
    println(label)
    answers[jsonElementName] = StandardInput.readLine() ?: return false
    return true
  }
}
