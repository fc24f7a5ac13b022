// Stand-in for the IDE platform's FileTypeUsagesCollector: only what this project calls.
package com.intellij.internal.statistic.collectors.fus.fileTypes

class FileTypeUsagesCollector
