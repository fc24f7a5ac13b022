/*
 * Tests database tooling: the AWS profile auth provider (profile completion, connection
 * properties, applicability and saved configuration), JDBC URL sanitising, Redshift ACL
 * introspection queries run against a local PostgreSQL, and date handling in the data grid. The
 * dataSource helper builds a LocalDataSource whose driver has a Redshift URL parser and, when a
 * version is given, an Athena artifact of that version. The grid test reuses that version field as
 * the driver version. Tests that need the provider start a light host through awsProvider, and
 * tearDown stops the host after every test.
 */
package com.intellij.database

import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.dataSource.ApplicabilityLevel
import com.intellij.database.dataSource.DatabaseAuthProvider
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.sanitizedJdbcUrl
import com.intellij.database.dataSource.ui.AuthWidgetBuilder
import com.intellij.database.dataSource.url.template.UrlParser
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.ModelIndex
import com.intellij.database.dialects.postgresbase.introspector.PgBaseIntroQueries.OneAcl
import com.intellij.database.dialects.postgresbase.model.PgBaseDatabase
import com.intellij.database.dialects.postgresbase.model.PgBaseRoot
import com.intellij.database.dialects.postgresbase.model.PgBaseSchema
import com.intellij.database.dialects.redshift.introspector.RsIntroQueries
import com.intellij.database.layoutedQueries.DBTransaction
import com.intellij.database.psi.DbDataSource
import com.intellij.database.remote.jdba.sql.Scriptum
import com.intellij.database.run.ui.grid.editors.DataGridFormattersUtil
import com.intellij.database.util.Version
import com.intellij.idea.TestHost
import java.nio.file.Files
import java.sql.DriverManager
import java.time.LocalDate
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

class DatabaseToolsTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * The host has to start first, because the provider is looked up among the host's registered
   * auth providers by its dg.aws.profile id.
   */
  private fun awsProvider(): DatabaseAuthProvider {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    return DatabaseAuthProvider.EP_NAME.extensionList.single { it.id == "dg.aws.profile" }
  }

  /**
   * The driver class may be null, and listOfNotNull adds the Athena artifact only when
   * athenaVersion is given.
   */
  private fun dataSource(dbms: Dbms, driverClass: String? = null, athenaVersion: Int? = null) = LocalDataSource().apply {
    setDbms(dbms)
    databaseDriver = DatabaseDriver(driverClass, listOf(UrlParser("jdbc:redshift://")),
                                    listOfNotNull(athenaVersion?.let { DatabaseDriver.ArtifactRef("Athena", Version(it)) }))
  }

  @Test
  fun `aws profile completes from the credentials file in the user's home`() {
    val provider = awsProvider()
    var completion: AuthWidgetBuilder.CompletionProvider? = null
    // Fake builder that checks the field's label and keeps the completion provider the auth widget
    // registers.
    val builder = object : AuthWidgetBuilder {
      override fun addTextField(label: Supplier<String>, completion0: AuthWidgetBuilder.CompletionProvider,
                                serialiser: AuthWidgetBuilder.Serialiser<String>, urlHandler: AuthWidgetBuilder.UrlHandler<String>?) =
        also { assertEquals("Profile:", label.get()); completion = completion0 }
    }
    val ds = dataSource(Dbms.REDSHIFT)
    // configureWidget is an extension declared in the provider's scope, hence with(provider).
    with(provider) { builder.configureWidget(null, DatabaseCredentials.getInstance(), ds) }
    val home = Files.createTempDirectory("home")
    val userHome = System.getProperty("user.home")
    // Points user.home at an empty temp directory, so completion reads a credentials file the test
    // controls; the finally block restores the old value.
    System.setProperty("user.home", home.toString())
    try {
      val errors = mutableListOf<String>()
      // With no credentials file yet, completion gives no items and one error naming the expected
      // path under .aws.
      assertEquals(emptyList<String>(), completion!!.getItems(ds, errors::add))
      assertEquals(listOf("Path ${home.resolve(".aws/credentials")} does not exist"), errors)
      // Profiles are the bracketed headers at the start of a line. The indented header is not one,
      // and the trailing spaces after [dev] are tolerated, so default and dev remain.
      home.resolve(".aws").createDirectories().resolve("credentials").writeText("[default]\nkey=1\n  [indented]\n[dev]  \nkey=2\n")
      assertEquals(listOf("default", "dev"), completion!!.getItems(ds, errors::add))
      // Repeating the call gives the same items and adds no error, so errors still holds only the
      // one from the missing file.
      assertEquals(listOf("default", "dev"), completion!!.getItems(ds, errors::add))
      assertEquals(1, errors.size)
    }
    finally {
      System.setProperty("user.home", userHome)
    }
  }

  @Test
  fun `aws profile goes into the connection properties, with a credentials provider for Athena 3`() {
    val provider = awsProvider()
    // Sets user and profile on the data source, runs the provider's interceptor over a property
    // map seeded with preset, and returns the map after interception.
    fun intercept(ds: LocalDataSource, vararg preset: Pair<String, String>): Map<String, String?> {
      ds.username = "alice"
      ds.setAdditionalProperty("Profile", "dev")
      val properties = mutableMapOf<String, String?>(*preset)
      assertTrue(runBlocking { provider.interceptConnection(DatabaseConnectionInterceptor.ProtoConnection(ds, properties), false) })
      return properties
    }
    // For Redshift the map gets the profile, plus the user name as DbUser.
    assertEquals(mapOf("Profile" to "dev", "DbUser" to "alice"), intercept(dataSource(Dbms.REDSHIFT)))
    val athena3 = dataSource(Dbms.UNKNOWN, "com.simba.athena.jdbc.Driver", 3)
    // The Athena driver with a version 3 artifact also gets the profile credentials provider.
    assertEquals(mapOf("Profile" to "dev", "DbUser" to "alice", "CredentialsProvider" to "ProfileCredentials"), intercept(athena3))
    // A credentials provider that is already set is kept, not overwritten.
    assertEquals("Mine", intercept(athena3, "CredentialsProvider" to "Mine")["CredentialsProvider"])
    // With Athena version 2 there is no credentials provider.
    assertEquals(null, intercept(dataSource(Dbms.UNKNOWN, "com.simba.athena.jdbc.Driver", 2))["CredentialsProvider"])

    // For an Athena 3 source the provider answers with the level it was asked about, while a
    // PostgreSQL source is not applicable.
    assertEquals(ApplicabilityLevel.Result.DEFAULT, provider.getApplicability(athena3, ApplicabilityLevel.DEFAULT))
    assertEquals(ApplicabilityLevel.Result.APPLICABLE, provider.getApplicability(athena3, ApplicabilityLevel.APPLICABLE))
    assertEquals(ApplicabilityLevel.Result.NOT_APPLICABLE, provider.getApplicability(dataSource(Dbms.POSTGRES, "org.postgresql.Driver"), ApplicabilityLevel.DEFAULT))

    val copy = dataSource(Dbms.REDSHIFT)
    // Loading the config from one source and saving it into another copies both the user name and
    // the profile.
    provider.saveAuthConfig(copy, null, provider.loadAuthConfig(athena3, null, false), false)
    assertEquals("alice" to "dev", copy.username to copy.getAdditionalProperty("Profile"))
    // With the last argument true, loading from the same source gives null.
    assertNull(provider.loadAuthConfig(athena3, null, true))
    // After a value that is not a config is saved, the copy has no config to load.
    provider.saveAuthConfig(copy, null, "not a config", false)
    assertNull(provider.loadAuthConfig(copy, null, false))
  }

  @Test
  fun `sanitized JDBC URL drops user, password and the auth providers' parameters`() {
    // Only starts the host, so the auth providers' URL parameters are registered; the provider
    // itself is not needed here.
    awsProvider()
    val ds = dataSource(Dbms.REDSHIFT)
    ds.url = "jdbc:redshift://host:5439/db?user=u&password=p&profile=dev&ssl=true"
    // user, password and the provider's profile parameter are removed, while ssl is kept.
    assertEquals("jdbc:redshift://host:5439/db?ssl=true", ds.sanitizedJdbcUrl())
    ds.url = "jdbc:redshift://host:5439/db?user"
    // A user key without a value gives an empty result.
    assertEquals("", ds.sanitizedJdbcUrl())
    ds.url = "jdbc:mysql://host/db?user=u"
    // A MySQL URL, which this source's Redshift parser does not match, also gives an empty result.
    assertEquals("", ds.sanitizedJdbcUrl())
  }

  @Test
  fun `redshift object ACL queries run on PostgreSQL with the xmin filter`() {
    // Needs PostgreSQL on the default local port with these credentials.
    val connection = try {
      DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres")
    }
    catch (e: java.sql.SQLException) {
      // Outside CI the test is skipped when no server answers; on CI the connection error is
      // rethrown and fails the test.
      assumeTrue(System.getenv("CI") == "true") { "no local PostgreSQL: $e" }
      throw e
    }
    connection.use {
      // With manual commits the work splits into two transactions: the first creates the schema
      // and the old table, the second creates and grants the new table.
      it.autoCommit = false
      val queries = RsIntroQueries(Scriptum(emptyMap()))
      val transaction = DBTransaction(it)
      fun query(statement: String) = it.createStatement().executeQuery(statement).use { rs -> rs.next(); rs.getLong(1) }
      it.createStatement().execute("create schema acl_test; create table acl_test.old(i int)")
      val schema = PgBaseSchema(query("select oid from pg_namespace where nspname = 'acl_test'"))
      // txid_current gives the id of the first transaction, and one more is the id expected for
      // the next. A filter at tx therefore selects only objects changed in the second transaction
      // or later.
      val tx = query("select txid_current()") + 1
      it.commit()
      it.createStatement().execute("create table acl_test.new(i int); grant select on acl_test.new to public")
      val newTable = query("select 'acl_test.new'::regclass::oid")
      // Collects every OneAcl that a process call passes to its callback, which is given as an
      // explicit Function1 object.
      fun acls(process: (Function1<OneAcl, Unit>) -> Unit) = mutableListOf<OneAcl>().also { list ->
        process(object : Function1<OneAcl, Unit> { override fun invoke(acl: OneAcl) { list += acl } })
      }

      // Without a transaction filter, both tables in the schema have ACL rows.
      assertEquals(2, acls { a -> queries.processObjectAcls(transaction, schema, null, a) }.size)
      // With the filter at tx, only the new table created after the commit is returned.
      val fresh = acls { a -> queries.processObjectAcls(transaction, schema, tx, a) }.single()
      assertEquals(newTable, fresh.object_id)
      // In PostgreSQL's aclitem text an empty grantee before =r means SELECT granted to PUBLIC,
      // here by postgres.
      assertTrue(fresh.acl!!.contains("=r/postgres"))
      // At tx - 1 the database level returns the schema, which was created in the first
      // transaction.
      assertEquals(listOf(schema.objectId), acls { a -> queries.processObjectAcls(transaction, PgBaseDatabase(), tx - 1, a) }.map { it.object_id })
      assertTrue(acls { a -> queries.processObjectAcls(transaction, PgBaseRoot(), null, false, a) }.isNotEmpty())
      // At the root, with the last flag false nothing changed since tx is returned, while with it
      // true rows still come back.
      assertEquals(emptyList<OneAcl>(), acls { a -> queries.processObjectAcls(transaction, PgBaseRoot(), tx, false, a) })
      assertTrue(acls { a -> queries.processObjectAcls(transaction, PgBaseRoot(), tx, true, a) }.isNotEmpty())
      // Rollback discards the second transaction's table; the schema is then dropped and
      // committed, so no test data remains.
      it.rollback()
      it.createStatement().execute("drop schema acl_test cascade")
      it.commit()
    }
  }

  @Test
  fun `grid dates convert from Julian days and epoch millis, and SQLite and MySQL 8 parse leniently`() {
    // Minimal grid that only supplies a data source, passing driverVersion as that source's Athena
    // artifact version.
    fun grid(dbms: Dbms, driverVersion: Int = 1) = object : DataGrid {
      override fun getDataModel(type: com.intellij.database.run.ui.DataAccessType) = throw UnsupportedOperationException()
      override fun getObjectFormatter() = throw UnsupportedOperationException()
      override fun getDatabaseSystem() = object : DbDataSource {
        override fun getDelegate() = dataSource(dbms, athenaVersion = driverVersion)
      }
    }
    // Column index 0; the conversions below are checked with this same column.
    val column = ModelIndex<DataConsumer.Column>(0)
    val grid = grid(Dbms.POSTGRES)
    // Julian day 2440587.5 is the Unix epoch, so 2440588.5 is one day later: (2440588.5 -
    // 2440587.5) * 86400000 = 86400000 ms. A numeric string with a fraction is read the same way.
    assertEquals(Date(86400000), DataGridFormattersUtil.getDateFrom(2440588.5, grid, column))
    assertEquals(Date(86400000), DataGridFormattersUtil.getDateFrom("2440588.5", grid, column))
    // A string without a fraction is read as epoch milliseconds instead.
    assertEquals(Date(1000), DataGridFormattersUtil.getDateFrom("1000", grid, column))
    // As a double, 2440587.0 is still a Julian day: (2440587.0 - 2440587.5) * 86400000 =
    // -43200000, half a day before the epoch.
    assertEquals(Date(-43200000), DataGridFormattersUtil.getDateFrom(2440587.0, grid, column))
    assertEquals(86400000, DataGridFormattersUtil.fromLocalDate(LocalDate.of(1970, 1, 2)).time)
    assertEquals(LocalDate.of(1970, 1, 2), DataGridFormattersUtil.fromDate(Date(86400000)))
    // A year before the common era must survive the round trip from LocalDate to Date and back.
    assertEquals(LocalDate.of(-44, 3, 15), DataGridFormattersUtil.fromDate(DataGridFormattersUtil.fromLocalDate(LocalDate.of(-44, 3, 15))))
    // Two threads converting at once each get their own dates back.
    val wrong = AtomicInteger()
    // Each thread repeats the round trip 10,000 times; an exception or a different date counts as
    // wrong.
    listOf(LocalDate.of(1970, 1, 2), LocalDate.of(-44, 3, 15)).map { date ->
      thread { repeat(10_000) { if (runCatching { DataGridFormattersUtil.fromDate(DataGridFormattersUtil.fromLocalDate(date)) }.getOrNull() != date) wrong.incrementAndGet() } }
    }.forEach { it.join() }
    assertEquals(0, wrong.get())

    // Lenient parsing applies to SQLite and to MySQL with driver version 8, but not to version 5
    // or to PostgreSQL.
    assertTrue(DataGridFormattersUtil.useLenientFormatterForTemporalObjects(grid(Dbms.SQLITE)))
    assertTrue(DataGridFormattersUtil.useLenientFormatterForTemporalObjects(grid(Dbms.MYSQL, 8)))
    assertEquals(false, DataGridFormattersUtil.useLenientFormatterForTemporalObjects(grid(Dbms.MYSQL, 5)))
    assertEquals(false, DataGridFormattersUtil.useLenientFormatterForTemporalObjects(grid))
  }
}
