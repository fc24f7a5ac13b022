package com.intellij.code.provenance.core.events

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.ProvenanceEvent.Atomic
import com.intellij.code.provenance.core.events.ProvenanceEvent.Deferred
import com.intellij.code.provenance.core.events.ProvenanceEvent.Mergeable
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Project service managing batching and database persistence for provenance events.
 *
 * Consecutive mergeable events are batched into a single entry. Any other event type
 * forces the current batch to be stored first.
 */
@Service(Service.Level.PROJECT)
internal class ProvenanceEvents(
  val project: Project,
  val scope: CoroutineScope,
) {
  /**
   * Unlimited capacity means trySend fails only once the channel is closed, never because it is
   * full.
   */
  val processChannel = Channel<ProvenanceEvent>(Channel.UNLIMITED)
  private var deferred: Mergeable? = null

  init {
    // A single collector runs process sequentially, so deferred is only touched from this
    // coroutine.
    scope.launch {
      processChannel.consumeAsFlow()
        .collect { process(it) }
    }
  }

  /** Enqueue a provenance event for batching or storage. */
  fun add(event: ProvenanceEvent) {
    // The send result is ignored; on a closed channel the event is dropped.
    processChannel.trySend(event)
  }

  /** Suspends until the events queued so far are processed and the pending batch is stored. */
  suspend fun flushDeferred() = suspendCancellableCoroutine { continuation ->
    val result = processChannel.trySend(ProvenanceEvent.Flush(continuation))
    // On a closed channel the caller is resumed at once instead of suspending forever.
    if (!result.isSuccess) continuation.resume(Unit)
  }

  /** Core logic to handle event processing. */
  private fun process(event: ProvenanceEvent) {
    val resolved = if (event is DeferredMergeable) {
      // A DeferredMergeable that resolves to null is dropped.
      event.resolve() ?: return
    } else {
      event
    }

    when (resolved) {
      is ProvenanceEvent.Flush -> {
        // Flush is queued behind earlier events, so the caller resumes only after they and the
        // pending batch are stored.
        saveDeferred()
        resolved.continuation.resume(Unit)
      }
      is Deferred, is Atomic -> {
        // The pending batch is stored first so storage keeps event order.
        saveDeferred()
        storeEvent(resolved)
      }
      is Mergeable -> {
        val deferred = this.deferred
        if (deferred == null) {
          this.deferred = resolved
          return
        }
        // A non-mergeable event closes the current batch and starts a new one.
        if (!deferred.tryMerge(resolved)) {
          saveDeferred()
          this.deferred = resolved
        }
      }
      is DeferredMergeable -> {
        throw IllegalStateException("must be resolved before processing")
      }
    }
  }

  /** Persists the pending deferred event, if any. */
  private fun saveDeferred() {
    deferred?.let { storeEvent(it) }
    deferred = null
  }

  /** Store a flushed event, first splitting into chunks if too large */
  private fun storeEvent(event: ProvenanceEvent) {
    val entry = event.entry
    // Only DocumentChange entries are split; other entries are stored whole.
    if (entry is ProvenanceEntry.DocumentChange && requiresSplitting(entry)) {
      for (change in splitChanges(entry)) {
        doStoreEntry(change)
      }
    } else {
      doStoreEntry(entry)
    }
  }

  /** Persist the specified entry in the provenance storage. */
  private fun doStoreEntry(entry: ProvenanceEntry) {
    ProvenanceStorage.getInstance(project).add(entry)
  }

  companion object {
    private val log = Logger.getInstance(ProvenanceEvents::class.java)

    fun getInstance(project: Project): ProvenanceEvents = project.service()
  }
}
