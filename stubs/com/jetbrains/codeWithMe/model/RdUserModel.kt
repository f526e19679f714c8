// Stand-in for the host IDE: a user's model and the id of the client it belongs to.
package com.jetbrains.codeWithMe.model

class RdUserId(val clientIdValue: String)

class RdUserModel(val userId: RdUserId)
