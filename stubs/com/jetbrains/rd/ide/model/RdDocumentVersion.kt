// Stand-in for the remote-development protocol's document version: only what this project calls.
package com.jetbrains.rd.ide.model

data class RdDocumentVersion(val value: Int)
