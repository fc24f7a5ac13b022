// Stand-in for the database framework's JDBC URL editor model: only what this project calls. A URL
// is a parser's prefix and an address, then parameters after '?' joined by '&', or after ';'
// joined by ';'.
package com.intellij.database.dataSource.url.template

interface ParametersHolder {
  fun getParameter(name: String): String?
}

interface MutableParametersHolder : ParametersHolder {
  fun setParameter(name: String, value: String?)
}

/** A driver's URL form, such as `jdbc:postgresql://`. */
class UrlParser(val prefix: String)

class UrlEditorModel(private val parsers: List<UrlParser>) : MutableParametersHolder {
  private var text = ""
  private var base = ""
  private var separator = '?'
  private val parameters = LinkedHashMap<String, String>()

  val url: String get() = text

  var isParserValid: Boolean = false
    private set

  fun setUrl(url: String) {
    text = url
  }

  /** Parses the text; the model is valid when one parser takes it whole. */
  fun commit(origin: Any?) {
    parameters.clear()
    isParserValid = parsers.any { parse(it.prefix) }
  }

  private fun parse(prefix: String): Boolean {
    if (!text.startsWith(prefix, ignoreCase = true)) return false
    val start = text.indexOfAny(charArrayOf('?', ';'), prefix.length)
    base = if (start < 0) text else text.substring(0, start)
    if (base.length == prefix.length) return false
    if (start < 0) return true
    separator = text[start]
    for (pair in text.substring(start + 1).split(if (separator == '?') '&' else ';').filter { it.isNotEmpty() }) {
      val key = pair.substringBefore('=')
      if (key.isEmpty() || '=' !in pair) return false
      parameters[key] = pair.substringAfter('=')
    }
    return true
  }

  override fun getParameter(name: String): String? = parameters.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

  override fun setParameter(name: String, value: String?) {
    val key = parameters.keys.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
    if (value == null) parameters.remove(key) else parameters[key] = value
    val joined = parameters.entries.joinToString(if (separator == '?') "&" else ";") { "${it.key}=${it.value}" }
    text = if (joined.isEmpty()) base else "$base$separator$joined"
  }
}
