// Stand-in for the host IDE: the base class of services that live as long as their owner.
package com.jetbrains.rd.platform.util.idea

open class LifetimedService
