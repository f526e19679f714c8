// Stand-in for the host IDE: a connected remote client, its name and its user's subject.
package com.jetbrains.codeWithMe.client

class RemoteClient(val name: String, private val userSubject: String?) {
  fun userSubject(): String? = userSubject
}
