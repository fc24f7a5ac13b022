// Stand-in for the IDE platform's AsyncFileListener: only what this project calls. No file watcher
// runs here: whoever changes files hands the events to prepareChange.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}
    fun afterVfsChange() {}
  }
}
