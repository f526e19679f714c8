package com.intellij.cwm.license

/** Licence settings, read from JVM system properties. */
object LicenseConfig {
  /** Comma-separated product codes; none when unset. */
  const val PRODUCT_CODES_PROPERTY = "cwm.license.productCodes"
  /** "true" skips the licensing facade lookup. */
  const val SKIP_FACADE_LOOKUP_PROPERTY = "cwm.license.skipFacadeLookup"

  fun productCodes(): List<String> =
    System.getProperty(PRODUCT_CODES_PROPERTY).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

  /**
   * True only for "true" in any case. An unset property gives false, so the lookup stays enabled.
   */
  fun skipFacadeLookup(): Boolean = java.lang.Boolean.getBoolean(SKIP_FACADE_LOOKUP_PROPERTY)

  fun facadeLookupEnabled(): Boolean = !skipFacadeLookup()
}
