// Stand-in for the IDE platform's SpinningProgressIcon: a blank 16x16 placeholder.
package com.intellij.ui

import com.intellij.util.ui.EmptyIcon

class SpinningProgressIcon : EmptyIcon(16, 16)
