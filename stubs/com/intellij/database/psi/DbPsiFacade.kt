// Stand-in for the database framework's DbPsiFacade: only what this project calls. The project's
// data sources are a list.
package com.intellij.database.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class DbPsiFacade {
  val dataSources: MutableList<DbDataSource> = CopyOnWriteArrayList()

  fun findDataSource(name: String): DbDataSource? = dataSources.firstOrNull { it.getName() == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DbPsiFacade = project.service()
  }
}
