/*
 * Starts an IDE on an SSH host through a local daemon and runs the daemon's prepare-and-launch
 * conversation until it ends. startIDE builds the SSH connection info on a background dispatcher
 * and opens a daemon SSH connection. It then passes the daemon's response and request channels to
 * handlePrepareAndLaunch inside a raw progress step. That loop sends one start request and reads
 * responses in arrival order: progress updates go to the reporter, questions become modal dialogs
 * whose decision string is sent back, and finish or error responses show a dialog and stop the
 * loop. The toMessage overloads and askDetails turn daemon values into localized text.
 */
package com.intellij.platform.daemon.connection.ssh.panels

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.MessageConstants
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.daemon.client.DaemonProvider
import com.intellij.platform.daemon.connection.DaemonConnectionBundle
import com.intellij.platform.daemon.connection.ssh.DaemonSshClient
import com.intellij.platform.daemon.connection.ssh.toSshConnectionInfo
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.PlatformUtils
import com.jetbrains.app.daemon.endpoints.remDev.client.ws.daemonRemDevWsApi
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonChannelStateModel
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadErrorType
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadProgressStep
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.FrontendDownloadError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.FrontendDownloadProgress
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeAsk
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeFinished
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeStateUpdate
import java.util.concurrent.CancellationException
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

private val logger = logger<RemDevStarter>()

object RemDevStarter {
  // One question scenario as shown to the user; yesDecision and noDecision are the words sent back
  // to the daemon, and noText and noDecision are both null for scenarios with a single choice,
  // which makes showAskDialog fall back to an OK/Cancel dialog.
  private data class AskDetails(
    val message: String,
    val yesText: String,
    val yesDecision: String,
    val noText: String?,
    val noDecision: String?,
  )

  // Suspends until the daemon conversation ends; a null sshConfig or a failed connection throws
  // IllegalStateException before any progress step is opened.
  suspend fun startIDE(sshConfig: SshConfig?, remoteProjectPath: String?, parentComponent: JComponent) {
    val projectConfig = checkNotNull(sshConfig) { "SSH config is not specified" }
    val daemonClient = DaemonProvider.await()

    /**
     * Credential copying and conversion run on Dispatchers.Default, so the caller's context is not
     * blocked while the SSH config is resolved.
     */
    val sshConnectionInfo = withContext(Dispatchers.Default) {
      projectConfig.copyToCredentials().toSshConnectionInfo()
    }

    val connectionResult = DaemonSshClient.getInstance().initializeConnection(sshConnectionInfo)

    /**
     * Only a Success result yields a handle; Failure carries no details, so the error message is
     * generic.
     */
    val connectionId = when (connectionResult) {
      is DaemonSshClient.ConnectionResult.Success -> connectionResult.connectionHandle
      DaemonSshClient.ConnectionResult.Failure -> {
        error("Failed to initialize SSH connection")
      }
    }

    /**
     * use closes the step when the block exits, on success, error or cancellation; the step's
     * reporter is passed down so the loop's updates show in this step.
     */
    internalCurrentStepAsRaw().use { step ->
      val reporter = step.reporter

      val remDevStarterApi = daemonRemDevWsApi(daemonClient)
      // The conversation lasts as long as this lambda runs; returning from handlePrepareAndLaunch
      // ends the exchange.
      remDevStarterApi.prepareAndLaunchIde(connectionId) { incomingResponses, outgoingRequests ->
        handlePrepareAndLaunch(incomingResponses, outgoingRequests, reporter, remoteProjectPath, parentComponent)
      }
    }
  }

