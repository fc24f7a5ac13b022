// Stand-in for the IDE platform's IconManager: only what this project calls. A raster image found
// by the class loader is loaded as it is; a missing one is a blank 16x16 placeholder.
package com.intellij.ui

import com.intellij.util.ui.EmptyIcon
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

class IconManager {
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon =
    classLoader.getResource(path.removePrefix("/"))?.let { ImageIO.read(it) }?.let { ImageIcon(it) } ?: EmptyIcon.ICON_16

  companion object {
    private val instance = IconManager()

    @JvmStatic
    fun getInstance(): IconManager = instance
  }
}
