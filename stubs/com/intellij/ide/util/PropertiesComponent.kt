// Stand-in for the IDE platform's PropertiesComponent: only what this project calls.
// The application's values persist in <config>/options/properties.properties; a project's in its
// base directory, .idea/properties.properties.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Each setValue, setList and unsetValue writes the whole file at once, unlike the IDE platform's
 * PropertiesComponent, which keeps the values in memory and writes them when the settings are
 * saved.
 */
@Service(Service.Level.APP, Service.Level.PROJECT)
open class PropertiesComponent(project: Project?) {
  constructor() : this(null)

  private val file: Path = project?.basePath?.let { Path.of(it, ".idea", "properties.properties") }
                           ?: PathManager.getConfigDir().resolve("options").resolve("properties.properties")
  private val values = Properties().apply {
    if (Files.isRegularFile(file)) Files.newBufferedReader(file).use { load(it) }
  }

  @Synchronized
  private fun save() {
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { values.store(it, null) }
  }

  fun isValueSet(name: String): Boolean = values.containsKey(name)

  fun getValue(name: String): String? = values.getProperty(name)

  fun getValue(name: String, defaultValue: String): String = values.getProperty(name) ?: defaultValue

  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue

  /**
   * A list is one value with its items joined by line breaks, so an item that holds a line break
   * comes back as several items, unlike the IDE platform, which stores a list as its items.
   */
  fun getList(name: String): List<String>? = getValue(name)?.let { if (it.isEmpty()) emptyList() else it.split('\n') }

  fun setList(name: String, values: Collection<String>?) = setValue(name, values?.joinToString("\n"))

  fun unsetValue(name: String) = setValue(name, null)

  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values.setProperty(name, value)
    save()
  }

  fun setValue(name: String, value: String?, defaultValue: String?) = setValue(name, if (value == defaultValue) null else value)

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, if (value == defaultValue) null else value.toString())

  fun setValue(name: String, value: Int, defaultValue: Int) = setValue(name, if (value == defaultValue) null else value.toString())

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().getService(PropertiesComponent::class.java)

    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
  }
}
