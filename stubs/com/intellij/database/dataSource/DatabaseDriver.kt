// Stand-in for the database framework's DatabaseDriver and its configuration types: only what this
// project calls.
package com.intellij.database.dataSource

import com.intellij.database.dataSource.url.template.UrlParser
import com.intellij.database.util.Version

class DatabaseDriver(val driverClass: String?, val jdbcUrlParsers: List<UrlParser>, val artifacts: List<ArtifactRef>) {
  class ArtifactRef(val id: String, val artifactVersion: Version)
}

interface DatabaseConnectionConfig : DatabaseConnectionPoint {
  fun setAdditionalProperty(name: String, value: String?)
}

interface DatabaseConnectionInterceptor {
  /** A connection about to be made: its data source and the properties handed to the driver. */
  class ProtoConnection(val connectionPoint: DatabaseConnectionPoint, val connectionProperties: MutableMap<String, String?>)
}
