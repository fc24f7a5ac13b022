/*
 * Table type names for which the image action is shown.
 */
@file:JvmName("OpenDSTableAsImageKt")

package com.intellij.jupyter.py.showAsImage.frontend

internal val SUPPORTED_TABLE_TYPES = setOf(
  "NUMPY_ARRAY",
  "EAGER_TENSOR",
  "RESOURCE_VARIABLE",
  "SPARSE_TENSOR",
  "TORCH_TENSOR"
)
