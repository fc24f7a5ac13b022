package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest

/** A gRPC request of a .http file (`GRPC <host:port>/<package.Service>/<Method>`), its variables substituted. */
class GrpcRequest(val URL: String)

internal fun assembleRequestInput(httpRequestPsi: HttpRequest, substitutor: HttpRequestVariableSubstitutor): GrpcRequest =
  GrpcRequest(substitutor.getValue(httpRequestPsi.getRequestTarget()).trim())
