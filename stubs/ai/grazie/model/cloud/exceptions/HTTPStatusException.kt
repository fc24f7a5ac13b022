// Stand-in for the LLM gateway client's HTTP error: only what this project calls.
package ai.grazie.model.cloud.exceptions

class HTTPStatusException(message: String, val traceId: String?) : RuntimeException(message)
