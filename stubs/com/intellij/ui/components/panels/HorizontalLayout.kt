// Stand-in for the IDE platform's HorizontalLayout: only what this project calls. Components left
// to right with the gap between them.
package com.intellij.ui.components.panels

import java.awt.FlowLayout

class HorizontalLayout(gap: Int) : FlowLayout(LEFT, gap, 0)
