package com.jetbrains.codeWithMe.security

/** A check of a licence key; its members are reached only through ReflectUtil. */
class LicenseKeyCheck(val key: String)
