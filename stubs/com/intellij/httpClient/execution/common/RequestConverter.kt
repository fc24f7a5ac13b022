// Stand-in for the HTTP client's RequestConverter: only what this project calls. Turns the PSI of
// one request of a .http file into the request that the client runs, and back into text.
package com.intellij.httpClient.execution.common

import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.psi.SmartPsiElementPointer

abstract class RequestConverter<T : Any> {
  abstract fun getRequestType(): Class<T>

  abstract fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>, substitutor: HttpRequestVariableSubstitutor): T

  abstract fun toExternalFormInner(request: T, fileName: String?): String

  abstract fun toActualRequestInner(requestContext: T): String
}
