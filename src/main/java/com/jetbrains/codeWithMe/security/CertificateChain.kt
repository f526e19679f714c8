package com.jetbrains.codeWithMe.security

/** A certificate chain check from its root certificates; its members are reached only through ReflectUtil. */
class CertificateChain(val rootCertificates: List<ByteArray>)
