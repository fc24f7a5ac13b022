/*
 * Resolves keys of the messages.GrpcBundle resource bundle into localized text, filling the
 * parameters into the message.
 */
package com.intellij.httpClient.grpc

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.GrpcBundle"

object GrpcBundle {
  private val bundle = DynamicBundle(GrpcBundle::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
