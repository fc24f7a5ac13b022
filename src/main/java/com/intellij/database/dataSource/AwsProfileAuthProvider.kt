/*
 * Lets a database connection authenticate with a named AWS profile. The profile is stored as a
 * data source additional property and mirrored in a URL parameter, then copied into the JDBC
 * connection properties along with the user name when a connection is made. The profile field
 * completes from the user's AWS credentials file, whose section headers are parsed into profile
 * names and cached per canonical path until the file's modification time changes.
 */
package com.intellij.database.dataSource

import com.intellij.database.DatabaseBundle
import com.intellij.database.HSet
import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.dataSource.ui.AuthWidgetBuilder
import com.intellij.database.dataSource.url.template.MutableParametersHolder
import com.intellij.database.dataSource.url.template.ParametersHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.EnvironmentUtil
import com.intellij.util.containers.ConcurrentFactoryMap
import com.intellij.util.containers.ContainerUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentMap
import java.util.function.Consumer
import kotlin.streams.asSequence
import org.jetbrains.annotations.Nls
import org.jetbrains.jps.model.serialization.PathMacroUtil

class AwsProfileAuthProvider : DatabaseAuthProvider {
  override val id: String get() = ID
  override val displayName: String @Nls get() = DatabaseBundle.message("auth.provider.aws.profile.name")

  /**
   * Only points accepted by isApplicable get a result, and DEFAULT is clamped to the requested
   * level.
   */
  override fun getApplicability(point: DatabaseConnectionPoint, level: ApplicabilityLevel): ApplicabilityLevel.Result {
    return if (isApplicable(point)) {
      ApplicabilityLevel.Result.DEFAULT.clamp(level)
    }
    else {
      ApplicabilityLevel.Result.NOT_APPLICABLE
    }
  }

  override fun AuthWidgetBuilder.configureWidget(project: Project?,
                                                 credentials: DatabaseCredentials,
                                                 config: DatabaseConnectionConfig) {
    addUserField()
    addTextField(DatabaseBundle.messagePointer("auth.provider.aws.profile.profile"), AwsProfileCompletionProvider(),
                 AuthWidgetBuilder.additionalPropertySerializer(AWS_PROFILE),
                 object : AuthWidgetBuilder.UrlHandler<String> {
                   // keeps the profile in the URL parameter of the same name
                   override fun fromUrl(holder: ParametersHolder): String? = holder.getParameter(AWS_PROFILE)

                   override fun toUrl(value: String?, holder: MutableParametersHolder) {
                     holder.setParameter(AWS_PROFILE, value)
                   }
                 })
  }

  /**
   * Copies the stored profile and the data source user name into the driver properties, and always
   * returns true, so the connection is never rejected.
   */
  override suspend fun interceptConnection(proto: DatabaseConnectionInterceptor.ProtoConnection, silent: Boolean): Boolean {
    val connectionProperties = proto.connectionProperties
    connectionProperties.put(AWS_PROFILE, proto.connectionPoint.getAdditionalProperty(AWS_PROFILE))
    connectionProperties.put(AWS_USER, proto.connectionPoint.dataSource.username)
    // For Athena driver 3 and later, a credentials provider already set is kept, and only an empty
    // or missing one is defaulted to the profile provider.
    if (isAthena3OrHigher(proto.connectionPoint)) {
      val credentialsProvider = connectionProperties[AWS_ATHENA_CREDENTIALS_PROVIDER]
      if (credentialsProvider.isNullOrEmpty()) {
        connectionProperties[AWS_ATHENA_CREDENTIALS_PROVIDER] = "ProfileCredentials"
      }
    }
    return true
  }

  override fun loadAuthConfig(point: DatabaseConnectionPoint, credentials: DatabaseCredentials?, external: Boolean): Any? {
    if (external) return null
    val config = Config(LocalDataSource.getUsername(point), point.getAdditionalProperty(AWS_PROFILE))
    // Returns null when there is no profile and the user name is empty.
    return if (config.profile != null || StringUtil.isNotEmpty(config.username)) config else null
  }

  override fun saveAuthConfig(config: DatabaseConnectionConfig,
                              credentials: DatabaseCredentials?,
                              data: Any?,
                              external: Boolean) {
    if (external) return
    // Data that is not a Config clears both the user name and the profile.
    LocalDataSource.setUsername(config, (data as? Config)?.username)
    config.setAdditionalProperty(AWS_PROFILE, (data as? Config)?.profile)
  }

  /**
   * True only when the artifact with id Athena has a version of at least 3; a missing artifact or
   * version gives false.
   */
  private fun isAthena3OrHigher(dataSource: DatabaseConnectionPoint): Boolean {
    if (isAthena(dataSource)) {
      val artifactVersion = dataSource.databaseDriver.artifacts.find { it.id == "Athena" }?.artifactVersion
      if (artifactVersion != null && artifactVersion.isOrGreater(3)) return true
    }
    return false
  }

