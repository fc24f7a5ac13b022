// Stand-in for the local daemon's remote-development endpoint model: only what this project calls.
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

sealed interface RemDevPrepareAndLaunchIdeRequest {
  data class RemDevPrepareAndLaunchIdeStartRequest(val productCode: String, val buildNumber: String, val projectPath: String?) : RemDevPrepareAndLaunchIdeRequest

  data class RemDevPrepareAndLaunchIdeDecision(val decision: String) : RemDevPrepareAndLaunchIdeRequest
}

sealed interface RemDevPrepareAndLaunchIdeResponse {
  data class RemDevPrepareAndLaunchIdeStateUpdate(val progress: Double, val state: DaemonChannelStateModel) : RemDevPrepareAndLaunchIdeResponse

  data class RemDevPrepareAndLaunchIdeAsk(val scenario: String, val ideName: String, val buildNumber: String) : RemDevPrepareAndLaunchIdeResponse

  data class RemDevPrepareAndLaunchIdeFinished(val buildNumber: String) : RemDevPrepareAndLaunchIdeResponse

  data class RemDevPrepareAndLaunchIdeError(val error: String) : RemDevPrepareAndLaunchIdeResponse

  data class FrontendDownloadProgress(val progress: Double, val step: FrontendDownloadProgressStep) : RemDevPrepareAndLaunchIdeResponse

  data class FrontendDownloadError(val error: FrontendDownloadErrorType) : RemDevPrepareAndLaunchIdeResponse
}

enum class DaemonChannelStateModel {
  NoMessage, ApplyingPatches, Cancelling, Configuring, Downloading, Installing, Restarting, Uninstalling, Unpacking, Verifying,
}

sealed interface FrontendDownloadProgressStep {
  data object CheckingExistingInstallationStep : FrontendDownloadProgressStep
  data object DownloadingArchiveStep : FrontendDownloadProgressStep
  data object ExtractingArchiveStep : FrontendDownloadProgressStep
  data object VerifyingArchiveStep : FrontendDownloadProgressStep
  data class Unknown(val step: String) : FrontendDownloadProgressStep
}

sealed interface FrontendDownloadErrorType {
  data class ArchiveExtractionError(val archivePath: String) : FrontendDownloadErrorType
  data class ArchiveVerificationError(val archivePath: String) : FrontendDownloadErrorType
  data class ArtifactNotFoundError(val url: String) : FrontendDownloadErrorType
  data class FileModificationError(val path: String) : FrontendDownloadErrorType
  data class ManifestGenerationError(val path: String) : FrontendDownloadErrorType
  data class NetworkError(val url: String) : FrontendDownloadErrorType
  data class TimeoutError(val url: String) : FrontendDownloadErrorType
  data class UnexpectedHttpStatusError(val url: String, val statusCode: Int) : FrontendDownloadErrorType
  data class UnsupportedArchiveFormatError(val archivePath: String) : FrontendDownloadErrorType
  data object UnexpectedError : FrontendDownloadErrorType
  data class Unknown(val type: String) : FrontendDownloadErrorType
}

sealed interface OpenWorkspaceClientMessage

sealed interface OpenWorkspaceDaemonMessage {
  data class OpenWorkspaceProgress(val completed: Long, val estimated: Long) : OpenWorkspaceDaemonMessage
  data class OpenWorkspaceAuthRequest(val promptId: String) : OpenWorkspaceDaemonMessage
  data object OpenWorkspaceSuccess : OpenWorkspaceDaemonMessage
  data class OpenWorkspaceError(val error: String) : OpenWorkspaceDaemonMessage
  data class Unknown(val type: String) : OpenWorkspaceDaemonMessage
}

sealed interface ConnectSessionClientMessage

sealed interface ConnectSessionDaemonMessage {
  data class ConnectSessionProgress(val message: String) : ConnectSessionDaemonMessage
  data class ConnectSessionWarning(val message: String) : ConnectSessionDaemonMessage
  data class ConnectSessionFatalError(val message: String) : ConnectSessionDaemonMessage
  data object ConnectSessionConnected : ConnectSessionDaemonMessage
}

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
