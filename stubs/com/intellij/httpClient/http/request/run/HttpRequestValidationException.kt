// Stand-in for the HTTP client's HttpRequestValidationException: only what this project calls.
package com.intellij.httpClient.http.request.run

class HttpRequestValidationException(message: String) : Exception(message)
