// Stand-in for the notebook plug-in's notebook model (nbformat): only what this project calls. The
// notebook is its JSON, read and written through jackson; the converters run after loading and,
// on a copy, before saving.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputs
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher
import java.util.UUID
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

private val mapper = ObjectMapper()
private val PRETTY_PRINTER = DefaultPrettyPrinter(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))

class JupyterNotebook private constructor(private val root: ObjectNode) {
  val cells: MutableList<JupyterCell> = (root.remove("cells") as? ArrayNode)?.map { JupyterCell(it as ObjectNode) }.orEmpty().toMutableList()
  val listeners = JupyterNotebookListeners()
  @Volatile
  var modificationCount: Int = 0

  val languageInfo: JupyterLanguageInfo?
    get() = root.path("metadata").path("language_info").path("name").textValue()?.let { JupyterLanguageInfo(it) }

  val kernelSpec: JupyterKernelSpec?
    get() = root.path("metadata").path("kernelspec").takeIf { it.isObject }?.let { JupyterKernelSpec(it.path("language").textValue()) }

  /** Whether the format gives each cell an id: nbformat 4.5 and later. */
  val hasCellIds: Boolean get() = root.path("nbformat").asInt() > 4 || root.path("nbformat_minor").asInt() >= 5

  fun computeCells(): List<JupyterCell> = cells.toList()

  fun getCell(ordinal: Int): JupyterCell = cells[ordinal]

  /** The JSON to save: the converters work on a copy. */
  fun toJson(): String {
    val copy = JupyterNotebook(root.deepCopy().apply { putArray("cells").addAll(cells.map { it.node.deepCopy() }) })
    JupyterNotebookConverter.EP_NAME.extensionList.forEach { it.convertBeforeSave(copy) }
    val json = mapper.createObjectNode().apply {
      putArray("cells").addAll(copy.cells.map { it.node })
      setAll<ObjectNode>(copy.root)
    }
    return mapper.writer(PRETTY_PRINTER).writeValueAsString(json) + "\n"
  }

  companion object {
    fun read(text: CharSequence): JupyterNotebook = JupyterNotebook(mapper.readTree(text.toString()) as ObjectNode).also { notebook ->
      JupyterNotebookConverter.EP_NAME.extensionList.forEach { it.convertAfterLoading(notebook) }
    }
  }
}

data class JupyterLanguageInfo(val name: String)

data class JupyterKernelSpec(val language: String?)

class JupyterNotebookListeners {
  val cellExecutionListeners: EventDispatcher<CellExecutionListener> = EventDispatcher.create(CellExecutionListener::class.java)
}

class JupyterCell(val node: ObjectNode) {
  var source: String
    get() = node.path("source").let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }
    set(value) {
      node.set<JsonNode>("source", node.arrayNode().apply { value.split(LINE_ENDS).filter { it.isNotEmpty() }.forEach { add(it) } })
    }

  var cellTypeProvider: JupyterCellTypeProvider
    get() = JupyterCellTypeProvider.providerByType(JupyterCellType.entries.firstOrNull { it.jsonName == node.path("cell_type").asText() } ?: JupyterCellType.CODE)
    set(value) {
      node.put("cell_type", value.jupyterCellType.jsonName)
    }

  val cellType: JupyterCellType get() = cellTypeProvider.jupyterCellType

  val id: String? get() = node.path("id").textValue()

  val executionCount: Int? get() = node.path("execution_count").takeIf { it.isInt }?.intValue()

  val outputs: JupyterOutputs? get() = (node.get("outputs") as? ArrayNode)?.let { JupyterOutputs.of(it) }

  fun getMetadata(key: String): JsonNode? = node.path("metadata").get(key)

  fun setMetadata(key: String, value: JsonNode) {
    (node.get("metadata") as? ObjectNode ?: node.putObject("metadata")).set<JsonNode>(key, value)
  }

  fun removeMetadata(key: String) {
    (node.get("metadata") as? ObjectNode)?.remove(key)
  }

  companion object {
    private val LINE_ENDS = Regex("(?<=\n)")

    /** A new empty cell; [withId]: with a fresh id. */
    fun create(type: JupyterCellType, withId: Boolean): JupyterCell = JupyterCell(JsonNodeFactory.instance.objectNode().apply {
      if (withId) put("id", UUID.randomUUID().toString())
      put("cell_type", type.jsonName)
      putObject("metadata")
      if (type == JupyterCellType.CODE) {
        putArray("outputs")
        putNull("execution_count")
      }
      putArray("source")
    })
  }
}

/** Turns a notebook's cells into other cells after loading and back before saving. */
interface JupyterNotebookConverter {
  fun convertAfterLoading(notebook: JupyterNotebook)

  fun convertBeforeSave(notebookCopy: JupyterNotebook)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterNotebookConverter> = ExtensionPointName("com.intellij.jupyter.core.notebookConverter")
  }
}

enum class MimeType(val mimeType: String) {
  IMAGE_PNG("image/png"), IMAGE_JPG("image/jpeg"), IMAGE_SVG("image/svg+xml"), IMAGE_BMP("image/bmp"), GIF("image/gif")
}

/** The error outputs as "name: value" lines, or null when there are none. */
fun JupyterOutputs.errorMessage(): String? =
  outputs.filterIsInstance<com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterErrorOutput>().joinToString("\n") { "${it.ename}: ${it.evalue}" }.ifEmpty { null }

fun notifyNotebookChanged(notebook: JupyterNotebook) {
  notebook.modificationCount++
}
