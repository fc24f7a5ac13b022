/*
 * Translates local paths in test-runner arguments into the form the interpreter's debugpy target
 * expects. mapTestPathArgumentsToDebugpyTarget walks the argument list and sends each path value
 * through mapTestPathArgumentToDebugpyTarget. That function tries the test-selector separators in
 * a fixed order and maps only the text before the separator. Only absolute or WSL UNC paths are
 * mapped; relative paths and other tokens are kept as given.
 */
package com.intellij.python.dap.run.providers

import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.dap.target.DebugpyTargetEnvironment
import com.intellij.python.dap.target.debugpyTargetFor
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Maps a local path to the interpreter's path representation. Identity when no SDK is given.
 */
fun mapPathToDebugpyTarget(sdk: Sdk?, path: String): String {
  if (sdk == null) return path
  return debugpyTargetFor(sdk).mapToTargetPath(path)
}

/**
 * Maps `--path` / `--target` values (and the leading path token of `::`-style test selectors) to
 * debugpy target path for target-based SDKs. Identity for non-target-based SDKs. Arguments after `--`
 * are passed through unchanged.
 */
fun mapTestPathArgumentsToDebugpyTarget(sdk: Sdk?, args: List<String>): List<String> {
  if (sdk == null) return args
  val target = debugpyTargetFor(sdk)
  if (!target.isTargetBased) return args

  val result = ArrayList<String>(args.size)
  var i = 0
  // The index is advanced by hand so that an option and its separate value can be consumed in one
  // step.
  while (i < args.size) {
    val arg = args[i]
    when {
      // Everything after the first `--` is copied verbatim, even tokens that look like --path.
      arg == RAW_ARGUMENTS_SEPARATOR -> {
        result.add(arg)
        result.addAll(args.subList(i + 1, args.size))
        return result
      }
      arg == PATH_OPTION || arg == TARGET_OPTION -> {
        result.add(arg)
        // A trailing --path or --target with no value falls through to i++ and is kept on its own.
        if (i + 1 < args.size) {
          result.add(mapTestPathArgumentToDebugpyTarget(sdk, args[i + 1]))
          i += 2
          continue
        }
      }
      // For the --path=VALUE form, only the text after the first '=' is mapped and the option
      // prefix is rebuilt.
      arg.startsWith("$PATH_OPTION=") -> {
        result.add("$PATH_OPTION=${mapTestPathArgumentToDebugpyTarget(target, arg.substringAfter('='))}")
      }
      arg.startsWith("$TARGET_OPTION=") -> {
        result.add("$TARGET_OPTION=${mapTestPathArgumentToDebugpyTarget(target, arg.substringAfter('='))}")
      }
      else -> result.add(arg)
    }
    i++
  }
  return result
}

fun mapTestPathArgumentToDebugpyTarget(sdk: Sdk?, argument: String): String {
  if (sdk == null) return argument
  return mapTestPathArgumentToDebugpyTarget(debugpyTargetFor(sdk), argument)
}

private fun mapTestPathArgumentToDebugpyTarget(target: DebugpyTargetEnvironment, argument: String): String {
  // The first separator that occurs after index 0 wins; for example, "/p/t.py::Test::test" maps
  // "/p/t.py" and keeps "::Test::test" unchanged.
  return mapPathPrefixToDebugpyTarget(target, argument, DOCTEST_FUNCTION_SEPARATOR)
         ?: mapPathPrefixToDebugpyTarget(target, argument, TEST_NAME_SEPARATOR)
         ?: mapPathPrefixToDebugpyTarget(target, argument, DOCTEST_PATTERN_SEPARATOR)
         ?: mapAbsolutePathArgumentToDebugpyTarget(target, argument)
}

private fun mapPathPrefixToDebugpyTarget(
  target: DebugpyTargetEnvironment,
  argument: String,
  separator: String,
): String? {
  val separatorIndex = argument.indexOf(separator)
  // -1 (absent) and 0 (no path before the separator) both return null, so the next separator is
  // tried.
  if (separatorIndex <= 0) return null
  val mappedPath = mapAbsolutePathArgumentToDebugpyTarget(target, argument.substring(0, separatorIndex))
  return mappedPath + argument.substring(separatorIndex)
}

private fun mapAbsolutePathArgumentToDebugpyTarget(target: DebugpyTargetEnvironment, path: String): String {
  if (!path.isAbsoluteOrWslPath()) return path
  return target.mapToTargetPath(path)
}

/**
 * Cheap textual checks run first: a Unix root, a drive letter, or a WSL UNC path. Otherwise
 * java.nio decides, and strings that cannot be parsed count as not absolute.
 */
private fun String.isAbsoluteOrWslPath(): Boolean = when {
  startsWith('/') -> true
  matches(WINDOWS_ABSOLUTE_PATH) -> true
  WslPath.parseWindowsUncPath(this) != null -> true
  else -> try {
    Path.of(this).isAbsolute
  }
  catch (e: InvalidPathException) {
    false
  }
}

/**
 * Matches "C:\x" or "c:/x" but not a bare "C:".
 */
private val WINDOWS_ABSOLUTE_PATH = Regex("^[A-Za-z]:[\\\\/].*")

private const val PATH_OPTION = "--path"
private const val TARGET_OPTION = "--target"
private const val RAW_ARGUMENTS_SEPARATOR = "--"
private const val DOCTEST_FUNCTION_SEPARATOR = "::::"
private const val TEST_NAME_SEPARATOR = "::"
private const val DOCTEST_PATTERN_SEPARATOR = "/;"
