// Stand-in for the IDE platform's DigestUtil: only what this project calls.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic
  fun sha1Hex(input: String): String = MessageDigest.getInstance("SHA-1").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

  @JvmStatic
  fun sha256Hex(input: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(input).joinToString("") { "%02x".format(it) }
}
