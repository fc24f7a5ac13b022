// Stand-in for the database framework's result layouts: only what this project calls. A layout
// reads a JDBC result set into values; a struct gets each column in the public field of the same
// name.
package com.intellij.database.remote.jdba.core

import java.sql.ResultSet

fun interface Layout<T> {
  fun read(rs: ResultSet): T
}

/** Reads the current row. */
fun interface RowLayout<T> {
  fun read(rs: ResultSet): T
}

/** A row as an instance of [cls]; with [strict], a column with no field of its name is an error. */
class StructLayout<T>(private val cls: Class<T>, private val strict: Boolean) : RowLayout<T> {
  override fun read(rs: ResultSet): T {
    val struct = cls.getDeclaredConstructor().newInstance()
    for (i in 1..rs.metaData.columnCount) {
      val name = rs.metaData.getColumnLabel(i)
      val field = cls.fields.firstOrNull { it.name == name }
      if (field == null) {
        check(!strict) { "No field for column $name in ${cls.name}" }
        continue
      }
      val value = rs.getObject(i) ?: continue
      field.set(struct, when (field.type) {
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
        Short::class.javaPrimitiveType, Short::class.javaObjectType -> (value as Number).toShort()
        String::class.java -> value.toString()
        else -> value
      })
    }
    return struct
  }
}

object Layouts {
  @JvmStatic
  fun <T> structOf(cls: Class<T>): RowLayout<T> = StructLayout(cls, false)

  @JvmStatic
  fun <T> oneOf(cls: Class<T>): RowLayout<T> = RowLayout { cls.cast(it.getObject(1)) }

  @JvmStatic
  fun <T> listOf(row: RowLayout<T>): Layout<List<T>> = Layout { rs -> buildList { while (rs.next()) add(row.read(rs)) } }

  @JvmStatic
  fun <T> rowOf(row: RowLayout<T>): Layout<T?> = Layout { rs -> if (rs.next()) row.read(rs) else null }

  @JvmStatic
  fun <T> columnOf(cls: Class<T>): Layout<List<T>> = listOf(oneOf(cls))

  @JvmStatic
  fun columnOfLongs(limit: Int): Layout<List<Long>> = Layout { rs -> buildList { while (size < limit && rs.next()) add(rs.getLong(1)) } }
}
