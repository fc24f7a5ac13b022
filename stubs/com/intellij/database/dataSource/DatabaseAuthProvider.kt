// Stand-in for the database framework's DatabaseAuthProvider: only what this project calls.
// Providers are the framework's own user-and-password provider and the extensions of
// com.intellij.database.authProvider.
package com.intellij.database.dataSource

import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.dataSource.ui.AuthWidgetBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface DatabaseAuthProvider {
  val id: String
  val displayName: String

  fun getApplicability(point: DatabaseConnectionPoint, level: ApplicabilityLevel): ApplicabilityLevel.Result

  fun AuthWidgetBuilder.configureWidget(project: Project?, credentials: DatabaseCredentials, config: DatabaseConnectionConfig)

  suspend fun interceptConnection(proto: DatabaseConnectionInterceptor.ProtoConnection, silent: Boolean): Boolean

  fun loadAuthConfig(point: DatabaseConnectionPoint, credentials: DatabaseCredentials?, external: Boolean): Any?

  fun saveAuthConfig(config: DatabaseConnectionConfig, credentials: DatabaseCredentials?, data: Any?, external: Boolean)

  interface AuthWidget

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<DatabaseAuthProvider>("com.intellij.database.authProvider")

    fun getApplicable(point: DatabaseConnectionPoint): List<DatabaseAuthProvider> =
      (listOf(UserPasswordAuthProvider) + EP_NAME.extensionList).filter { it.getApplicability(point, ApplicabilityLevel.DEFAULT) != ApplicabilityLevel.Result.NOT_APPLICABLE }
  }
}

/** The framework's own provider: the user and password fields, for every data source. */
private object UserPasswordAuthProvider : DatabaseAuthProvider {
  override val id: String = "user.password"
  override val displayName: String = "User & Password"

  override fun getApplicability(point: DatabaseConnectionPoint, level: ApplicabilityLevel) = ApplicabilityLevel.Result.DEFAULT.clamp(level)

  override fun AuthWidgetBuilder.configureWidget(project: Project?, credentials: DatabaseCredentials, config: DatabaseConnectionConfig) {
    addUserField()
    addPasswordField()
  }

  override suspend fun interceptConnection(proto: DatabaseConnectionInterceptor.ProtoConnection, silent: Boolean): Boolean {
    proto.connectionProperties["user"] = proto.connectionPoint.dataSource.username
    return true
  }

  override fun loadAuthConfig(point: DatabaseConnectionPoint, credentials: DatabaseCredentials?, external: Boolean): Any? = null

  override fun saveAuthConfig(config: DatabaseConnectionConfig, credentials: DatabaseCredentials?, data: Any?, external: Boolean) {}
}

/** How far a provider may be chosen: merely offered, or as the data source's default. */
enum class ApplicabilityLevel {
  APPLICABLE, DEFAULT;

  enum class Result {
    NOT_APPLICABLE, APPLICABLE, DEFAULT;

    /** This result, lowered to what [level] allows at most. */
    fun clamp(level: ApplicabilityLevel): Result = if (ordinal > level.ordinal + 1) entries[level.ordinal + 1] else this
  }
}
