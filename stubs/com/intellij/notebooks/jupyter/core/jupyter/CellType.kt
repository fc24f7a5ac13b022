// Stand-in for the notebook platform's CellType: only what this project calls.
package com.intellij.notebooks.jupyter.core.jupyter

enum class CellType { CODE, MARKDOWN, RAW }
