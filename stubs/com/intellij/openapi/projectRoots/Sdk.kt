// Stand-in for the IDE platform's Sdk: only what this project calls. An SDK's home is its
// interpreter or JDK path.
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String?)
