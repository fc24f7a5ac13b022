// Stand-in for the remote-development protocol's RdProjectId: only what this project calls.
package com.jetbrains.rd.ide.model

data class RdProjectId(val value: String)
