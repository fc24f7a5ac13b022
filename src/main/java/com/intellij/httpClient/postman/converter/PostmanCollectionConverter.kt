package com.intellij.httpClient.postman.converter

import com.google.gson.JsonArray
import com.intellij.httpClient.postman.converter.dto.httpClient.HttpClientFileInfo
import com.intellij.httpClient.postman.converter.dto.httpClient.HttpResponseContent
import com.intellij.httpClient.postman.converter.dto.postman.collection.PostmanRequest
import com.intellij.httpClient.postman.converter.dto.postman.collection.PostmanResponse
import com.intellij.httpClient.postman.converter.dto.postman.collection.parseJson
import com.intellij.httpClient.postman.converter.dto.postman.collection.string
import com.intellij.httpClient.postman.retrieveUrl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class HttpResponses(val folderName: String, val responses: List<HttpResponseContent>?)

/** A converted collection: the .http file, the collection's variables, and the saved responses. */
internal class PostmanCollectionConversion(val httpClientFileInfo: HttpClientFileInfo, val httpPostmanCollectionEnv: Map<String, String>,
                                           val httpResponses: HttpResponses?)

/** Turns a Postman v2.1 collection into a .http file: one request each, folders flattened, saved responses referred to with `<>`. */
internal class PostmanCollectionConverter(private val project: Project, private val collectionFile: VirtualFile) {
  /** Null when the file is no Postman collection. */
  fun convertCollection(): PostmanCollectionConversion? {
    val root = parseJson(collectionFile) ?: return null
    val name = root.getAsJsonObject("info")?.string("name") ?: return null
    val fileName = name.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
    val variables = PostmanVariablesBuilder()
    val responses = HttpResponseBuilder(variables, fileName)
    val text = StringBuilder()
    fun convert(items: JsonArray?) {
      for (item in items.orEmpty().map { it.asJsonObject }) {
        if (item.has("item")) convert(item.getAsJsonArray("item"))
        val request = PostmanRequest.from(item.get("request")) ?: continue
        text.append("### ").append(item.string("name").orEmpty()).append('\n')
        when (request) {
          is PostmanRequest.RequestString -> text.append("GET ").append(variables.convert(request.value))
          is PostmanRequest.RequestObject -> {
            text.append(request.method).append(' ').append(retrieveUrl(request.url, variables).text)
            for ((key, value) in request.headers) text.append('\n').append(key).append(": ").append(variables.convert(value))
            request.body?.let { text.append("\n\n").append(variables.convert(it)) }
          }
        }
        for (response in item.getAsJsonArray("response").orEmpty()) {
          responses.buildResponse(PostmanResponse.from(response.asJsonObject))?.let { text.append("\n\n<> ").append(it.path) }
        }
        text.append("\n\n")
      }
    }
    convert(root.getAsJsonArray("item"))
    val env = root.getAsJsonArray("variable").orEmpty().map { it.asJsonObject }.associate { it.string("key").orEmpty() to it.string("value").orEmpty() }
    return PostmanCollectionConversion(HttpClientFileInfo(fileName, text.toString()), env,
                                       HttpResponses(responses.getResponsesFolderName(), responses.getResponses()))
  }
}

/** Turns Postman's variable references into the HTTP client's: the syntax is the same, but `{{$guid}}` is `{{$uuid}}`. */
internal class PostmanVariablesBuilder {
  fun convert(text: String): String = text.replace("{{\$guid}}", "{{\$uuid}}")
}

/** Hands out `name_1`, `name_2`, … for a name; with [plainFirst], the plain name first. */
internal class PostmanUniqueNameGenerator {
  private val counts = mutableMapOf<String, Int>()

  fun generateUniqueName(name: String, plainFirst: Boolean): String {
    val count = counts.merge(name, 1, Int::plus)!!
    return if (plainFirst && count == 1) name else "${name}_${if (plainFirst) count - 1 else count}"
  }
}

/** A saved response's file extension, by its Content-Type header or else Postman's preview language; "txt" when neither tells. */
internal fun getExtension(response: PostmanResponse): String {
  val type = (response.headers.firstOrNull { it.first.equals("Content-Type", true) }?.second ?: response.previewLanguage).orEmpty().lowercase()
  return listOf("json", "xml", "html").firstOrNull { it in type } ?: "txt"
}

private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()
