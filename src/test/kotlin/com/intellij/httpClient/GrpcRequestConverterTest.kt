/*
 * Converts a GRPC request from HTTP client PSI into the common request form and back to text, with
 * {{port}} filled in from the substitutor's map. The PSI is a minimal object reached through a
 * SmartPsiElementPointer lambda, and a pointer that yields null models an element no longer in the
 * file.
 */
package com.intellij.httpClient

import com.intellij.httpClient.grpc.restClient.execution.GrpcRequestConverter
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.psi.SmartPsiElementPointer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrpcRequestConverterTest {
  private val substitutor = HttpRequestVariableSubstitutor(mapOf("port" to "50051"))

  @Test
  fun `a GRPC request round-trips, and a dead element is a validation error`() {
    val psi = object : HttpRequest {
      override fun getHttpMethod() = "GRPC"
      override fun getRequestTarget() = "localhost:{{port}}/pkg.Svc/M"
      override fun getProject() = TODO()
    }
    val converter = GrpcRequestConverter()
    // The pointer returns the fake request, and the substitutor fills in port during conversion.
    val request = converter.psiToCommonRequest(SmartPsiElementPointer { psi }, substitutor)
    // Both the external form and the actual request carry the substituted port.
    assertEquals("GRPC localhost:50051/pkg.Svc/M", converter.toExternalFormInner(request, "requests.http"))
    assertEquals("GRPC localhost:50051/pkg.Svc/M", converter.toActualRequestInner(request))

    // A pointer whose element is gone raises HttpRequestValidationException with the message
    // checked below.
    val e = assertThrows<HttpRequestValidationException> { converter.psiToCommonRequest(SmartPsiElementPointer { null }, substitutor) }
    assertEquals("Unable to access the request: it is no longer in the file", e.message)
  }
}
