package com.intellij.python.dap.run.providers

import com.jetbrains.python.run.AbstractPythonRunConfiguration
import kotlin.reflect.KClass

/** A provider for the run configurations of one class. */
abstract class TypedDebugpyConfigProvider<C : AbstractPythonRunConfiguration<*>>(private val configurationClass: KClass<C>) : DebugpyConfigProvider<C> {
  override fun supports(configuration: AbstractPythonRunConfiguration<*>): Boolean = configurationClass.isInstance(configuration)
}
