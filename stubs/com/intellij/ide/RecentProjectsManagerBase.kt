// Stand-in for the IDE platform's RecentProjectsManagerBase: only what this project calls.
// Keeps which open projects are hidden from the recent projects list.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

@Service
open class RecentProjectsManagerBase {
  private val hidden: MutableSet<Project> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

  fun setProjectHidden(project: Project, hidden: Boolean) {
    if (hidden) this.hidden.add(project) else this.hidden.remove(project)
  }

  fun isProjectHidden(project: Project): Boolean = project in hidden

  companion object {
    @JvmStatic
    fun getInstanceEx(): RecentProjectsManagerBase = ApplicationManager.getApplication().getService(RecentProjectsManagerBase::class.java)
  }
}
