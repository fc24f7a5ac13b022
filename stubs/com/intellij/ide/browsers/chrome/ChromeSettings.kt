// Stand-in for the IDE platform's Chrome settings: only what this project calls. A custom profile
// starts Chrome with that user data directory.
package com.intellij.ide.browsers.chrome

import com.intellij.ide.browsers.BrowserSpecificSettings

class ChromeSettings : BrowserSpecificSettings() {
  var commandLineOptions: String = ""
  var isUseCustomProfile: Boolean = false
  var userDataDirectoryPath: String? = null
  var isEnableRemoteDebug: Boolean = false
  var remoteShellPort: Int = 9222

  override fun getParameters(): List<String> = commandLineOptions.split(' ').filter { it.isNotBlank() } +
                                               listOfNotNull(userDataDirectoryPath?.takeIf { isUseCustomProfile }?.let { "--user-data-dir=$it" })
}
