// Stand-in for the IDE platform's EditorHeaderComponent: only what this project calls.
package com.intellij.openapi.editor.impl

import java.awt.BorderLayout
import javax.swing.JPanel

open class EditorHeaderComponent : JPanel(BorderLayout())
