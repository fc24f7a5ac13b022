// Stand-in for the local daemon's SSH endpoint model: only what this project calls.
package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

data class SshConnectionInfo(val host: String, val port: Int, val user: String?)

sealed interface PromptEvent {
  data class PromptRequestEvent(val request: PromptRequest) : PromptEvent
  data class PromptErrorEvent(val error: PromptError) : PromptEvent
  data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent
}

sealed interface PromptRequest {
  data class PasswordPrompt(val promptId: String, val originalPrompt: String, val host: String) : PromptRequest
  data class PassphrasePrompt(val promptId: String, val privateKeyPath: String, val originalPrompt: String) : PromptRequest
  data class FingerprintPrompt(val promptId: String, val originalPrompt: String, val host: String, val fingerprint: String) : PromptRequest
  data class GenericPrompt(val promptId: String, val originalPrompt: String) : PromptRequest
  data class SshAddPrompt(val keyPath: String, val promptId: String) : PromptRequest
}

sealed interface PromptError {
  data class AuthError(val message: String, val promptId: String) : PromptError
  data class SshAddError(val keyPath: String, val error: String) : PromptError
}

data class PromptCancel(val promptId: String)

data class PromptResponse(val promptId: String, val answer: PromptAnswer)

sealed interface PromptAnswer {
  data class AuthAnswer(val action: String, val value: String?) : PromptAnswer
  data class FingerprintAnswer(val answer: Boolean) : PromptAnswer
  data class SshAddAnswer(val answer: Boolean) : PromptAnswer
}
