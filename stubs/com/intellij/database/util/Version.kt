// Stand-in for the database framework's Version: only what this project calls.
package com.intellij.database.util

class Version(private vararg val parts: Int) {
  /** True when the major version is at least [major]. */
  fun isOrGreater(major: Int): Boolean = (parts.firstOrNull() ?: 0) >= major
}
