// Stand-in for the notebook plug-in's cell outputs (nbformat): only what this project calls.
package com.intellij.jupyter.core.jupyter.nbformat.outputs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode

enum class JupyterOutputType(val jsonName: String) { STREAM("stream"), DISPLAY_DATA("display_data"), EXECUTE_RESULT("execute_result"), ERROR("error") }

sealed class JupyterOutput(val outputType: JupyterOutputType)

class JupyterStreamOutput(val name: String, val textForCopy: String) : JupyterOutput(JupyterOutputType.STREAM)

class JupyterDisplayDataOutput(outputType: JupyterOutputType, val data: JupyterMimeBundle) : JupyterOutput(outputType)

class JupyterErrorOutput(val ename: String, val evalue: String) : JupyterOutput(JupyterOutputType.ERROR)

class JupyterMimeBundle(private val node: JsonNode) {
  val items: List<Pair<String, String>> get() = node.properties().map { (mime, value) -> mime to text(value) }

  val textPlain: String? get() = node.get("text/plain")?.let { text(it) }

  fun has(mimeType: String): Boolean = node.has(mimeType)

}

private fun text(value: JsonNode): String = if (value.isArray) value.joinToString("") { it.asText() } else value.asText()

class JupyterOutputs(val outputs: List<JupyterOutput>) {
  companion object {
    fun of(array: ArrayNode): JupyterOutputs = JupyterOutputs(array.mapNotNull { node ->
      when (node.path("output_type").asText()) {
        "stream" -> JupyterStreamOutput(node.path("name").asText(), text(node.path("text")))
        "display_data" -> JupyterDisplayDataOutput(JupyterOutputType.DISPLAY_DATA, JupyterMimeBundle(node.path("data")))
        "execute_result" -> JupyterDisplayDataOutput(JupyterOutputType.EXECUTE_RESULT, JupyterMimeBundle(node.path("data")))
        "error" -> JupyterErrorOutput(node.path("ename").asText(), node.path("evalue").asText())
        else -> null
      }
    })
  }
}
