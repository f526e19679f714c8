/*
 * Checks the licence entry points against the stub facade, which never gives a stamp, so every
 * check comes out false. What the tests check is whether the facade is asked, and for which codes.
 * Setup sets PA,PB and clears the recorded codes. Teardown clears both properties and makes the
 * facade available again, because all of this is JVM-wide static state.
 */
package com.intellij.cwm.license

import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseValidatorTest {
  @BeforeTest
  fun setProductCodes() {
    System.setProperty(LicenseConfig.PRODUCT_CODES_PROPERTY, "PA,PB")
    LicensingFacade.askedCodes.clear()
  }

  @AfterTest
  fun reset() {
    System.clearProperty(LicenseConfig.PRODUCT_CODES_PROPERTY)
    System.clearProperty(LicenseConfig.SKIP_FACADE_LOOKUP_PROPERTY)
    LicensingFacade.available = true
  }

  @Test
  fun `both checks ask the facade for each product code and find no licence`() {
    assertFalse(LicenseValidator.hasActiveLicense())
    // Codes are asked in the order the property lists them, PA before PB.
    assertEquals(listOf("PA", "PB"), LicensingFacade.askedCodes)
    LicensingFacade.askedCodes.clear()
    assertFalse(LicenseValidator.verifyLicenseSignature())
    assertEquals(listOf("PA", "PB"), LicensingFacade.askedCodes)
  }

  @Test
  fun `both checks find no licence without asking when the lookup is skipped or there is no facade`() {
    System.setProperty(LicenseConfig.SKIP_FACADE_LOOKUP_PROPERTY, "true")
    assertFalse(LicenseValidator.hasActiveLicense())
    assertFalse(LicenseValidator.verifyLicenseSignature())
    System.clearProperty(LicenseConfig.SKIP_FACADE_LOOKUP_PROPERTY)
    // With available set to false, LicensingFacade.getInstance() returns null.
    LicensingFacade.available = false
    assertFalse(LicenseValidator.hasActiveLicense())
    assertFalse(LicenseValidator.verifyLicenseSignature())
    // Neither the skip property nor a missing facade let any code be asked.
    assertEquals(emptyList(), LicensingFacade.askedCodes)
  }

  @Test
  fun `the registry is asked for its key`() {
    assertFalse(LicenseValidator.isRegistryEnabled())
    // The key is not written into the test: it is the last one the Registry was asked for. Setting
    // it as a true system property turns it on, because the Registry reads it through
    // Boolean.getBoolean.
    val key = Registry.askedKeys.last()
    System.setProperty(key, "true")
    try {
      assertTrue(LicenseValidator.isRegistryEnabled())
    }
    finally {
      // Clearing the key in finally keeps a failed assertion from leaving it set for later tests.
      System.clearProperty(key)
    }
  }
}
