package com.intellij.httpClient.postman.converter.dto.httpClient

import com.intellij.httpClient.postman.HttpUrl

/** A saved response that a request of the .http file refers to: its path from the .http file and the URL it answered. */
internal class HttpResponse(val path: String, val url: HttpUrl)

/** A saved response's file in the responses folder. */
internal class HttpResponseContent(val fileName: String, val content: String)

/** The .http file: its name without extension and its text. */
internal class HttpClientFileInfo(val fileName: String, val httpClientText: String)
