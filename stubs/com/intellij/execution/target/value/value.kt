// Stand-in for the IDE platform's target values: only what this project calls. Only this machine
// runs processes here, so a local path is its own target path.
package com.intellij.execution.target.value

import com.intellij.execution.target.TargetEnvironment
import java.nio.file.Path
import java.util.function.Function

fun constant(value: String): Function<TargetEnvironment, String> = Function { value }

fun targetPath(localPath: Path): Function<TargetEnvironment, String> = Function { localPath.toString() }
