package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import java.util.concurrent.ConcurrentHashMap

/**
 * Storage for Jupyter comm_ids associated with a notebook.
 *
 * This class tracks all comm_ids that were opened via comm_open messages
 * and not yet closed via comm_close messages.
 */
class CommStorage {
  // comm_ids that were opened and not closed yet.
  val commIds = ConcurrentHashMap.newKeySet<String>()

  /**
   * A null id is ignored, so comm messages without a comm_id never add an entry.
   */
  fun addCommId(id: String?) {
    if (id == null) return
    commIds.add(id)
  }

  /**
   * Removing an id that was never added has no effect.
   */
  fun removeCommId(id: String?) {
    if (id == null) return
    commIds.remove(id)
  }

  /**
   * Clears all stored data.
   */
  fun clear() {
    commIds.clear()
  }

  /**
   * Returns true if the given comm_id was opened and is still tracked.
   */
  fun contains(commId: String): Boolean = commId in commIds

  companion object {
    private val KEY = Key<CommStorage>("COMM_STORAGE")

    /**
     * putUserDataIfAbsent returns the value that is already stored when another thread got there
     * first, so every caller for one file gets the same instance.
     */
    fun getOrInit(file: BackedNotebookVirtualFile): CommStorage {
      // Throws ClassCastException when the backing file is not a UserDataHolderEx.
      val userData = (file.file as UserDataHolderEx)
      return userData.getUserData(KEY) ?: userData.putUserDataIfAbsent(KEY, CommStorage())
    }
  }
}
