// Stand-in for the JavaScript debugger's SourceMap: only what this project calls. A source map's
// URL and the URLs of the sources it maps.
package com.jetbrains.javascript.debugger.sourcemap

class SourceMap(val url: String, val sources: List<String>)
