// Stand-in for the inline completion framework's MultilinePolicyType: only what this project calls.
package com.intellij.ml.inline.completion.impl.kit

enum class MultilinePolicyType { NONE, SUITABLE }
