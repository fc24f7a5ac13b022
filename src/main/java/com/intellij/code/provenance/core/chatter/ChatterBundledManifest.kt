package com.intellij.code.provenance.core.chatter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Reads [MANIFEST_RESOURCE] and exposes the asset version string (`tag` field) as
 * [version].
 */
internal object ChatterBundledManifest {

  /** Classpath-root resource holding the chatter release manifest. */
  private const val MANIFEST_RESOURCE = "/chatter-release-assets.json"

  /** Version string (tag in the manifest). */
  val version: String = readTopLevelValue(MANIFEST_RESOURCE, "tag").ifBlank {
    // Object initialization throws if the tag is empty or whitespace, so no caller ever reads a
    // blank version.
    throw IllegalArgumentException("Blank chatter version in $MANIFEST_RESOURCE")
  }

  private fun readTopLevelValue(resourcePath: String, fieldName: String): String {
    val root = readManifestRoot(resourcePath)
    // path() yields a missing node rather than null; an explicit JSON null is rejected the same
    // way as an absent field.
    return root.path(fieldName)
      .takeIf { !it.isMissingNode && !it.isNull }
      ?.asText() ?: throw IllegalArgumentException("Missing '$fieldName' in $resourcePath")
  }

  private fun readManifestRoot(resourcePath: String): JsonNode {
    val stream = ChatterBundledManifest::class.java.getResourceAsStream(resourcePath)
      ?: throw IllegalArgumentException("Manifest resource not found: $resourcePath")
    // use closes the stream even when parsing throws.
    return stream.use { ObjectMapper().readTree(it) }
  }
}
