// Stand-in for the HTTP client's HttpRequest PSI: only what this project calls. One request of a
// .http file: its method and its target (the URL as written, variables unresolved).
package com.intellij.httpClient.http.request.psi

import com.intellij.psi.PsiElement

interface HttpRequest : PsiElement {
  fun getHttpMethod(): String

  fun getRequestTarget(): String
}
