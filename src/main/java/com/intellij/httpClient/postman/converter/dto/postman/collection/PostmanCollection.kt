/*
 * Reads the parts of Postman collection and response JSON that the conversion uses, tolerating
 * missing fields. A request is either a bare URL string or an object with a method, URL, enabled
 * headers and a raw body. A response's original request is parsed the same way.
 */
package com.intellij.httpClient.postman.converter.dto.postman.collection

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile

/** The parts of a Postman v2.1 collection (or environment) that the conversion reads. */
internal class PostmanUrl(val raw: String)

internal sealed class PostmanRequest {
  class RequestString(val value: String) : PostmanRequest()

  class RequestObject(val method: String, val url: PostmanUrl?, val headers: List<Pair<String, String>>, val body: String?) : PostmanRequest()

  companion object {
    fun from(json: JsonElement?): PostmanRequest? = when {
      json == null || json.isJsonNull -> null
      json.isJsonPrimitive -> RequestString(json.asString)
      else -> with(json.asJsonObject) {
        // The url field may be a plain string or an object whose raw field holds the text. An
        // object without raw gives an empty URL.
        val url = get("url")?.let { PostmanUrl(if (it.isJsonPrimitive) it.asString else it.asJsonObject.string("raw").orEmpty()) }
        // A missing method becomes GET. Only a raw body is read, so any other body gives null.
        RequestObject(string("method") ?: "GET", url, headers(), getAsJsonObject("body")?.string("raw"))
      }
    }
  }
}

internal class PostmanResponse(val name: String?, val code: Int?, val body: String?, val originalRequest: PostmanRequest?,
                               val headers: List<Pair<String, String>>, val previewLanguage: String?) {
  companion object {
    fun from(json: JsonObject): PostmanResponse = with(json) {
      PostmanResponse(string("name"), get("code")?.asInt, string("body"), PostmanRequest.from(get("originalRequest")), headers(),
                      string("_postman_previewlanguage"))
    }
  }
}

/**
 * Objects, arrays and JSON null give null instead of throwing.
 */
internal fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** The enabled headers. */
private fun JsonObject.headers(): List<Pair<String, String>> = getAsJsonArray("header")?.map { it.asJsonObject }
  ?.filter { it.get("disabled")?.asBoolean != true }?.map { it.string("key").orEmpty() to it.string("value").orEmpty() }.orEmpty()

/** The file's JSON object; null when it holds none. */
internal fun parseJson(file: VirtualFile): JsonObject? =
  runCatching { JsonParser.parseString(String(file.contentsToByteArray(), file.charset)).asJsonObject }.getOrNull()
