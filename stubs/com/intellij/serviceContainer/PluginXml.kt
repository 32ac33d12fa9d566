// Stand-in for the IDE platform's plug-in loader: reads what META-INF/plugin.xml declares.
package com.intellij.serviceContainer

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** One extension as plugin.xml declares it: the qualified extension point name, the tag's attributes and child tags. */
class ExtensionBean(val extensionPoint: String, val attributes: Map<String, String>, val children: List<ExtensionBean> = emptyList()) {
  val implementationClass: String?
    get() = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"]
}

class PluginXml private constructor(roots: List<Element>) {
  val applicationServices = HashMap<String, String>()
  val projectServices = HashMap<String, String>()
  val registryDefaults = HashMap<String, String>()
  val extensions = ArrayList<ExtensionBean>()
  /** The listener classes to subscribe on each project's message bus, with their topic's listener interface. */
  val projectListeners = ArrayList<Pair<String, String>>()

  init {
    for (listener in roots.flatMap { it.children("projectListeners") }.flatMap { it.children("listener") }) {
      projectListeners.add(listener.getAttribute("class") to listener.getAttribute("topic"))
    }
    for (group in roots.flatMap { it.children("extensions") }) {
      val ns = group.getAttribute("defaultExtensionNs").ifEmpty { group.getAttribute("xmlns") }
      for (tag in group.children(null)) {
        val attributes = tag.attributeMap()
        when (tag.tagName) {
          "applicationService", "projectService" -> {
            // testServiceImplementation and headlessImplementation are ignored here, which the IDE
            // uses in tests or headless runs.
            val impl = attributes["serviceImplementation"]!!
            val services = if (tag.tagName == "applicationService") applicationServices else projectServices
            services[attributes["serviceInterface"] ?: impl] = impl
          }
          "registryKey" -> registryDefaults[attributes["key"]!!] = attributes["defaultValue"] ?: ""
          else -> extensions.add(ExtensionBean("$ns.${tag.tagName}", attributes, tag.children(null).map { ExtensionBean(it.tagName, it.attributeMap()) }))
        }
      }
    }
    // the IDE's own JSON support, which the plug-in's config files rely on
    extensions.add(ExtensionBean("com.intellij.lang.parserDefinition", mapOf("language" to "JSON", "implementationClass" to "com.intellij.json.JsonParserDefinition")))
    extensions.add(ExtensionBean("com.intellij.fileType", mapOf("name" to "JSON", "extensions" to "json", "fieldName" to "INSTANCE", "implementationClass" to "com.intellij.json.JsonFileType")))
  }

  companion object {
    /**
     * The plug-in's own META-INF/plugin.xml from the class path, and beside it, as the IDE loads each plug-in's, that of
     * the framework plug-in the host plays (host/META-INF/plugin.xml); none gives an empty descriptor.
     */
    fun load(): PluginXml = PluginXml(listOf("META-INF/plugin.xml", "host/META-INF/plugin.xml").mapNotNull(PluginXml::class.java.classLoader::getResource)
      .map { url -> url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement } })

    private fun Element.attributeMap(): Map<String, String> = (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

    private fun Element.children(name: String?): List<Element> =
      (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { name == null || it.tagName == name }
  }
}
