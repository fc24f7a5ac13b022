// Stand-in for the IDE platform's VFS events: only what this project calls.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent

class VFileContentChangeEvent(val file: VirtualFile) : VFileEvent()

class VFileCreateEvent(val parent: VirtualFile, val childName: String) : VFileEvent()
