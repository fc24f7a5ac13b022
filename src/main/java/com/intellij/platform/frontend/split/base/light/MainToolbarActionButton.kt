package com.intellij.platform.frontend.split.base.light

import com.intellij.openapi.actionSystem.AnAction

/**
 * An action shown as a button of the main toolbar.
 */
abstract class MainToolbarActionButton : AnAction()
