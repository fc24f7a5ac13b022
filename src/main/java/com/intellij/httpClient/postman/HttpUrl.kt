/*
 * Wraps request URL text for .http files, trimming it and converting Postman variable references
 * when it is built.
 */
package com.intellij.httpClient.postman

import com.intellij.httpClient.postman.converter.PostmanVariablesBuilder
import com.intellij.httpClient.postman.converter.dto.postman.collection.PostmanUrl

/** A request URL as a .http file writes it. */
internal data class HttpUrl(val text: String) {
  companion object {
    val emptyUrl: HttpUrl = HttpUrl("")
  }
}

internal fun String.toHttpUrl(): HttpUrl = HttpUrl(trim())

/**
 * A missing Postman URL gives the shared empty URL rather than null.
 */
internal fun retrieveUrl(url: PostmanUrl?, variablesBuilder: PostmanVariablesBuilder): HttpUrl =
  url?.let { variablesBuilder.convert(it.raw).toHttpUrl() } ?: HttpUrl.emptyUrl
