// Stand-in for the IDE platform's OneTimeString: only what this project calls (the type).
package com.intellij.credentialStore

class OneTimeString
