package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.remote.RemoteNotebookCellDropApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.rpc.RemoteApiProviderService
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import fleet.rpc.client.RpcClientDisconnectedException
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds

@Service
internal class FrontendNotebookCellDropService(private val coroutineScope: CoroutineScope) {
  /**
   * Set by the caller thread and cleared only in the coroutine's finally block.
   */
  private val moveInProgress = AtomicBoolean(false)

  fun moveCell(editor: EditorImpl, sourceOrdinal: Int, targetOrdinal: Int) {
    val editorId = editor.editorId()

    // Only one move is in flight at a time; a drop arriving while another move runs is skipped.
    if (!moveInProgress.compareAndSet(false, true)) return

    coroutineScope.launch {
      // Cancellation is rethrown so the scope can stop, a disconnect is dropped silently, and
      // other failures are only logged.
      try {
        val remoteApi = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteNotebookCellDropApi>())

        val newVersion = remoteApi.moveCell(editorId, sourceOrdinal, targetOrdinal)
        // A negative version means the move was not performed.
        if (newVersion >= 0) {
          // Registered before waiting so output updates older than the new version are skipped
          // while the document catches up.
          RemoteOutputsUpdaterFrontService.getInstance().skipUpdatesBefore(editor, newVersion)
          waitForDocumentVersion(editor, newVersion)
        }
      }
      catch (e: CancellationException) { throw e }
      catch (_: RpcClientDisconnectedException) { }
      catch (e: Exception) { logger<CoroutineScope>().warn(e) }
      // Clear the in-flight flag once the move is done (or fails).
      finally { moveInProgress.set(false) }
    }
  }

  /**
   * Polls the frontend document-synchronizer version until it reaches [targetDocumentVersion],
   * giving up after a bounded number of attempts.
   */
  private suspend fun waitForDocumentVersion(editor: EditorImpl, targetDocumentVersion: Int) {
    // At most 100 checks 50 ms apart, so about 5 seconds; a timeout returns quietly without an
    // error.
    repeat(100) {
      if (currentDocumentVersion(editor) >= targetDocumentVersion) return
      delay(50.milliseconds)
    }
  }

  /**
   * Reads the frontend document-synchronizer version of the editor's document.
   * `-1` means the project, synchronizer or version is unavailable.
   */
  private fun currentDocumentVersion(editor: EditorImpl): Int {
    val project = editor.project ?: return -1
    val synchronizer = editor.document.getDocumentSynchronizer(project)
                       ?: return -1
    // Because targets are never negative, an unavailable version (-1) keeps the wait polling until
    // it times out.
    return (synchronizer.version as? RdDocumentVersion)?.value ?: -1
  }

  companion object {
    fun getInstance(): FrontendNotebookCellDropService  = service<FrontendNotebookCellDropService>()
  }
}
