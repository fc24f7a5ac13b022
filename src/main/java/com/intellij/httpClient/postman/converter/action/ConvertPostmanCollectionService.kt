/*
 * Supports importing Postman collections into a project: it refreshes the collection file, finds
 * and writes the folder's http-client.env.json, and stores saved responses next to the collection.
 * PostmanEnvironmentConverter merges the collection's variables with an optional Postman
 * environment into one named environment. saveHttpEnvAndReformat then adds it to the environment
 * file, which is kept as pretty-printed JSON keyed by environment name.
 */
package com.intellij.httpClient.postman.converter.action

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.httpClient.postman.converter.HttpResponses
import com.intellij.httpClient.postman.converter.dto.httpClient.HttpResponseContent
import com.intellij.httpClient.postman.converter.dto.postman.collection.parseJson
import com.intellij.httpClient.postman.converter.dto.postman.collection.string
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

private const val PUBLIC_ENV_FILE = "http-client.env.json"

/** Converts Postman collections of a project into .http files (see convertCollection), with their environments and saved responses. */
@Service(Service.Level.PROJECT)
internal class ConvertPostmanCollectionService(val project: Project) {
  /** Reads the collection file afresh. */
  fun prepareCollectionFileAction(collectionFile: VirtualFile): () -> Unit = { collectionFile.refresh(false, false) }

  /**
   * Gives at most one file. The list is empty when the collection has no parent or the folder has
   * no such file.
   */
  fun findHttpEnvFiles(collectionFile: VirtualFile): List<VirtualFile> = listOfNotNull(collectionFile.parent?.findChild(PUBLIC_ENV_FILE))

  fun getEnvironmentConverter(): PostmanEnvironmentConverter = PostmanEnvironmentConverter

  /** Adds the environment to the folder's http-client.env.json, made when missing. */
  fun saveHttpEnvAndReformat(env: HttpEnvConversion, dir: VirtualFile, project: Project): SavedHttpEnvFiles {
    val file = dir.findChild(PUBLIC_ENV_FILE) ?: dir.createChildData(this, PUBLIC_ENV_FILE)
    // A file that is not a JSON object counts as empty, so it is rewritten with only the new
    // environment.
    val environments = parseJson(file) ?: JsonObject()
    // An existing environment of the same name is replaced whole, not merged.
    environments.add(env.environmentName, JsonObject().apply { env.variables.forEach { (key, value) -> addProperty(key, value) } })
    VfsUtil.saveText(file, GsonBuilder().setPrettyPrinting().create().toJson(environments))
    return SavedHttpEnvFiles(file)
  }

  /**
   * Runs as a write action. The folder is made on first use, and response files with the same name
   * are overwritten.
   */
  suspend fun saveResponses(dir: VirtualFile, httpResponses: HttpResponses, responses: List<HttpResponseContent>) = writeAction {
    val folder = dir.findChild(httpResponses.folderName) ?: dir.createChildDirectory(this, httpResponses.folderName)
    for (response in responses) VfsUtil.saveText(folder.findChild(response.fileName) ?: folder.createChildData(this, response.fileName), response.content)
  }
}

internal class SavedHttpEnvFiles(val public: VirtualFile?)

internal class HttpEnvConversion(val environmentName: String, val variables: Map<String, String>)

internal object PostmanEnvironmentConverter {
  /**
   * One HTTP client environment: the collection's variables, then the Postman environment's enabled values, named after the Postman
   * environment ("dev" without one); null when there is no variable.
   */
  fun convertEnvironment(project: Project, collectionEnv: Map<String, String>, postmanEnvFile: VirtualFile?, existingEnvFiles: List<VirtualFile>): HttpEnvConversion? {
    val postmanEnv = postmanEnvFile?.let { parseJson(it) }
    // A value without an enabled flag counts as enabled, and only an explicit false drops it. For
    // duplicate keys, the last one wins.
    val values = postmanEnv?.getAsJsonArray("values")?.map { it.asJsonObject }?.filter { it.get("enabled")?.asBoolean != false }
      ?.associate { it.string("key").orEmpty() to it.string("value").orEmpty() }.orEmpty()
    // The Postman environment takes precedence: if host is in both maps, its value replaces the
    // collection's value.
    val variables = collectionEnv + values
    // With no environment file and no collection variables, the result is null. With collection
    // variables only, the environment is named dev.
    return if (variables.isEmpty()) null else HttpEnvConversion(postmanEnv?.string("name") ?: "dev", variables)
  }
}
