// Stand-in for the IDE platform's UI data providers: only what this project calls. A component
// hands its data to the sink when asked.
package com.intellij.openapi.actionSystem

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)
}
