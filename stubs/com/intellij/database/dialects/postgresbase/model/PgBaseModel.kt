// Stand-in for the database framework's PostgreSQL-family model: only what this project calls.
package com.intellij.database.dialects.postgresbase.model

class PgBaseSchema(val objectId: Long)

class PgBaseDatabase

class PgBaseRoot
