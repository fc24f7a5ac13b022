/*
 * Turns a notebook into a size-bounded text context. Each cell becomes a tagged block holding its
 * source and then either its error text, its stream and plain-text display output cut to a head
 * and tail, or a hint for non-text output. exportNotebookToLlmContext appends cell blocks until
 * the next one would pass the total limit, then lists the ids of the cells left out.
 */
package com.intellij.jupyter.core.llm

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.jupyter.core.jupyter.nbformat.errorMessage
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputType
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterStreamOutput

internal const val LLM_OUTPUT_HEAD_LIMIT: Int = 1_000
internal const val LLM_OUTPUT_TAIL_LIMIT: Int = 1_000
internal const val LLM_NOTEBOOK_TOTAL_LIMIT: Int = 10_000
private const val SKIP_MARKER_PREFIX = "...[skipped "
private const val SKIP_MARKER_SUFFIX = " chars]..."

private val IMAGE_MIME_TYPES: Set<String> = setOf(
  MimeType.IMAGE_PNG.mimeType,
  MimeType.IMAGE_JPG.mimeType,
  MimeType.IMAGE_SVG.mimeType,
  MimeType.IMAGE_BMP.mimeType,
  MimeType.GIF.mimeType,
)

/**
 * Returns null for blank text and for output kinds other than stream and display data, so they add
 * nothing to the combined output.
 */
private fun JupyterOutput.textForLlm(): String? {
  return when (this) {
    is JupyterStreamOutput -> {
      val text = textForCopy.takeIf { it.isNotBlank() } ?: return null
      // Mark stderr text with a header.
      if (name == "stderr") "[stderr]\n$text" else text
    }
    is JupyterDisplayDataOutput -> data.textPlain?.takeIf { it.isNotBlank() }
    else -> null
  }
}

fun exportNotebookToLlmContext(
  notebook: JupyterNotebook,
  totalLimit: Int = LLM_NOTEBOOK_TOTAL_LIMIT,
  outputHeadLimit: Int = LLM_OUTPUT_HEAD_LIMIT,
  outputTailLimit: Int = LLM_OUTPUT_TAIL_LIMIT,
): String {
  val cells = notebook.computeCells()
  if (cells.isEmpty()) return "Notebook has no cells."

  val builder = StringBuilder()
  for ((index, cell) in cells.withIndex()) {
    // Cells without an id fall back to their position, so the third cell becomes "cell-2"; the
    // remaining-ids list uses index + offset to produce the same names.
    val cellId = cell.id ?: "cell-$index"
    val block = exportCellToLlmContext(cell, cellId, outputHeadLimit, outputTailLimit) + "\n\n"
    // The check runs before appending, so a first block larger than totalLimit leaves only the
    // truncation note, and the note itself may push the result past the limit.
    if (builder.length + block.length > totalLimit) {
      val remainingIds = cells.drop(index).mapIndexed { offset, c -> c.id ?: "cell-${index + offset}" }
      builder.append("\u2026 ${remainingIds.size} more cell(s) truncated: ${remainingIds.joinToString()}. Use readNotebook with cell_id to read individual cells.").append('\n')
      break
    }
    builder.append(block)
  }

  return builder.toString().trimEnd()
}

fun exportCellToLlmContext(
  cell: JupyterCell,
  cellId: String,
  outputHeadLimit: Int = LLM_OUTPUT_HEAD_LIMIT,
  outputTailLimit: Int = LLM_OUTPUT_TAIL_LIMIT,
): String {
  val cellType = cell.cellType.name.lowercase()
  val typeAttr = if (cellType != "code") " cell_type=\"$cellType\"" else ""
  // The execution count is shown only for code cells with a positive count; a null or zero count
  // leaves it out.
  val countAttr = if (cellType == "code") cell.executionCount?.takeIf { it > 0 }?.let { " execution_count=\"$it\"" } ?: "" else ""

  val errors = cell.outputs?.errorMessage()

  val nonErrorOutputs = cell.outputs?.outputs
    ?.filter { it.outputType != JupyterOutputType.ERROR }
    .orEmpty()
  val combinedOutputText = nonErrorOutputs
    .mapNotNull { it.textForLlm() }
    .joinToString("")
    .takeIf { it.isNotBlank() }

  // Prefer the image hint when any display output carries an image mime type.
  val nonTextHint: String? = when {
    // A hint is produced only when there is no text output and some display output carries data
    // items.
    combinedOutputText != null -> null
    nonErrorOutputs.any { it is JupyterDisplayDataOutput && it.data.items.any() } -> {
      val hasImages = nonErrorOutputs
        .filterIsInstance<JupyterDisplayDataOutput>()
        .any { output -> IMAGE_MIME_TYPES.any { mime -> output.data.has(mime) } }
      if (hasImages) "[image output]" else "[non-text output]"
    }
    else -> null
  }

  return buildString {
    append("<cell id=\"$cellId\"$typeAttr$countAttr>")
    append(cell.source.trimEnd())
    append("</cell id=\"$cellId\">").append('\n')

    // Error text takes priority, so a cell with errors shows neither its regular output nor a
    // hint.
    if (!errors.isNullOrBlank()) {
      append('\n')
      append(errors)
    } else if (combinedOutputText != null) {
      // With the default limits, 2,500 chars of output keep the first and last 1,000 chars, with a
      // marker saying 500 were skipped, followed by the readNotebook note.
      val truncated = combinedOutputText.length > outputHeadLimit + outputTailLimit
      append('\n')
      append(truncateHeadTail(combinedOutputText, outputHeadLimit, outputTailLimit))
      if (truncated) {
        append('\n')
        append('\n')
        append("Output truncated. Use readNotebook with cell_id=\"$cellId\" to read the full output.")
      }
    } else if (nonTextHint != null) {
      append('\n')
      append(nonTextHint)
    }
  }.trimEnd()
}

private fun truncateHeadTail(text: String, head: Int, tail: Int): String {
  // Text at or below head + tail is returned unchanged, so the marker never reports a zero or
  // negative count.
  if (text.length <= head + tail) return text
  val skipCount = text.length - head - tail
  return text.take(head) +
    "\n" + SKIP_MARKER_PREFIX + skipCount + SKIP_MARKER_SUFFIX + "\n" +
    text.takeLast(tail)
}
