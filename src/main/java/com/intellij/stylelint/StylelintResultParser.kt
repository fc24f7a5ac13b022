package com.intellij.stylelint

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.lang.javascript.linter.JSLinterError

/** Reads stylelint's JSON report (`-f json`). */
class StylelintResultParser {
  /** The warnings of each result, and the invalid options as problems at the file's start; null when the text is no report. */
  fun parse(text: String?): List<JSLinterError>? {
    if (text == null || !text.trimStart().startsWith("[")) return null
    return JsonParser.parseString(text).asJsonArray.map { it.asJsonObject }.flatMap { result ->
      result.objects("warnings").map {
        JSLinterError(it.get("line").asInt, it.get("column").asInt, it.get("text").asString, it.get("rule")?.asString, it.get("severity")?.asString)
      } + result.objects("invalidOptionWarnings").map { JSLinterError(1, 1, it.get("text").asString, null, "error") }
    }
  }

  private fun JsonObject.objects(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
}
