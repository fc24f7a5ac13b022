// Part of the stand-in host: reads META-INF/plugin.xml from the class path: services, extensions
// (by extension point name), listeners (by topic), actions and groups.
package com.intellij.idea

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Only this one file is read: xi:include elements and the files of optional depends elements are
 * not followed, unlike the IDE platform, which merges them into the plugin's descriptor.
 */
class PluginXml private constructor(private val root: Element?) {
  private val pluginId = root?.let { child(it, "id")?.textContent?.trim() } ?: "local.plugin"
  private val appServices = services("applicationService")
  private val projectServices = services("projectService")
  private val beanClasses: Map<String, String> = HOST_BEAN_CLASSES + elements("extensionPoints").flatMap { children(it) }
    .filter { it.hasAttribute("beanClass") }
    .associate { pointName(it) to it.getAttribute("beanClass") }

  private fun elements(tag: String): List<Element> = root?.let { children(it).filter { e -> e.tagName == tag } } ?: emptyList()

  private fun pointName(e: Element): String = e.getAttribute("qualifiedName").ifEmpty { "$pluginId.${e.getAttribute("name")}" }

  /**
   * The os, overrides, headlessImplementation and testServiceImplementation attributes are ignored
   * here, unlike the IDE platform, where they choose or replace the implementation.
   */
  private fun services(tag: String): Map<String, String> = elements("extensions").flatMap { children(it) }
    .filter { it.tagName == tag }
    .associate { e -> e.getAttribute("serviceInterface").ifEmpty { e.getAttribute("serviceImplementation") } to e.getAttribute("serviceImplementation") }

  fun serviceImplementation(level: Service.Level, serviceName: String): String? =
    (if (level == Service.Level.APP) appServices else projectServices)[serviceName]

  /** Each extension as a new adapter, by the name of its extension point. */
  fun extensions(): List<Pair<String, ExtensionComponentAdapter>> = elements("extensions").flatMap { extensions ->
    val namespace = extensions.getAttribute("defaultExtensionNs").ifEmpty { extensions.getAttribute("xmlns") }
    children(extensions).filter { it.tagName != "applicationService" && it.tagName != "projectService" }.map { e ->
      val pointName = if (namespace.isEmpty()) e.tagName else "$namespace.${e.tagName}"
      val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
      val implementation = IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { attributes[it] } ?: ""
      pointName to ExtensionComponentAdapter(implementation, beanClasses[pointName], attributes["id"], attributes)
    }
  }

  /** (listener interface name, listener class name) for the application or project level. */
  fun listeners(level: Service.Level): List<Pair<String, String>> =
    elements(if (level == Service.Level.APP) "applicationListeners" else "projectListeners")
      .flatMap { children(it) }
      .map { it.getAttribute("topic") to it.getAttribute("class") }

  private val registryDefaults: Map<String, String> by lazy {
    extensions().filter { it.first == "com.intellij.registryKey" }.associate { (_, adapter) ->
      adapter.attributes["key"].orEmpty() to adapter.attributes["defaultValue"].orEmpty()
    }
  }

  /** The default value of a `<registryKey>`. */
  fun registryDefault(key: String): String? = registryDefaults[key]

  /** The `<actions>` elements. */
  fun actions(): List<Element> = elements("actions")

  companion object {
    private val IMPLEMENTATION_ATTRIBUTES = listOf("implementation", "implementationClass", "instance", "factoryClass", "class")

    /** Extension points of the host whose extensions are beans filled from their attributes. */
    private val HOST_BEAN_CLASSES = mapOf(
      "com.intellij.statistics.projectUsagesCollector" to "com.intellij.internal.statistic.service.fus.collectors.UsageCollectorBean",
      "com.intellij.statistics.applicationUsagesCollector" to "com.intellij.internal.statistic.service.fus.collectors.UsageCollectorBean",
      "com.intellij.statistics.counterUsagesCollector" to "com.intellij.internal.statistic.service.fus.collectors.UsageCollectorBean",
      "com.intellij.toolWindow" to "com.intellij.openapi.wm.ToolWindowEP",
    )

    @Volatile
    private var instance: PluginXml? = null

    @JvmStatic
    fun get(): PluginXml = instance ?: synchronized(this) {
      instance ?: load().also { instance = it }
    }

    private fun load(): PluginXml {
      val stream = PluginXml::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: return PluginXml(null)
      val document = stream.use { DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }.newDocumentBuilder().parse(it) }
      return PluginXml(document.documentElement)
    }

    fun children(e: Element): List<Element> = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>()

    fun child(e: Element, tag: String): Element? = children(e).firstOrNull { it.tagName == tag }
  }
}
