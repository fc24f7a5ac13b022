// Stand-in for the IDE platform's IconLoader: only what this project calls. A raster image found
// next to the class is loaded as it is; a missing one (or an SVG, which Swing can't read) is a
// blank 16x16 placeholder.
package com.intellij.openapi.util

import com.intellij.util.ui.EmptyIcon
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon {
    val image = aClass.classLoader.getResource(path.removePrefix("/"))?.let { ImageIO.read(it) }
    return image?.let { ImageIcon(it) } ?: EmptyIcon.ICON_16
  }
}
