package com.intellij.python.pro.rust.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import org.jetbrains.annotations.VisibleForTesting

/**
 * Refreshes the [Pyo3SkeletonCache] when a compiled native-module binary (`.so`, `.pyd`,
 * `.dylib`) is created or changed.
 *
 * The refresh only happens when the project has PyO3 targets: a registered [NativeModuleService]
 * SDK with a `.pyi` stub, or PyO3 annotations found in the project's Rust sources.
 */
internal class Pyo3SkeletonRefreshListener(private val project: Project) : AsyncFileListener {

    override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        // Returning null means no applier, so non-PyO3 projects pay nothing per VFS event.
        if (!hasPyo3Targets()) return null
        // Only whether some event matches matters; a whole batch of binaries triggers one refresh.
        val hasRelevantEvent = events.any { it.nativeExtensionTarget() != null }
        if (!hasRelevantEvent) return null
        // prepareChange runs before the files change, so the refresh is deferred until the new
        // binary is on disk.
        return createAfterVfsChangeApplier {
            Pyo3SkeletonCache.getInstance(project).refreshInBackground()
        }
    }

    /**
     * Whether any PyO3 module is known for the project; which modules they are does not matter here.
     */
    private fun hasPyo3Targets(): Boolean {
        if (NativeModuleService.getInstance(project).enabledSdks().any { it.hasPyiStub(project) }) {
            return true
        }
        // The Rust-source annotation scan only runs when no enabled SDK has a stub.
        return !Pyo3AnnotationVfsScanner(project).isEmpty
    }
}

/** Wraps [action] into an applier that runs it after the VFS change has been applied. */
@VisibleForTesting
internal fun createAfterVfsChangeApplier(action: () -> Unit): AsyncFileListener.ChangeApplier =
  object : AsyncFileListener.ChangeApplier {
    override fun afterVfsChange() = action()
  }

/** The changed native-extension file, or the parent directory of a newly created one; `null` otherwise. */
private fun VFileEvent.nativeExtensionTarget(): VirtualFile? = when (this) {
  is VFileContentChangeEvent -> file.takeIf { it.name.let(::isNativeExtensionFile) }
  is VFileCreateEvent -> if (isNativeExtensionFile(childName)) parent else null
  else -> null
}

@VisibleForTesting
internal fun isNativeExtensionFile(fileName: String): Boolean {
  // Lowercased so "MOD.PYD" matches, while a versioned name like "libfoo.so.1" does not.
  val lower = fileName.lowercase()
  return lower.endsWith(".so") || lower.endsWith(".pyd") || lower.endsWith(".dylib")
}
