// Stand-in for the LLM gateway client's stream errors: only what this project calls.
package ai.grazie.model.cloud.sse.continuous

sealed class ContinuousSSEException(message: String) : RuntimeException(message) {
  class Error(val errorMessage: String) : ContinuousSSEException(errorMessage)
}
