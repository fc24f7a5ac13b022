// Stand-in for the IDE platform's SettingsEditor: only what this project calls.
package com.intellij.openapi.options

abstract class SettingsEditor<Settings>
