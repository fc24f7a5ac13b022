// Stand-in for the database framework's DatabaseCredentials: only what this project calls.
package com.intellij.database.access

class DatabaseCredentials {
  companion object {
    private val instance = DatabaseCredentials()

    @JvmStatic
    fun getInstance(): DatabaseCredentials = instance
  }
}
