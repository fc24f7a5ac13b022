// Stand-in for the Python plug-in's bundle, file type, runtime service and results: only what this
// project calls.
package com.jetbrains.python

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.psi.LanguageLevel
import java.text.MessageFormat
import javax.swing.Icon

object PydevBundle {
  private val messages = mapOf(
    "pydev.view.as" to "View as {0}",
    "pydev.value.protected.attributes.group.name" to "Protected Attributes",
    "pydev.return.values.group.name" to "Return Values",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages.getValue(key), *params)
}

object PythonFileType : FileType {
  override fun getName(): String = "Python"
  override fun getDescription(): String = "Python"
  override fun getDefaultExtension(): String = "py"
  override fun getIcon(): Icon? = null
}

/** The language level of an SDK, from its version string. */
@Service
class PythonRuntimeService {
  fun getLanguageLevelForSdk(sdk: Sdk): LanguageLevel = LanguageLevel.fromPythonVersion(sdk.versionString)

  companion object {
    @JvmStatic
    fun getInstance(): PythonRuntimeService = service()
  }
}

sealed class Result<out S, out E> {
  class Success<S>(val result: S) : Result<S, Nothing>()
  class Failure<E>(val error: E) : Result<Nothing, E>()

  val errorOrNull: E? get() = (this as? Failure)?.error
}

fun <S> Result<S, *>.getOrNull(): S? = (this as? Result.Success)?.result

/** A parameter of a known function: its position and its keyword. */
class FunctionParameter(val position: Int, val name: String)
