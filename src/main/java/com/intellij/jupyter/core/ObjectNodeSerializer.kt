/*
 * Writes Jackson trees with every key named jetTransient dropped from objects at any depth,
 * including objects inside arrays. The serializer writes each object's fields itself and recurses
 * through serializeNode, which sends objects back to serialize, arrays to serializeArray and all
 * other nodes to the provider's default serialization.
 */
package com.intellij.jupyter.core

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The notebook plug-in's JSON mapper: JSON objects are written without their "jetTransient" keys.
 */
val jackson: ObjectMapper = ObjectMapper().registerModule(SimpleModule().addSerializer(ObjectNode::class.java, ObjectNodeSerializer()))

private class ObjectNodeSerializer : JsonSerializer<ObjectNode>() {
  override fun serialize(value: ObjectNode, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeStartObject()
    val properties = value.properties()
    for ((key, node) in properties) {
      // Exact, case-sensitive match; the skipped key's value is left out whole, nested content
      // included.
      if (key == "jetTransient") continue
      gen.writeFieldName(key)
      serializeNode(node, gen, serializers)
    }
    gen.writeEndObject()
  }

  private fun serializeNode(node: JsonNode, gen: JsonGenerator, serializers: SerializerProvider) {
    when (node) {
      is ObjectNode -> serialize(node, gen, serializers)
      is ArrayNode -> serializeArray(node, gen, serializers)
      else -> serializers.defaultSerializeValue(node, gen)
    }
  }

  private fun serializeArray(node: ArrayNode, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeStartArray()
    // Each element goes through serializeNode, so objects held in arrays are filtered as well.
    for (item in node) {
      serializeNode(item, gen, serializers)
    }
    gen.writeEndArray()
  }
}
