// Stand-in for the HTTP client's HttpRequestVariableSubstitutor: only what this project calls.
// Replaces each {{name}} of a request's text by the variable's value; unknown names stay.
package com.intellij.httpClient.http.request

class HttpRequestVariableSubstitutor(private val variables: Map<String, String>) {
  fun getValue(text: String): String = Regex("\\{\\{\\s*([^}\\s]+)\\s*}}").replace(text) { variables[it.groupValues[1]] ?: it.value }
}
