// Stand-in for the IDE platform's PsiFileBreadcrumbsCollector: only what this project calls.
package com.intellij.xml.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector

class PsiFileBreadcrumbsCollector : FileBreadcrumbsCollector()
