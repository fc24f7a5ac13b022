package com.intellij.python.pro.rust.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/**
 * A PyO3 item of a Rust source: its kind, its Rust and Python names, the Rust type that it belongs
 * to (for methods and fields), and where its Rust name stands.
 */
class Pyo3RustItem(
  val kind: Kind,
  val rustName: String,
  val pythonName: String,
  val owner: String?,
  val file: VirtualFile,
  val offset: Int,
  project: Project,
) {
  enum class Kind { MODULE, CLASS, FUNCTION, METHOD, FIELD }

  /** The item in its file, as a navigation target. */
  val element: PsiElement = object : PsiElement {
    override fun getProject(): Project = project

    override fun getContainingFile(): PsiFile? = PsiManager.getInstance(project).findFile(file)

    override fun getTextOffset(): Int = offset
  }
}

/**
 * Finds the PyO3 items in the project's Rust sources (`*.rs` files, build output aside) by their
 * attributes: `#[pymodule]`, `#[pyfunction]`, `#[pyclass]` with its `#[pyo3(get)]`/`#[pyo3(set)]`
 * fields, and the functions of `#[pymethods]` blocks. `name = "..."` gives the Python name.
 */
internal class Pyo3AnnotationVfsScanner(private val project: Project) {
  val items: List<Pyo3RustItem> by lazy { project.guessProjectDir()?.let { rustFiles(it) }.orEmpty().flatMap { scan(it) } }

  val isEmpty: Boolean get() = items.isEmpty()

  private fun rustFiles(dir: VirtualFile): List<VirtualFile> = dir.children.flatMap {
    when {
      it.isDirectory -> if (it.name == "target" || it.name.startsWith(".")) emptyList() else rustFiles(it)
      it.extension == "rs" -> listOf(it)
      else -> emptyList()
    }
  }

  private fun scan(file: VirtualFile): List<Pyo3RustItem> {
    val text = String(file.contentsToByteArray(), file.charset)
    val items = mutableListOf<Pyo3RustItem>()
    fun add(kind: Pyo3RustItem.Kind, name: MatchGroup, attributes: String, owner: String?, shift: Int) {
      val pythonName = NAME.find(attributes)?.groupValues?.get(1) ?: name.value
      items += Pyo3RustItem(kind, name.value, pythonName, owner, file, shift + name.range.first, project)
    }
    for (match in ITEM.findAll(text)) {
      val name = match.groups[4]!!
      val attributes = match.groupValues[2] + match.groupValues[3]
      val body = body(text, match.range.last + 1)
      when (match.groupValues[1]) {
        "pymodule" -> add(Pyo3RustItem.Kind.MODULE, name, attributes, null, 0)
        "pyfunction" -> add(Pyo3RustItem.Kind.FUNCTION, name, attributes, null, 0)
        "pyclass" -> {
          add(Pyo3RustItem.Kind.CLASS, name, attributes, null, 0)
          for (field in FIELD.findAll(body?.second.orEmpty()).filter { ACCESSOR.containsMatchIn(it.groupValues[1]) }) {
            add(Pyo3RustItem.Kind.FIELD, field.groups[2]!!, field.groupValues[1], name.value, body!!.first)
          }
        }
        "pymethods" -> for (method in METHOD.findAll(body?.second.orEmpty())) {
          val before = body!!.second.substring(0, method.range.first)
          if (before.count { it == '{' } == before.count { it == '}' }) add(Pyo3RustItem.Kind.METHOD, method.groups[2]!!, method.groupValues[1], name.value, body.first)
        }
      }
    }
    return items
  }

  /** The text between the braces of the item's body that follows [from], and where it starts; none for `struct A;` or `struct A(..);`. */
  private fun body(text: String, from: Int): Pair<Int, String>? {
    val open = text.indexOfAny(charArrayOf('{', ';', '('), from).takeIf { it >= 0 && text[it] == '{' } ?: return null
    var depth = 0
    for (i in open until text.length) {
      if (text[i] == '{') depth++
      if (text[i] == '}' && --depth == 0) return open + 1 to text.substring(open + 1, i)
    }
    return null
  }

  private companion object {
    private const val VISIBILITY = """(?:pub(?:\([^)]*\))?\s+)?"""
    val ITEM = Regex("""#\[(pymodule|pyfunction|pyclass|pymethods)(\([^\]]*\))?\]((?:\s*#\[[^\]]*\])*)\s*$VISIBILITY(?:struct|enum|fn|impl|mod)\s+(\w+)""")
    val FIELD = Regex("""#\[pyo3\(([^)]*)\)\]\s*$VISIBILITY(\w+)\s*:""")
    val METHOD = Regex("""((?:#\[[^\]]*\]\s*)*)$VISIBILITY(?:fn)\s+(\w+)""")
    val ACCESSOR = Regex("""\b(get|set)\b""")
    val NAME = Regex("""name\s*=\s*"([^"]+)"""")
  }
}
