// Stand-in for the database framework's named SQL queries (Scriptum, SqlQuery): only what this
// project calls. A scriptum holds query texts by name; a name it lacks gives an empty text.
package com.intellij.database.remote.jdba.sql

import com.intellij.database.remote.jdba.core.Layout

class SqlQuery<R>(val text: String, val layout: Layout<R>)

class Scriptum(private val queries: Map<String, String>) {
  fun <R> query(name: String, layout: Layout<R>): SqlQuery<R> = SqlQuery(queries[name].orEmpty(), layout)
}
