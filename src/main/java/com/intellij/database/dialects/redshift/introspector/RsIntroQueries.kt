/*
 * Declares the Redshift introspection queries. Each is a named statement taken from the Scriptum
 * and paired with a result layout: a list of structs, a single row, or a single column. The One*
 * classes are mutable row holders with public @JvmField fields named in the snake_case of their
 * query's result columns. Rows that carry an owner column implement OwnerHolder by returning it.
 * The overrides of the ACL readers inherited from the Postgres base build their SQL inline,
 * optionally add a transaction-age filter, and pass each decoded row to the caller's action
 * through processList.
 */
package com.intellij.database.dialects.redshift.introspector

import com.intellij.database.dialects.postgresbase.introspector.PgBaseIntroQueries
import com.intellij.database.dialects.postgresbase.model.PgBaseDatabase
import com.intellij.database.dialects.postgresbase.model.PgBaseRoot
import com.intellij.database.dialects.postgresbase.model.PgBaseSchema
import com.intellij.database.layoutedQueries.DBTransaction
import com.intellij.database.remote.jdba.core.Layouts
import com.intellij.database.remote.jdba.sql.Scriptum
import com.intellij.database.remote.jdba.sql.SqlQuery
import kotlin.jvm.functions.Function1

class RsIntroQueries(scriptum: Scriptum) : PgBaseIntroQueries(scriptum) {
  /**
   * Row of ListDatabases; before any column is applied, is_template starts false and
   * is_allow_connections starts true.
   */
  class OneDatabase : OwnerHolder {
    @JvmField
    var id: Long = 0
    
    @JvmField
    var name: String? = null
    
    @JvmField
    var owner: String? = null
    
    @JvmField
    var is_template: Boolean = false
    
    @JvmField
    var is_allow_connections: Boolean = true
    
    override fun getOwnerName(): String? = owner
  }
  
  /**
   * Returns every database as a list of OneDatabase structs.
   */
  val listDatabases = scriptum.query("ListDatabases", Layouts.listOf(Layouts.structOf(OneDatabase::class.java)))
  
  /**
   * Returns a single row that holds one string value.
   */
  val databaseComment = scriptum.query("DatabaseComment", Layouts.rowOf(Layouts.oneOf(String::class.java)))
  
  /**
   * Row of RetrieveAllSharedDatabases, extending the plain database row with the datashare name,
   * account and namespace and a database type string.
   */
  class OneSharedDatabase : OwnerHolder {
    @JvmField
    var id: Long = 0
    
    @JvmField
    var name: String? = null
    
    @JvmField
    var owner: String? = null
    
    @JvmField
    var is_allow_connections: Boolean = true
    
    @JvmField
    var datashare_name: String? = null
    
    @JvmField
    var datashare_account: String? = null
    
    @JvmField
    var datashare_namespace: String? = null
    
    @JvmField
    var database_type: String? = null
    
    override fun getOwnerName(): String? = owner
  }
  
  val retrieveAllSharedDatabases = scriptum.query("RetrieveAllSharedDatabases", Layouts.listOf(Layouts.structOf(OneSharedDatabase::class.java)))

  class OneDatashare : OwnerHolder {
    @JvmField
    var datashare_id: Long = 0
    
    @JvmField
    var datashare_name: String? = null
    
    @JvmField
    var owner: String? = null

    @JvmField
    var is_public_accessible: Boolean = false
    
    @JvmField
    var manager_name: String? = null

    override fun getOwnerName(): String? = owner
  }
  
  /**
   * Lists datashares, one OneDatashare per row, each exposing its owner through OwnerHolder.
   */
  val retrieveDatashares = scriptum.query("RetrieveDatashares", Layouts.listOf(Layouts.structOf(OneDatashare::class.java)))
  
  class Permissions {
    @JvmField
    var user_ext: Boolean = false
  }
  
  /**
   * Reads one row only, mapped onto Permissions, rather than a list.
   */
  val retrievePermissions = scriptum.query("RetrievePermissions", Layouts.rowOf(Layouts.structOf(Permissions::class.java)))
  
  class OneUser {
    @JvmField
    var user_name: String? = null
    
    @JvmField
    var user_id: Long = 0
    
    @JvmField
    var is_super: Boolean = false
    
    @JvmField
    var can_createdb: Boolean = false
    
    // Boxed Long so a SQL null stays distinct from zero, unlike the primitive user_id.
    @JvmField
    var conn_limit: Long? = null
    
    @JvmField
    var valid_until: String? = null
    
    @JvmField
    var config: String? = null
  }
  
  val retrieveUsers = scriptum.query("RetrieveUsers", Layouts.listOf(Layouts.structOf(OneUser::class.java)))
  
  /**
   * Reads a single column of longs instead of structs.
   */
  val retrieveExistentGroups = scriptum.query("RetrieveExistentGroups", Layouts.columnOfLongs(10000))
  
  class OneGroup {
    @JvmField
    var groname: String? = null
    
    @JvmField
    var grosysid: Long = 0
    
