package com.intellij.jupyter.core.premium

import com.intellij.util.PlatformUtils

/**
 * The paid-edition check of the notebook features that only the paid editions have.
 */
object JupyterLicence {
  /** True unless a paid edition (the professional Python IDE or the ultimate IDE) runs. */
  fun isUnpaidVersion(): Boolean = !(PlatformUtils.isPyCharmPro() || PlatformUtils.isIdeaUltimate())
}
