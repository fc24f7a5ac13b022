/*
 * Turns saved Postman responses into response files for the HTTP client. Each body is trimmed and
 * given a file name built from the response name (or the current time) and its status code, then
 * stored in an in-memory map keyed by that name. buildResponse returns a path inside the responses
 * folder plus the URL of the request that produced the response, and getResponses later yields
 * every stored body. Identical bodies under one name share a single entry, while a different body
 * gets a generated unique name.
 */
package com.intellij.httpClient.postman.converter

import com.intellij.httpClient.postman.HttpUrl
import com.intellij.httpClient.postman.retrieveUrl
import com.intellij.httpClient.postman.toHttpUrl
import com.intellij.httpClient.postman.converter.dto.httpClient.HttpResponse
import com.intellij.httpClient.postman.converter.dto.httpClient.HttpResponseContent
import com.intellij.httpClient.postman.converter.dto.postman.collection.PostmanRequest
import com.intellij.httpClient.postman.converter.dto.postman.collection.PostmanResponse
import com.intellij.util.PathUtil
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class HttpResponseBuilder(private val variablesBuilder: PostmanVariablesBuilder, httpFileName: String) {
  /**
   * Keyed by file name with extension, so storing the same name with the same body just replaces
   * the entry.
   */
  private val httpResponses = mutableMapOf<String, HttpResponseContent>()
  private val responseNameFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss")
  private val postmanUniqueNameGenerator = PostmanUniqueNameGenerator()

  private val responsesFolder = "${httpFileName}_responses"

  fun getResponsesFolderName() = responsesFolder

  fun getResponses(): List<HttpResponseContent> = httpResponses.values.toList()

  fun buildResponse(response: PostmanResponse): HttpResponse? {
    // A response without a body produces no file and returns null.
    val rawResponseText = response.body?.trim() ?: return null

    val responsePrefix = response.name ?: responseNameFormatter.format(LocalDateTime.now())
    val statusCode = response.code ?: 200
    // For example, the name "Get User/ok." becomes "get_user_ok", and with code 404 the file name
    // starts with "get_user_ok.404".
    val adjustedResponsePrefix = responsePrefix.trim().replace(" ", "_").replace('/', '_').replace('\\', '_').removeSuffix(".").lowercase()

    val extension = getExtension(response)

    val responseName = "$adjustedResponsePrefix.$statusCode"
    val responseFullName = PathUtil.makeFileName(responseName, extension)
    val responseContent = httpResponses[responseFullName]

    // a different body under an already used file name gets a unique name
    val uniqueFileName = if (responseContent == null || responseContent.content == rawResponseText) {
      responseFullName
    } else {
      PathUtil.makeFileName(postmanUniqueNameGenerator.generateUniqueName(responseName, false), extension)
    }
    httpResponses[uniqueFileName] = HttpResponseContent(uniqueFileName, rawResponseText)
    return HttpResponse(
      "${responsesFolder}/$uniqueFileName",
      getOriginalUrl(response)
    )
  }

  private fun getOriginalUrl(response: PostmanResponse): HttpUrl {
    // A response with no original request maps to an empty URL.
    val request = response.originalRequest ?: return HttpUrl.emptyUrl
    return when (request) {
      is PostmanRequest.RequestString -> request.value.toHttpUrl()
      is PostmanRequest.RequestObject -> retrieveUrl(request.url, variablesBuilder)
    }
  }
}
