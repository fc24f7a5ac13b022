// Stand-in for the IDE platform's DataManager: only what this project calls. The stand-in's
// components carry no data.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext { null }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
