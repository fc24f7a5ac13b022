/*
 * Converts prompt traffic between two parallel sets of websocket types. The remDev-side events,
 * requests, errors and cancels are turned into their ssh-side counterparts, and ssh-side responses
 * and answers are turned back into remDev types. Each converter rebuilds the target object from
 * the source's fields and delegates nested payloads to the matching overload, so one outer call
 * converts a whole event. No state is kept between calls.
 */
package com.intellij.platform.daemon.frontend.split

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest

/**
 * Keeps the wrapper kind and converts its payload through the overload for that payload's type;
 * this when has no else branch, so any new subtype of the source event stops compilation until a
 * branch is added here.
 */
internal fun com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent.toSshEvent(): PromptEvent = when (this) {
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent.PromptRequestEvent -> {
    PromptEvent.PromptRequestEvent(request.toSshEvent())
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent.PromptErrorEvent -> {
    PromptEvent.PromptErrorEvent(error.toSshEvent())
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent.PromptCancelEvent -> {
    PromptEvent.PromptCancelEvent(cancel.toSshEvent())
  }
}

/**
 * Arguments are positional, and their order differs per subtype (SshAddPrompt takes keyPath before
 * promptId), so changing a target constructor's parameter order must be mirrored here.
 */
internal fun com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.toSshEvent(): PromptRequest = when (this) {
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.PasswordPrompt -> {
    PromptRequest.PasswordPrompt(promptId, originalPrompt, host)
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.PassphrasePrompt -> {
    PromptRequest.PassphrasePrompt(promptId, privateKeyPath, originalPrompt)
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.FingerprintPrompt -> {
    PromptRequest.FingerprintPrompt(promptId, originalPrompt, host, fingerprint)
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.GenericPrompt -> {
    PromptRequest.GenericPrompt(promptId, originalPrompt)
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest.SshAddPrompt -> {
    PromptRequest.SshAddPrompt(keyPath, promptId)
  }
}

/**
 * Only AuthError carries a promptId; SshAddError is identified by keyPath and its error text
 * instead.
 */
internal fun com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptError.toSshEvent(): PromptError = when (this) {
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptError.AuthError -> {
    PromptError.AuthError(message, promptId)
  }
  is com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptError.SshAddError -> {
    PromptError.SshAddError(keyPath, error)
  }
}

internal fun com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptCancel.toSshEvent(): PromptCancel {
  return PromptCancel(promptId)
}

/**
 * Keeps the same promptId and converts the nested answer through the fromSshEvent overload below.
 */
internal fun com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse.fromSshEvent(): PromptResponse {
  return PromptResponse(promptId, answer.fromSshEvent())
}

/**
 * Each ssh answer subtype maps to the remDev subtype of the same name, copying its fields
 * unchanged.
 */
internal fun com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer.fromSshEvent(): PromptAnswer = when (this) {
  is com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer.AuthAnswer -> {
    PromptAnswer.AuthAnswer(action, value)
  }
  is com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer.FingerprintAnswer -> {
    PromptAnswer.FingerprintAnswer(answer)
  }
  is com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer.SshAddAnswer -> {
    PromptAnswer.SshAddAnswer(answer)
  }
}
