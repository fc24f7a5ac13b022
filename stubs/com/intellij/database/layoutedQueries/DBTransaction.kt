// Stand-in for the database framework's DBTransaction: only what this project calls. A transaction
// on a JDBC connection.
package com.intellij.database.layoutedQueries

import java.sql.Connection

class DBTransaction(val connection: Connection)