  private suspend fun handlePrepareAndLaunch(
    incomingResponses: ReceiveChannel<RemDevPrepareAndLaunchIdeResponse>,
    outgoingRequests: SendChannel<RemDevPrepareAndLaunchIdeRequest>,
    reporter: RawProgressReporter,
    remoteProjectPath: String?,
    parentComponent: JComponent,
  ) {
    // For an unsupported product, getToolboxToolId has already logged an error, and this returns
    // without sending anything even though the SSH connection is already open.
    val ideProductCode = getToolboxToolId() ?: return
    val appInfo = ApplicationInfo.getInstance()
    // A forced build replaces the running IDE's build in both the start request and the
    // update_or_use question text.
    val forcedBuildNumber = getForcedBuildNumber()
    val buildNumber = forcedBuildNumber ?: appInfo.build.asStringWithoutProductCode()

    // The start request must go out first; the loop below only reacts to what the daemon sends
    // after it.
    outgoingRequests.send(
      RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest(
        ideProductCode,
        buildNumber,
        remoteProjectPath
      )
    )
    // Ends on the first finish or error response, or silently if the daemon closes the channel
    // without sending one.
    for (response in incomingResponses) {
      when (response) {
        is RemDevPrepareAndLaunchIdeStateUpdate -> {
          // The fraction is always updated, but the text changes only when toMessage gives a
          // value, so NoMessage keeps the previous text.
          reporter.fraction(response.progress)
          toMessage(response.state)?.let { reporter.text(it) }
        }
        is RemDevPrepareAndLaunchIdeAsk -> {
          // Shows a modal dialog, so no further responses are read until the user answers;
          // choosing Cancel throws CancellationException out of this loop.
          val decision = handleAsk(response, buildNumber, parentComponent)
          if (decision != null) {
            outgoingRequests.send(RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision(decision))
          }
        }
        is RemDevPrepareAndLaunchIdeFinished -> {
          // The dialog is shown on the EDT and blocks the loop until it is dismissed, so the
          // terminal return comes after the user closes it.
          withContext(Dispatchers.EDT) {
            Messages.showInfoMessage(
              parentComponent,
              DaemonConnectionBundle.message("ssh.remdev.launch.success.message", response.buildNumber),
              DaemonConnectionBundle.message("ssh.remdev.launch.success.title")
            )
          }
          // Returns at once; any responses still queued are not read.
          return
        }
        is RemDevPrepareAndLaunchIdeError -> {
          withContext(Dispatchers.EDT) {
            Messages.showErrorDialog(
              parentComponent,
              response.error,
              DaemonConnectionBundle.message("ssh.remdev.launch.error.title")
            )
          }
          return
        }
        is FrontendDownloadProgress -> {
          reporter.fraction(response.progress)
          toMessage(response.step)?.let { reporter.text(it) }
        }
        is FrontendDownloadError -> {
          withContext(Dispatchers.EDT) {
            Messages.showErrorDialog(
              parentComponent,
              toMessage(response.error),
              DaemonConnectionBundle.message("ssh.remdev.launch.error.title")
            )
          }
          return
        }
      }
    }
  }

  // A null result means the reporter keeps its current text; the else branch sends any value
  // without a case here to that path too.
  private fun toMessage(model: DaemonChannelStateModel): String? = when (model) {
    DaemonChannelStateModel.ApplyingPatches -> DaemonConnectionBundle.message("ssh.backend.deploy.state.applying.patches")
    DaemonChannelStateModel.Cancelling -> DaemonConnectionBundle.message("ssh.backend.deploy.state.cancelling")
    DaemonChannelStateModel.Configuring -> DaemonConnectionBundle.message("ssh.backend.deploy.state.configuring")
    DaemonChannelStateModel.Downloading -> DaemonConnectionBundle.message("ssh.backend.deploy.state.downloading")
    DaemonChannelStateModel.Installing -> DaemonConnectionBundle.message("ssh.backend.deploy.state.installing")
    DaemonChannelStateModel.Restarting -> DaemonConnectionBundle.message("ssh.backend.deploy.state.restarting")
    DaemonChannelStateModel.Uninstalling -> DaemonConnectionBundle.message("ssh.backend.deploy.state.uninstalling")
    DaemonChannelStateModel.Unpacking -> DaemonConnectionBundle.message("ssh.backend.deploy.state.unpacking")
    DaemonChannelStateModel.Verifying -> DaemonConnectionBundle.message("ssh.backend.deploy.state.verifying")
    DaemonChannelStateModel.NoMessage -> null
    else -> null
  }

