package com.intellij.jupyter.py.connections.managed.server

/**
 * The value of [option] in the server's arguments, given as `--opt=value` or as `--opt value`;
 * null when the option is absent or has no value.
 */
fun searchCmdArgValue(args: List<String>, option: String): String? {
  for ((index, arg) in args.withIndex()) {
    if (arg == option) return args.getOrNull(index + 1)
    if (arg.startsWith("$option=")) return arg.substring(option.length + 1)
  }
  return null
}
