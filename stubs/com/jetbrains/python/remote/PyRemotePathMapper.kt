// Stand-in for the Python plug-in's remote path mapper: only what this project calls. No remote
// interpreter runs here, so no path is mapped.
package com.jetbrains.python.remote

class PyRemotePathMapper
