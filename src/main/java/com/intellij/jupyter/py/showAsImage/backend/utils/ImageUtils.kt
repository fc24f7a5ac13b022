/*
 * Decides from a Python debugger value's reported type name whether it can be shown as an image.
 * Image and figure types always qualify. Tensor and array types also need a numeric element type
 * and a one-, two- or three-dimensional shape whose third size is 1, 3 or 4. defineObjectType maps
 * the same names to fixed labels, with null giving "Unknown" and any other name "Other".
 */
package com.intellij.jupyter.py.showAsImage.backend.utils

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyXDebugValue

fun defineObjectType(debugValue: PyXDebugValue?): String {
  if (debugValue == null) return "Unknown"

  return when (debugValue.getType()) {
    "Tensor" -> "TorchTensor"
    "JpegImageFile" -> "JpegImageFile"
    "PngImageFile" -> "PngImageFile"
    "Image" -> "Image"
    "ResourceVariable" -> "VariableTensor"
    "SparseTensor" -> "SparseTensor"
    "ndarray" -> "NDArray"
    "EagerTensor" -> "EagerTensor"
    "Figure" -> "Figure"
    else -> "Other"
  }
}

/**
 * Matching is by substring, so "uint8" passes through "int" and "float32" through "float"; a null
 * or empty type fails.
 */
private fun isConvertibleArrayDataType(dataType: String?): Boolean {
  return dataType != null && dataType.isNotEmpty() && (dataType.contains("float") ||
                                                       dataType.contains("bool") ||
                                                       dataType.contains("int"))
}

/**
 * Parses text such as "(28, 28, 3)" into [28, 28, 3]. "(5,)" gives [5] because the empty piece is
 * dropped, and a null shape gives an empty list.
 */
private fun extractShape(debugValue: PyDebugValue): List<Int> {
  return debugValue.shape?.removeSurrounding("(", ")")
           ?.split(",")
           ?.mapNotNull { it.trim().toIntOrNull() } ?: listOf()
}

private fun isConvertibleArrayShape(shape: List<Int>): Boolean {
  return if (shape.isNotEmpty())
    // For example, [28, 28, 3] passes, while [28, 28, 2] and any four-dimensional shape fail.
    shape.size == 1 || shape.size == 2 || (shape.size == 3 && (shape[2] == 3 || shape[2] == 4 || shape[2] == 1))
  else
    false
}

// Array-like values qualify only with a numeric element type and an image-like shape.
fun canShowAsImageForValue(debugValue: PyDebugValue): Boolean {
  return when (debugValue.getType()) {
    "Tensor",
    "ResourceVariable",
    "SparseTensor",
    "ndarray",
    "EagerTensor" -> {
      val shape = extractShape(debugValue)
      isConvertibleArrayDataType(debugValue.arrayElementType) && isConvertibleArrayShape(shape)
    }
    "JpegImageFile", "Image", "PngImageFile", "Figure" -> true
    else -> false
  }
}