    // Both the array and its elements are nullable, so callers must check each member id for null.
    @JvmField
    var grolist: Array<Long?>? = null
  }
  
  val retrieveGroups = scriptum.query("RetrieveGroups", Layouts.listOf(Layouts.structOf(OneGroup::class.java)))
  
  val retrieveMatViewNames = scriptum.query("RetrieveMatViewNames", Layouts.columnOf(String::class.java))
  
  /**
   * Non-null field with an empty-string initial value; the same class is reused by both
   * shared-schema queries below.
   */
  class OneSharedSchema {
    @JvmField
    var schema_name: String = ""
  }
  
  val retrieveSharedSchemas = scriptum.query("RetrieveSharedSchemas", Layouts.listOf(Layouts.structOf(OneSharedSchema::class.java)))
  
  val retrieveSharedViaDataCatalogSchemas = scriptum.query("RetrieveSharedViaDataCatalogSchemas", Layouts.listOf(Layouts.structOf(OneSharedSchema::class.java)))
  
  /**
   * External schema row; getOwnerName is declared among the fields but still returns the owner
   * field declared last.
   */
  class OneExternalSchema : OwnerHolder {
    @JvmField
    var schema_name: String? = null
    
    @JvmField
    var schema_id: Long = 0
    
    @JvmField
    var state_number: Long = 0
    
    @JvmField
    var database_name: String? = null
    
    override fun getOwnerName(): String? = owner
    
    
    // Starts at -1, so a row that never sets the kind can be told apart from a real kind value.
    @JvmField
    var schema_kind: Int = -1
    
    @JvmField
    var schema_options: String = ""
    
    @JvmField
    var description: String? = null
    
    @JvmField
    var owner: String? = null
  }
  
  val retrieveExternalSchemas = scriptum.query("RetrieveExternalSchemas", Layouts.listOf(Layouts.structOf(OneExternalSchema::class.java)))
  
  /**
   * Shared table row; is_correct_schema starts true and is shared with the data-catalog variant of
   * the query.
   */
  class OneSharedTable {
    @JvmField
    var table_name: String = ""
    
    @JvmField
    var is_correct_schema: Boolean = true
  }
  
  val retrieveSharedTables = scriptum.query("RetrieveSharedTables", Layouts.listOf(Layouts.structOf(OneSharedTable::class.java)))
  
  val retrieveSharedViaDataCatalogTables = scriptum.query("RetrieveSharedViaDataCatalogTables", Layouts.listOf(Layouts.structOf(OneSharedTable::class.java)))
  
  class OneExternalTable {
    @JvmField
    var table_name: String = ""
    
    @JvmField
    var location: String? = null
    
    @JvmField
    var serialization_lib: String? = null
    
    @JvmField
    var input_format: String? = null
    
    @JvmField
    var output_format: String? = null
    
    @JvmField
    var serde_properties: String? = null
    
    @JvmField
    var props: String? = null
  }
  
  val retrieveExternalTables = scriptum.query("RetrieveExternalTables", Layouts.listOf(Layouts.structOf(OneExternalTable::class.java)))
  
  /**
   * Column of a view as returned by retrieveBoundlessViewsColumns, keyed by view_name and a Short
   * position.
   */
  class OneBoundlessViewColumn {
    @JvmField
    var view_name: String? = null
    
    @JvmField
    var position: Short = 0
    
    @JvmField
    var column_name: String? = null
    
    @JvmField
    var column_type: String? = null
  }
  
  /**
   * The statement name begins with a lowercase letter, unlike the others, and is looked up exactly
   * as written.
   */
  val retrieveBoundlessViewsColumns = scriptum.query("retrieveBoundlessViewsColumns", Layouts.listOf(Layouts.structOf(OneBoundlessViewColumn::class.java)))
  
  /**
   * Column of a shared table; table_name and column_name are non-null with empty-string initial
   * values, while data_type may stay null.
   */
  class OneSharedTableColumn {
    @JvmField
    var position: Short = 0
    
    @JvmField
    var table_name: String = ""
    
    @JvmField
    var column_name: String = ""
    
    @JvmField
    var data_type: String? = null
    
    @JvmField
    var is_correct_schema: Boolean = true
  }
  
  val retrieveSharedTablesColumns = scriptum.query("RetrieveSharedTablesColumns", Layouts.listOf(Layouts.structOf(OneSharedTableColumn::class.java)))
  
  val retrieveSharedViaDataCatalogTablesColumns = scriptum.query("RetrieveSharedViaDataCatalogTablesColumns", Layouts.listOf(Layouts.structOf(OneSharedTableColumn::class.java)))
  
  class OneExternalTableColumn {
    @JvmField
    var position: Short = 0
    
    @JvmField
    var table_name: String = ""
    
    @JvmField
    var column_name: String = ""
    
    @JvmField
    var data_type: String? = null
    
    // Int flag or index telling whether the column is a partition key; 0 is its initial value.
    @JvmField
    var partition_key: Int = 0
  }
  
