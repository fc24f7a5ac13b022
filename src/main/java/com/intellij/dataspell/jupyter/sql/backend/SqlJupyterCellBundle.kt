/*
 * Resolves keys of the messages.SqlJupyterCellBundle resource bundle into localized text, filling
 * the given parameters into the message.
 */
package com.intellij.dataspell.jupyter.sql.backend

import com.intellij.DynamicBundle
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The same name lets the PropertyKey annotation below check keys.
 */
@NlsSafe
private const val BUNDLE = "messages.SqlJupyterCellBundle"

object SqlJupyterCellBundle {
  private val bundle = DynamicBundle(SqlJupyterCellBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
