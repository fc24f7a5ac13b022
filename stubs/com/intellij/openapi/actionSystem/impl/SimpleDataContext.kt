// Stand-in for the IDE platform's SimpleDataContext: only what this project calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object SimpleDataContext {
  class Builder {
    private val data = HashMap<String, Any?>()

    fun <T> add(key: DataKey<T>, value: T?): Builder = apply { data[key.name] = value }

    fun build(): DataContext = DataContext { data[it] }
  }

  @JvmStatic
  fun builder(): Builder = Builder()
}
