// Stand-in for the IDE platform's RelativePoint: only what this project calls.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val originalComponent: Component?, val point: Point) {
  companion object {
    @JvmStatic
    fun getSouthOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height))

    @JvmStatic
    fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
  }
}
