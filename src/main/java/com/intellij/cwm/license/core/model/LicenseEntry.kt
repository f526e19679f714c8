package com.intellij.cwm.license.core.model

/** The entry the licence checks read through its static INSTANCE field. */
object LicenseEntry
