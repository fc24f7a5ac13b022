/*
 * Paints an icon scaled to the component's bounds, keeping the icon's aspect ratio and centring
 * it. The icon is turned into an Image once, at construction. Preferred size is the icon's own
 * size, minimum is a quarter of it, and maximum is unbounded so layouts can stretch it.
 */
package com.intellij.pycharm.pro.customization.aitoolkit

import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent

class ResizableImageComponent(private val icon: Icon) : JComponent() {
  private val image = if (icon is ImageIcon) {
    icon.image!!
  }
  else {
    // Any other icon is rendered once into an ARGB buffer at its natural size.
    val buff = UIUtil.createImage(this, icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    val iconG = buff.createGraphics()
    icon.paintIcon(this, iconG, 0, 0)
    iconG.dispose()
    buff as Image
  }

  override fun getPreferredSize(): Dimension {
    return Dimension(icon.iconWidth, icon.iconHeight)
  }

  override fun getMinimumSize(): Dimension {
    return Dimension(icon.iconWidth / 4, icon.iconHeight / 4)
  }

  override fun getMaximumSize(): Dimension {
    return Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)

    val aspectRatio = icon.iconWidth.toDouble() / icon.iconHeight
    var drawW = 0
    var drawH = 0
    // For a 200x100 icon (ratio 2.0) in a 300x100 component, 3.0 > 2.0, so the image fits the
    // height: 200x100 drawn at x=50, y=0. With zero height the ratio is Infinity or NaN, so drawW
    // and drawH come out as 0.
    if (width.toDouble() / height > aspectRatio) {
      drawH = height
      drawW = (height * aspectRatio).toInt()
    }
    else {
      drawW = width
      drawH = (width / aspectRatio).toInt()
    }

    val x = (width - drawW) / 2
    val y = (height - drawH) / 2

    // The rendering hints go on a copy of the Graphics, which is disposed afterwards, so they
    // don't carry over to the caller's Graphics.
    val d = g.create() as Graphics2D
    d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    d.drawImage(image, x, y, drawW, drawH, null)
    d.dispose()
  }
}
