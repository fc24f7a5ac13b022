// Stand-in for the IDE platform's action constraints: only what this project calls.
package com.intellij.openapi.actionSystem

enum class Anchor { FIRST, LAST, BEFORE, AFTER }

class Constraints(@JvmField val myAnchor: Anchor, @JvmField val myRelativeToActionId: String?)
