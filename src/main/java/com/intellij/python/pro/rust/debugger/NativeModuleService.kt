package com.intellij.python.pro.rust.debugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** A native module of the project and the `.pyi` stub that describes it to Python. */
internal class NativeModuleSdk(val pyiStub: Path, val enabled: Boolean = true) {
  fun hasPyiStub(project: Project): Boolean = Files.isRegularFile(pyiStub)
}

/** The native modules registered for the project. */
@Service(Service.Level.PROJECT)
internal class NativeModuleService {
  val sdks: MutableList<NativeModuleSdk> = CopyOnWriteArrayList()

  fun enabledSdks(): List<NativeModuleSdk> = sdks.filter { it.enabled }

  companion object {
    fun getInstance(project: Project): NativeModuleService = project.service()
  }
}
