// Stand-in for the host IDE's licensing facade. The licence service behind it always refuses:
// it has no confirmation stamp for any product code. It keeps the codes it was asked for.
package com.intellij.ui

import java.util.concurrent.CopyOnWriteArrayList

class LicensingFacade private constructor() {
  fun getConfirmationStamp(productCode: String): String? {
    askedCodes += productCode
    // Always null here; the IDE's facade gives a stamp for a licensed code.
    return null
  }

  companion object {
    /** Every product code asked for so far. */
    val askedCodes: MutableList<String> = CopyOnWriteArrayList()

    /** Whether the host has a facade; a test may set it to false. */
    @Volatile var available = true

    private val facade = LicensingFacade()

    @JvmStatic
    fun getInstance(): LicensingFacade? = if (available) facade else null
  }
}
