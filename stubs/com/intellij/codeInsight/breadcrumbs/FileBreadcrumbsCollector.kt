// Stand-in for the IDE platform's FileBreadcrumbsCollector: only what this project calls.
package com.intellij.codeInsight.breadcrumbs

import com.intellij.openapi.extensions.ExtensionPointName

abstract class FileBreadcrumbsCollector {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileBreadcrumbsCollector> = ExtensionPointName("com.intellij.fileBreadcrumbsCollector")
  }
}