  private data class Config(val username: String?, val profile: String?)

  private class AwsProfileCompletionProvider : AuthWidgetBuilder.CompletionProvider {
    var file : String? = null
    var stamp : Long? = null
    /**
     * Values are computed by parse on first lookup and held softly, so an entry can vanish under
     * memory pressure and is then parsed again.
     */
    private val cache: MutableMap<String, AwsCredentials> = ConcurrentFactoryMap.create(::parse, ::createCacheMap)


    /**
     * Re-parses when the file's current modification time differs from the cached stamp. A missing
     * file uses -1, which is also the stamp that parse stores for it, so that result stays cached
     * until the file appears.
     */
    private fun getCredentials(path: String): AwsCredentials {
      val file = File(path).absoluteFile
      val key = file.canonicalPath
      var credentials = cache[key]
      val stamp = if (file.exists()) file.lastModified() else -1L
      if (credentials == null || credentials.stamp != stamp) {
        cache.remove(key)
        credentials = cache[key]!!
      }
      return credentials
    }

    fun parse(path: String): AwsCredentials {
      val file = File(path)
      if (!file.exists()) return AwsCredentials(DatabaseBundle.message("path.does.not.exists", path), -1L, emptyList())
      val stamp = file.lastModified()

      try {
        BufferedReader(InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8)).use { reader ->
          val profileCredentialsPattern = Regex("\\[(.*)]\\s*")
          // Only whole lines of the form [name], optionally followed by whitespace, count. For
          // example, "[default]" yields default and "[profile dev] " yields profile dev, while
          // indented headers and key lines are skipped.
          val profiles = reader.lines().asSequence().mapNotNull { profileCredentialsPattern.matchEntire(it)?.groupValues?.get(1) }.toList()
          return AwsCredentials(null, stamp, profiles)
        }
      } catch (t: Throwable) {
        // A read failure still records the stamp, so the error stays cached until the file
        // changes.
        return AwsCredentials(t.message, stamp, listOf())
      }
    }

    private fun getCredentialsFile(): String {
      // On Windows the USERPROFILE environment variable is preferred, with the user home path as
      // the fallback.
      return if (SystemInfo.isWindows) (EnvironmentUtil.getValue("USERPROFILE") ?: PathMacroUtil.getUserHomePath()) + "\\.aws\\credentials"
      else PathMacroUtil.getUserHomePath() + "/.aws/credentials"
    }

    /**
     * setCredentialsFile resets stamp to null, so the comparison in updateCompletion always
     * differs here and the profiles are returned; any error text also goes to the consumer.
     */
    override fun getItems(point: DatabaseConnectionPoint, error: Consumer<String>): List<String> {
      setCredentialsFile()
      return updateCompletion(error)
    }

    private fun setCredentialsFile() {
      file = getCredentialsFile()
      stamp = null
    }

    private fun updateCompletion(error: Consumer<String>): List<String> {
      if (file == null) return listOf()
      val credentials = getCredentials(file!!)
      if (credentials.error != null) error.accept(credentials.error)
      return if (stamp != credentials.stamp) {
        stamp = credentials.stamp
        credentials.profiles
      } else {
        listOf()
      }
    }

    companion object {
      private fun createCacheMap(): ConcurrentMap<String, AwsCredentials> {
        return ContainerUtil.createConcurrentSoftValueMap()
      }
    }
  }

  /**
   * error is null on success; stamp is the file's modification time, or -1 when the file is
   * missing.
   */
  class AwsCredentials(val error: @Nls String?, val stamp : Long, val profiles: List<String>)

  companion object {
    val SUPPORTED: HSet = HSet.create("AWS_PROFILE_AUTH_SUPPORTED")
    const val ID: String = "dg.aws.profile"
    const val AWS_PROFILE: String = "Profile"
    const val AWS_ATHENA_CREDENTIALS_PROVIDER: String = "CredentialsProvider"
    const val AWS_USER: String = "DbUser"

    fun isApplicable(dataSource: DatabaseConnectionPoint): Boolean {
      return dataSource.getDbms().`in`(SUPPORTED) || isAthena(dataSource)
    }

    // Athena is recognized by its driver class, not by the DBMS
    private fun isAthena(dataSource: DatabaseConnectionPoint): Boolean {
      // Case-insensitive substring match on the driver class; a null driver class counts as not
      // Athena.
      return dataSource.driverClass?.let {
        it.contains("simba.athena.", true) || it.contains(".athena.jdbc.", true)
      } == true
    }
  }
}