  val retrieveExternalTablesColumns = scriptum.query("RetrieveExternalTablesColumns", Layouts.listOf(Layouts.structOf(OneExternalTableColumn::class.java)))
  
  /**
   * Shared function row with its argument types and result type kept as plain strings.
   */
  class OneSharedFunction {
    @JvmField
    var function_name: String = ""
    
    @JvmField
    var in_arg_types: String = ""
    
    @JvmField
    var result_type: String = ""
  }
  
  val retrieveSharedFunctions = scriptum.query("RetrieveSharedFunctions", Layouts.listOf(Layouts.structOf(OneSharedFunction::class.java)))

  /**
   * Pair of an object id and a Short sub-id, used to list which schema comments already exist.
   */
  class IdAndSubId {
    @JvmField var id: Long = 0
    @JvmField var sub_id: Short = 0
  }

  val listExistentSchemaComments = scriptum.query("ListExistentSchemaComments", Layouts.listOf(Layouts.structOf(IdAndSubId::class.java)))

  /**
   * Reads ACLs of relations (pg_class) and functions (pg_proc) in one schema as one union. The
   * bound values follow placeholder order: namespace then optional tx for each half. For example,
   * tx = null gives [oid, oid] for two placeholders, and tx = 42 gives [oid, 42, oid, 42] for
   * four.
   */
  override fun processObjectAcls(transaction: DBTransaction,
                                 sc: PgBaseSchema,
                                 tx: Long?,
                                 action: Function1<OneAcl, Unit>) {
    // Starts with "and" because each half already has a where clause. age(xmin) <= age(tx) keeps
    // rows whose xmin is no older than tx. The Long passes through int8out and xidin to become an
    // xid.
    val inc =
      if (tx != null) "\n            and pg_catalog.age(T.xmin) <= pg_catalog.age(pg_catalog.xidin(pg_catalog.int8out(?)))" else ""

    processList(SqlQuery("""select T.oid as object_id,
                 T.relacl as acl
          from pg_catalog.pg_class T
          where relnamespace = ?::oid $inc
          union all
          select T.oid as object_id,
                 T.proacl as acl
          from pg_catalog.pg_proc T
          where pronamespace = ?::oid $inc""", Layouts.listOf(rowLayout(OneAcl::class.java, false))),
                transaction, listOfNotNull(sc.objectId, tx, sc.objectId, tx).toTypedArray(), body = action)
  }

  /**
   * Database-level ACLs of languages and namespaces. Here inc starts with "where" because neither
   * half has its own filter.
   */
  override fun processObjectAcls(transaction: DBTransaction, db: PgBaseDatabase, tx: Long?, action: Function1<OneAcl, Unit>) {
    val inc =
      if (tx != null) "\n            where pg_catalog.age(T.xmin) <= pg_catalog.age(pg_catalog.xidin(pg_catalog.int8out(?)))" else ""
    // listOfNotNull(tx, tx) yields no values when tx is null and two otherwise, one for each
    // inserted placeholder.
    processList(SqlQuery("""select T.oid as object_id,
                T.lanacl as acl
         from pg_catalog.pg_language T $inc
         union all
         select T.oid as object_id,
                T.nspacl as acl
         from pg_catalog.pg_namespace T $inc""", Layouts.listOf(rowLayout(OneAcl::class.java, false))),
                transaction, listOfNotNull(tx, tx).toTypedArray(), body = action)
  }

  /**
   * Reads pg_database ACLs; noDbXmin removes the age filter for this query even when tx is given.
   */
  override fun processObjectAcls(transaction: DBTransaction, root: PgBaseRoot, tx: Long?, noDbXmin: Boolean, action: Function1<OneAcl, Unit>) {
    val inc =
      if (tx != null) "\n            where pg_catalog.age(T.xmin) <= pg_catalog.age(pg_catalog.xidin(pg_catalog.int8out(?)))" else ""
    // The filter and its bound value are dropped together below, so the placeholder count always
    // matches the argument count.
    val dbInc = if (noDbXmin) "" else inc
    processList(SqlQuery("""select T.oid as object_id,
                T.datacl as acl
         from pg_catalog.pg_database T $dbInc""", Layouts.listOf(rowLayout(OneAcl::class.java, false))),
                transaction, listOfNotNull(if (noDbXmin) null else tx).toTypedArray(), body = action)
  }

  /**
   * Column ACLs for every relation in the schema, ordered by relation then column position. This
   * query has no age filter, so every column is returned whatever tx is.
   */
  override fun processColumnAcls(transaction: DBTransaction, sc: PgBaseSchema, tx: Long?, action: Function1<AttrAcl, Unit>) {
    processList(SqlQuery("""select T.oid as object_id,
               A.attnum as attr_position,
               A.attacl as acl
         from pg_catalog.pg_attribute_info A join pg_catalog.pg_class T on T.oid = A.attrelid
         where T.relnamespace = ?::oid
           and A.attnum > 0
         order by object_id, attr_position""", Layouts.listOf(rowLayout(AttrAcl::class.java, false))), transaction, arrayOf(sc.objectId), body = action)
  }

}
