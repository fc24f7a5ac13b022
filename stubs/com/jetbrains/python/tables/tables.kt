// Stand-in for the Python plug-in's table view commands: only what this project calls.
package com.jetbrains.python.tables

enum class TableCommandType { DF_INFO, SLICE, DF_DESCRIBE, IMAGE_START, IMAGE_CHUNK_LOAD }

open class TableCommandParameters
