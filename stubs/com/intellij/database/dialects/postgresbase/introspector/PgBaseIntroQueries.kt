// Stand-in for the database framework's PostgreSQL-family introspection queries: only what this
// project calls. A query runs on the transaction's connection with its arguments as parameters.
package com.intellij.database.dialects.postgresbase.introspector

import com.intellij.database.dialects.postgresbase.model.PgBaseDatabase
import com.intellij.database.dialects.postgresbase.model.PgBaseRoot
import com.intellij.database.dialects.postgresbase.model.PgBaseSchema
import com.intellij.database.layoutedQueries.DBTransaction
import com.intellij.database.remote.jdba.core.RowLayout
import com.intellij.database.remote.jdba.core.StructLayout
import com.intellij.database.remote.jdba.sql.Scriptum
import com.intellij.database.remote.jdba.sql.SqlQuery
import kotlin.jvm.functions.Function1

abstract class PgBaseIntroQueries(protected val scriptum: Scriptum) {
  interface OwnerHolder {
    fun getOwnerName(): String?
  }

  class OneAcl {
    @JvmField var object_id: Long = 0
    @JvmField var acl: String? = null
  }

  class AttrAcl {
    @JvmField var object_id: Long = 0
    @JvmField var attr_position: Short = 0
    @JvmField var acl: String? = null
  }

  protected fun <T> rowLayout(cls: Class<T>, strict: Boolean): RowLayout<T> = StructLayout(cls, strict)

  protected fun <T> processList(query: SqlQuery<List<T>>, transaction: DBTransaction, args: Array<out Any?>, body: Function1<T, Unit>) {
    transaction.connection.prepareStatement(query.text).use { statement ->
      args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
      statement.executeQuery().use { query.layout.read(it).forEach { body.invoke(it) } }
    }
  }

  abstract fun processObjectAcls(transaction: DBTransaction, sc: PgBaseSchema, tx: Long?, action: Function1<OneAcl, Unit>)

  abstract fun processObjectAcls(transaction: DBTransaction, db: PgBaseDatabase, tx: Long?, action: Function1<OneAcl, Unit>)

  abstract fun processObjectAcls(transaction: DBTransaction, root: PgBaseRoot, tx: Long?, noDbXmin: Boolean, action: Function1<OneAcl, Unit>)

  abstract fun processColumnAcls(transaction: DBTransaction, sc: PgBaseSchema, tx: Long?, action: Function1<AttrAcl, Unit>)
}
