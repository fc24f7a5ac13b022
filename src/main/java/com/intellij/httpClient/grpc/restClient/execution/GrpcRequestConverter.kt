/*
 * Turns HTTP-client request PSI into GrpcRequest objects and renders them as text.
 * psiToCommonRequest resolves the smart pointer and passes the element to assembleRequestInput;
 * both text forms are "GRPC " plus the URL.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.psi.SmartPsiElementPointer

class GrpcRequestConverter : RequestConverter<GrpcRequest>() {

  override fun toExternalFormInner(request: GrpcRequest, fileName: String?): String {
    return "GRPC ${request.URL}"
  }

  override fun toActualRequestInner(requestContext: GrpcRequest): String {
    // The actual-request text reuses the external form; the file name is passed as null because
    // toExternalFormInner ignores it.
    return toExternalFormInner(requestContext, null)
  }

  override fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>,
                                  substitutor: HttpRequestVariableSubstitutor
  ): GrpcRequest {
    // A smart pointer yields null once its PSI element is gone, which surfaces here as a
    // validation error.
    val httpRequestPsi = requestPsiPointer.element ?: throw HttpRequestValidationException(GrpcBundle.message("dialog.message.unable.to.access.request"))
    return assembleRequestInput(httpRequestPsi, substitutor)
  }

  override fun getRequestType(): Class<GrpcRequest> {
    return GrpcRequest::class.java
  }
}
