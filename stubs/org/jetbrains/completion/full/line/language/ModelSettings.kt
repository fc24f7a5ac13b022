// Stand-in for the full-line completion plug-in's ModelSettings: only what this project calls.
package org.jetbrains.completion.full.line.language

class ModelSettings {
  var nativeLLaMAVersion: String? = null
}
