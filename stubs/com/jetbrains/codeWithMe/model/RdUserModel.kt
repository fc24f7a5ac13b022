// Stand-in for the collaboration session's user model: only what this project calls.
package com.jetbrains.codeWithMe.model

data class RdClientId(val clientIdValue: String)

class RdUserModel(val userId: RdClientId, val name: String, val isHost: Boolean = false)