  private suspend fun handleAsk(
    ask: RemDevPrepareAndLaunchIdeAsk,
    requestedBuild: String?,
    parentComponent: JComponent
  ): String? {
    // ModalityState.any() lets the dialog appear on the EDT even while another modal dialog, such
    // as a progress dialog, is open.
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val askDetails = askDetails(ask, requestedBuild)
      val answer = showAskDialog(
        DaemonConnectionBundle.message("ssh.remdev.launch.question"),
        askDetails.message,
        askDetails.yesText,
        askDetails.noText,
        parentComponent
      )

      // Closing the dialog or pressing Cancel gives neither YES nor NO; cancel marks this scope
      // cancelled and ensureActive then throws, so the null below is never returned and
      // cancellation propagates out of handleAsk.
      when (answer) {
        Messages.YES -> askDetails.yesDecision
        Messages.NO -> askDetails.noDecision
        else -> {
          cancel(CancellationException("User decided to cancel ${ask.scenario}"))
          ensureActive()
          // unreachable
          null
        }
      }
    }
  }

  // With noText null, only OK or Cancel can be chosen, so the result is YES or CANCEL and never
  // NO; otherwise all three results are possible.
  @MessageConstants.YesNoCancelResult
  fun showAskDialog(
    @NlsContexts.DialogTitle title: String,
    @NlsContexts.DialogMessage message: String,
    @NlsContexts.Button yesText: String,
    @NlsContexts.Button noText: String?,
    parentComponent: JComponent
  ): Int {
    return if (noText == null) {
      val confirmed = MessageDialogBuilder.okCancel(title, message).yesText(yesText).ask(parentComponent)
      if (confirmed) Messages.YES else Messages.CANCEL
    }
    else {
      MessageDialogBuilder.yesNoCancel(title, message)
        .yesText(yesText)
        .noText(noText)
        .show(parentComponent)
    }
  }

  private fun askDetails(
    ask: RemDevPrepareAndLaunchIdeAsk,
    requestedBuild: String?
  ): AskDetails {
    // Scenario strings must match the daemon's exactly; an unknown one throws inside the EDT block
    // and ends the exchange. For "update_or_use", Yes sends "update" and No sends "use"; only that
    // scenario puts requestedBuild into its message. "stop_or_install" and "only_stop" both send
    // "update" for Yes, and "only_stop" has no No option.
    return when (ask.scenario) {
      "update_or_install" -> AskDetails(
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.old.ide.message", ask.ideName, ask.buildNumber),
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.update"),
        "update",
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.install.requested"),
        "install"
      )
      "update_or_use" -> {

        AskDetails(
          DaemonConnectionBundle.message("ssh.backend.deploy.ask.update.or.not.message", ask.ideName, ask.buildNumber, requestedBuild),
          DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.update"),
          "update",
          DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.use.remote"),
          "use"
        )
      }
      "stop_or_install" -> AskDetails(
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.stop.running.message", ask.ideName, ask.buildNumber),
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.stop.and.update"),
        "update",
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.install.requested"),
        "install"
      )
      "only_stop" -> AskDetails(
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.stop.running.message", ask.ideName, ask.buildNumber),
        DaemonConnectionBundle.message("ssh.backend.deploy.ask.option.stop.and.update"),
        "update",
        null,
        null
      )
      else -> error("Unknown scenario: ${ask.scenario}")
    }
  }

  // This when has no else branch, so it must name every error type to compile; each message
  // includes the path, url or status code carried by that error.
  private fun toMessage(errorType: FrontendDownloadErrorType): String {
    return when (errorType) {
      is FrontendDownloadErrorType.ArchiveExtractionError -> DaemonConnectionBundle.message("jbc.download.error.archive.extraction", errorType.archivePath)
      is FrontendDownloadErrorType.ArchiveVerificationError -> DaemonConnectionBundle.message("jbc.download.error.archive.verification", errorType.archivePath)
      is FrontendDownloadErrorType.ArtifactNotFoundError -> DaemonConnectionBundle.message("jbc.download.error.artifact.not.found", errorType.url)
      is FrontendDownloadErrorType.FileModificationError -> DaemonConnectionBundle.message("jbc.download.error.file.modification", errorType.path)
      is FrontendDownloadErrorType.ManifestGenerationError -> DaemonConnectionBundle.message("jbc.download.error.manifest.generation", errorType.path)
      is FrontendDownloadErrorType.NetworkError -> DaemonConnectionBundle.message("jbc.download.error.network", errorType.url)
      is FrontendDownloadErrorType.TimeoutError -> DaemonConnectionBundle.message("jbc.download.error.timeout", errorType.url)
      is FrontendDownloadErrorType.UnexpectedHttpStatusError -> DaemonConnectionBundle.message("jbc.download.error.http.status", errorType.url, errorType.statusCode)
      is FrontendDownloadErrorType.UnsupportedArchiveFormatError -> DaemonConnectionBundle.message("jbc.download.error.unsupported.archive.format", errorType.archivePath)
      // UnexpectedError is matched by identity, not with is, because it is a single object and
      // carries no fields.
      FrontendDownloadErrorType.UnexpectedError -> DaemonConnectionBundle.message("jbc.download.error.unexpected")
      is FrontendDownloadErrorType.Unknown -> DaemonConnectionBundle.message("jbc.download.error.unknown")
    }
  }

  // Unknown steps give null, so download progress keeps the last step text while the fraction
  // still moves.
  private fun toMessage(step: FrontendDownloadProgressStep): String? {
    return when (step) {
      FrontendDownloadProgressStep.CheckingExistingInstallationStep -> DaemonConnectionBundle.message("jbc.download.step.checking.existing")
      FrontendDownloadProgressStep.DownloadingArchiveStep -> DaemonConnectionBundle.message("jbc.download.step.downloading")
      FrontendDownloadProgressStep.ExtractingArchiveStep -> DaemonConnectionBundle.message("jbc.download.step.extracting")
      FrontendDownloadProgressStep.VerifyingArchiveStep -> DaemonConnectionBundle.message("jbc.download.step.verifying")
      is FrontendDownloadProgressStep.Unknown -> null
    }
  }

  // Checks run in order and the first match wins; Python-based products are told apart by their
  // platform prefix and not by a helper. Any other product logs an error and gives null, which
  // stops the launch.
  private fun getToolboxToolId(): String? {
    return when {
      PlatformUtils.isIdeaUltimate() -> "IDEA-U"
      PlatformUtils.isRubyMine() -> "RubyMine"
      PlatformUtils.isWebStorm() -> "WebStorm"
      PlatformUtils.isPhpStorm() -> "PhpStorm"
      PlatformUtils.getPlatformPrefix() == "Python" -> "PyCharm-P"
      PlatformUtils.isCLion() -> "CLion"
      PlatformUtils.isDataGrip() -> "datagrip"
      PlatformUtils.isRider() -> "Rider"
      PlatformUtils.isGoIde() -> "Goland"
      PlatformUtils.isRustRover() -> "RustRover"
      else -> {
        logger.error("Unsupported IDE for in-IDE RD: prefix=${PlatformUtils.getPlatformPrefix()}")
        null
      }
    }
  }

  private fun getForcedBuildNumber(): String? {
    // The system property overrides the build sent to the daemon; e.g. " 241.1 " becomes "241.1",
    // while a blank or whitespace-only value counts as unset and falls back to the running IDE's
    // build.
    val forced = System.getProperty("jetbrainsd.new.connection.flow.backend.build.number")
    return forced?.trim()?.takeIf { it.isNotEmpty() }
  }
}
