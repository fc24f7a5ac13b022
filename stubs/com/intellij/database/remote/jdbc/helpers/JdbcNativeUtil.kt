// Stand-in for the database framework's JdbcNativeUtil: only what this project calls.
package com.intellij.database.remote.jdbc.helpers

import java.util.TimeZone

object JdbcNativeUtil {
  @JvmField
  val UTC: TimeZone = TimeZone.getTimeZone("UTC")
}
