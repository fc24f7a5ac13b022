package com.intellij.cwm.plugin.common.carets

import com.intellij.codeInsight.hint.LineTooltipRenderer

/** The tooltip of a remote caret: its user's name, shown for [timeout] ms (0: until the mouse leaves). */
class RemoteCaretTooltipRenderer(caret: RemoteCaret, val timeout: Int) : LineTooltipRenderer(caret.user.name, 0, caret)
