// Stand-in for the IDE platform's path helpers: only what this project calls.
@file:JvmName("PathKt")
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.createDirectories(): Path = Files.createDirectories(this)
