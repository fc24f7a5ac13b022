/*
 * Looks up Puppet's localized texts by key from its bundle and fills in parameters; Java code can
 * call it as a static method.
 */
package com.intellij.lang.puppet

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "com.intellij.lang.puppet.PuppetBundle"

object PuppetBundle {
  private val bundle = DynamicBundle(PuppetBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
