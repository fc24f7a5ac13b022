// Stand-in for the database framework's Dbms and HSet: only what this project calls. A DBMS
// belongs to the named sets given at its declaration.
package com.intellij.database

class Dbms private constructor(val name: String, private vararg val sets: String) {
  fun isSqlite(): Boolean = this === SQLITE

  fun `in`(set: HSet): Boolean = set.name in sets

  override fun toString(): String = name

  companion object {
    @JvmField val UNKNOWN = Dbms("UNKNOWN")
    @JvmField val MYSQL = Dbms("MYSQL")
    @JvmField val SQLITE = Dbms("SQLITE")
    @JvmField val POSTGRES = Dbms("POSTGRES")
    @JvmField val REDSHIFT = Dbms("REDSHIFT", "AWS_PROFILE_AUTH_SUPPORTED")
  }
}

class HSet private constructor(val name: String) {
  companion object {
    @JvmStatic
    fun create(name: String): HSet = HSet(name)
  }
}
