/*
 * Checks whether the user holds a license for the configured product codes: `isRegistryEnabled`
 * reads a registry flag, `hasActiveLicense` asks only whether the licensing facade returns any
 * value for a code, and `verifyLicenseSignature` also validates that value. Registry keys come
 * from a string pool that `init` fills and `decodeString` unmasks on demand into a per-index
 * cache. The two license methods resolve each method and field they call through `ReflectUtil`
 * with a per-call seed and key. `InvocationTargetException` is always unwrapped so the underlying
 * exception is what propagates or is caught.
 */
package com.intellij.cwm.license

import com.intellij.cwm.license.core.model.LicenseEntry
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectUtil
import com.jetbrains.codeWithMe.security.CertificateChain
import com.jetbrains.codeWithMe.security.LicenseKeyCheck
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * License checks against the licensing facade.
 *
 * The registry key is kept in an obfuscated string pool and only decoded at runtime.
 * Methods and fields used by the checks are resolved by key through [ReflectUtil].
 */
object LicenseValidator {

  /**
   * Holds the first-stage strings built in `init`; `stringCache` has the same nine slots and keeps
   * the second-stage result for the same index, so each string is unmasked at most once.
   */
  private val decodedStrings: Array<String?>
  private val stringCache: Array<String?>

  /**
   * Lookup table of 255 entries, indexed by the low byte of a pool string's first char; an index
   * of 255 falls outside it and `decodeString` then uses 0xEE instead.
   */
  private val decodeTable = intArrayOf(
    0x53, 0x38, 0x13, 0x48, 0xD3, 0x40, 0x92, 0x6C, 0x4B, 0xB6, 0x3B, 0x16, 0xAE, 0x4A, 0x29, 0x08,
    0x35, 0xF3, 0xF2, 0x1F, 0x9E, 0xB8, 0x27, 0xA3, 0x26, 0x2E, 0x93, 0xE6, 0x1D, 0x33, 0x30, 0xB4,
    0x41, 0x9C, 0xA9, 0x9F, 0xA7, 0x3C, 0x39, 0x3F, 0x1A, 0xF0, 0xAF, 0x6F, 0xFA, 0x24, 0xF9, 0xC4,
    0x47, 0xA4, 0xB5, 0xB9, 0x52, 0x1C, 0x12, 0xC3, 0x7F, 0x89, 0x49, 0xCC, 0x02, 0xD6, 0x73, 0xC9,
    0x7C, 0x2C, 0x23, 0x67, 0x66, 0x8B, 0x44, 0x74, 0x0A, 0xDF, 0xBF, 0x5C, 0x54, 0x14, 0xC8, 0x82,
    0x0B, 0x4F, 0x17, 0x21, 0x56, 0x36, 0x31, 0xF6, 0xF1, 0x4C, 0x22, 0x06, 0x28, 0x46, 0x8D, 0x8F,
    0x9A, 0x90, 0xD1, 0x57, 0x04, 0xB0, 0x64, 0x34, 0x09, 0x84, 0x2F, 0x6E, 0xEA, 0x77, 0x70, 0xBE,
    0x11, 0xBD, 0x07, 0x7E, 0x80, 0x7B, 0xB7, 0xBA, 0x6B, 0x7D, 0x01, 0xE2, 0x61, 0x9B, 0xEC, 0xC5,
    0xE0, 0xD4, 0xE1, 0xB2, 0x6A, 0x1B, 0xEF, 0xDE, 0xE4, 0xED, 0x75, 0x99, 0x5A, 0x2A, 0xCF, 0xD7,
    0x25, 0x3D, 0x4E, 0xA1, 0xBC, 0x4D, 0xD2, 0xFD, 0x45, 0x19, 0x1E, 0xE7, 0x0F, 0xCD, 0xC6, 0xB1,
    0x60, 0x50, 0xA0, 0x3E, 0x0E, 0xC7, 0x81, 0x85, 0xF4, 0x18, 0xE3, 0x78, 0x2B, 0xB3, 0xAA, 0xDA,
    0xAC, 0xD9, 0xFC, 0x83, 0x00, 0x5E, 0xEB, 0x6D, 0x32, 0x55, 0x86, 0xAD, 0x8A, 0x87, 0x95, 0x65,
    0x42, 0xFE, 0xCB, 0x76, 0x69, 0x7A, 0xA5, 0xDB, 0xD5, 0xDD, 0xDC, 0xCE, 0x5F, 0xD8, 0xD0, 0x88,
    0x10, 0x9D, 0x51, 0x43, 0xF8, 0x96, 0xF7, 0xE8, 0x58, 0xE5, 0xC1, 0x59, 0x68, 0x91, 0x37, 0x0C,
    0x20, 0x98, 0x94, 0xA6, 0xFB, 0xE9, 0x3A, 0x71, 0xF5, 0x62, 0x63, 0x97, 0x8C, 0x15, 0x79, 0xC0,
    0xC2, 0x05, 0xCA, 0x0D, 0xAB, 0xBB, 0xA2, 0x72, 0xA8, 0x5D, 0x8E, 0x2D, 0xFF, 0x5B, 0x03
  )

  // Fills the string pool from two length-prefixed chunk sequences, each XOR-masked with its own key.
  init {
    // Nine slots shared by both passes, filled in order through `count`, so the two sequences
    // together must not yield more than nine chunks.
    val pool = arrayOfNulls<String>(9)
    var count = 0
    var data = "                        "
    var length = data.length
    var chunkLength = 24
    var key = 78
    var secondPass = false
    // Each chunk after the first is preceded by one char whose code is its length; starting at -1
    // with `chunkLength` preset lets the increment at the top of the loop step past that length
    // char every time while reading the first chunk from index 0.
    var offset = -1
    while (true) {
      offset++
      val chars = data.substring(offset, offset + chunkLength).toCharArray()
      var j = 0
      do {
        val mask = when (j % 7) {
          0 -> 53
          1 -> 35
          2 -> 63
          3 -> 90
          4 -> 123
          5 -> 50
          else -> 113
        }
        // The effective mask is `key xor mask`, with the mask cycling by position; for example
        // position 8 gives 8 % 7 = 1, mask 35, and with key 78 each char there is xored with 78
        // xor 35 = 109.
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
        j++
      } while (j < chars.size)
      pool[count++] = String(chars).intern()
      offset += chunkLength
      if (offset < length) {
        // Reads the next chunk's length from the char just past the current chunk; the next
        // iteration's `offset++` skips over it.
        chunkLength = data[offset].code
        continue
      }
      // The first exhausted sequence switches to the second with its own length and key, and
      // exhausting the second ends the loop.
      if (secondPass) break
      secondPass = true
      data = "           "
      length = data.length
      chunkLength = 11
      key = 63
      offset = -1
    }
    decodedStrings = pool
    stringCache = arrayOfNulls(9)
  }

  private fun decodeString(t0: Int, t1: Int, t2: Int): String {
    // The slot index is derived from the first and third arguments only and kept to 16 bits; it
    // must land within the nine pool slots, otherwise array access throws.
    val idx = (t0 xor t2 xor 0x1a89) and 0xFFFF
    if (stringCache[idx] == null) {
      val chars = decodedStrings[idx]!!.toCharArray()
      // `rl` is subtracted from both starting keys below, so the first char of the stored string
      // influences how the whole string is unmasked.
      val rl = if ((chars[0].code and 0xFF) < decodeTable.size) decodeTable[chars[0].code and 0xFF] else 0xEE
      // Low and high bytes of `t1 xor t2`, each minus `rl` and wrapped into 0..255; for example a
      // low byte of 10 with `rl` 20 gives -10, then 246.
      var lo = ((t1 xor t2) and 0xFF) - rl
      if (lo < 0) lo += 256
      var hi = (((t1 xor t2) and 0xFFFF) ushr 8) - rl
      if (hi < 0) hi += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor lo).toChar()
          // The rolling key is rotated (right by 3, left by 5), xored with the char just produced
          // and cut to a byte; e.g. lo 5 becomes 0 or 160 = 160, and with char code 97 gives 160
          // xor 97 = 193. Even and odd positions keep separate keys.
          lo = (lo ushr 3 or (lo shl 5)) xor chars[i].code and 0xFF
        } else {
          chars[i] = (chars[i].code xor hi).toChar()
          hi = (hi ushr 3 or (hi shl 5)) xor chars[i].code and 0xFF
        }
      }
      // Interned and cached so later calls with the same index return the same instance without
      // repeating the work.
      stringCache[idx] = String(chars).intern()
    }
    return stringCache[idx]!!
  }

  /**
   * The registry key name is produced by `decodeString`; `Registry.is` then reports whether that
   * flag is on.
   */
  fun isRegistryEnabled(): Boolean =
      Registry.`is`(decodeString(-1939180650 - 14231, 1939180650 + 7796, 25321187975542L.toInt()))

  fun productCodes(): List<String> = LicenseConfig.productCodes()

  /**
   * Returns whether the licensing facade yields a non-null value for any of the product codes.
   */
  fun hasActiveLicense(): Boolean {
    // One seed is passed with every reflective lookup in this call, paired with each member's own
    // key.
    val seed = 77237058866744L
    // When set, no facade call is made and every code yields a null stamp, so the method returns
    // false.
    val skipLookup = LicenseConfig.skipFacadeLookup()
    // `firstOrNull { ... } != null` is true as soon as one code matches; an empty code list gives
    // false.
    return productCodes().firstOrNull { code ->
      ReflectUtil.field(930074934873182476L, seed).get(null) as LicenseEntry
      val stamp: String? = if (!skipLookup) {
        val facadeArgs = ReflectUtil.noArgs()
        val getFacade = ReflectUtil.method(934419346926107918L, seed)
        val facade = try {
          getFacade.invoke(null, *facadeArgs) as LicensingFacade?
        } catch (e: InvocationTargetException) {
          // Rethrows the exception raised inside the reflected method; nothing here catches it, so
          // it escapes `hasActiveLicense`.
          throw e.targetException
        }
        if (facade != null) {
          val stampArgs = ReflectUtil.args(code)
          val getStamp = ReflectUtil.method(930055785078681954L, seed)
          try {
            getStamp.invoke(facade, *stampArgs) as String?
          } catch (e: InvocationTargetException) {
            throw e.targetException
          }
        } else {
          null
        }
      } else {
        null
      }
      stamp != null
    } != null
  }

  /**
   * Returns whether the licensing facade value for any product code passes one of three checks,
   * chosen by its prefix: a [LicenseKeyCheck] of the remainder, a signature over the remainder's
   * fields verified against a certificate chain, or (on EAP builds only) a date that is still ahead.
   * Any failure during a check counts as not passed.
   */
  fun verifyLicenseSignature(): Boolean {
    val seed = 56623887984666L
    // Each key is the seed xored with a constant, and is passed as an argument to the reflected
    // getters that return prefixes, root certificates and the allowed skew.
    val keyPrefixKey = seed xor 0x1942e3c3940L
    val signedPrefixKey = seed xor 0x479b44ea52a9L
    val firstRootKey = seed xor 0x739c08f63868L
    val secondRootKey = seed xor 0xbb0fb98b7cdL
    val maxSkewKey = seed xor 0x7ffe5213955eL
    val datedPrefixKey = seed xor 0x46526936f75eL
    val lookupEnabled = LicenseConfig.facadeLookupEnabled()
    return productCodes().firstOrNull { code ->
      ReflectUtil.field(-6140025351527205074L, seed).get(null) as LicenseEntry
      // Any exception thrown for this code inside the block becomes false, and the search moves on
      // to the next code.
      runCatching check@{
        if (!lookupEnabled) return@check false

        val facadeArgs = ReflectUtil.noArgs()
        val getFacade = ReflectUtil.method(-6136774405909914836L, seed)
        val facade = try {
          getFacade.invoke(null, *facadeArgs) as LicensingFacade?
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        if (facade == null) return@check false

        val stampArgs = ReflectUtil.args(code)
        val getStamp = ReflectUtil.method(-6140009861311178944L, seed)
        val stamp = try {
          getStamp.invoke(facade, *stampArgs) as String?
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        if (stamp == null) return@check false

        val keyPrefixArgs = ReflectUtil.args(keyPrefixKey)
        val getKeyPrefix = ReflectUtil.method(-6139897634481176111L, seed)
        val keyPrefix = try {
          getKeyPrefix.invoke(null, *keyPrefixArgs) as String
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        // The three prefixes are tried in a fixed order (key, signed, dated) and the first one the
        // stamp starts with alone decides the result for this code.
        if (stamp.startsWith(keyPrefix)) {
          ReflectUtil.field(-6140025351527205074L, seed).get(null) as LicenseEntry
          val prefixArgs = ReflectUtil.args(keyPrefixKey)
          // The prefix is fetched again with the same key; its length is how much is cut from the
          // front of the stamp.
          val getPrefix = ReflectUtil.method(-6139897634481176111L, seed)
          val prefix = try {
            getPrefix.invoke(null, *prefixArgs) as String
          } catch (e: InvocationTargetException) {
            throw e.targetException
          }
          val keyText = stamp.substring(prefix.length)
          return@check runCatching {
            val keyCheck = LicenseKeyCheck(keyText)
            val checkArgs = ReflectUtil.args(code)
            val runCheck = ReflectUtil.method(-6139864183673666412L, seed)
            val checkResult = try {
              runCheck.invoke(keyCheck, *checkArgs) as Boolean
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            // The result for this code is the inverse of the Boolean the reflected call returns
            // for the product code.
            !checkResult
          }.getOrElse { false }
        }

        val signedPrefixArgs = ReflectUtil.args(signedPrefixKey)
        val getSignedPrefix = ReflectUtil.method(-6139809901152744628L, seed)
        val signedPrefix = try {
          getSignedPrefix.invoke(null, *signedPrefixArgs) as String
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        if (stamp.startsWith(signedPrefix)) {
          ReflectUtil.field(-6140025351527205074L, seed).get(null) as LicenseEntry
          val prefixArgs = ReflectUtil.args(signedPrefixKey)
          val getPrefix = ReflectUtil.method(-6139809901152744628L, seed)
          val prefix = try {
            getPrefix.invoke(null, *prefixArgs) as String
          } catch (e: InvocationTargetException) {
            throw e.targetException
          }
          val signedText = stamp.substring(prefix.length)
          return@check runCatching {
            val parts = signedText.split("")
            val decoderArgs = ReflectUtil.noArgs()
            val getDecoder = ReflectUtil.method(-6139715433957940448L, seed)
            val decoder = try {
              getDecoder.invoke(null, *decoderArgs) as Base64.Decoder
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            // Field layout: claimed value, issue time as a Long, signed value, algorithm name,
            // Base64 signature, Base64 leaf certificate, then any number of Base64 intermediates;
            // fewer than six fields throws and counts as false.
            val claimedValue = parts[0]
            val issuedAt = parts[1].toLong()
            val signedValue = parts[2]
            val algorithm = parts[3]
            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
            val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
            val intermediates = ArrayList<ByteArray>()
            for (i in 6 until parts.size) {
              intermediates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
            }

            val signatureArgs = ReflectUtil.args(algorithm)
            val getSignature = ReflectUtil.method(-6139656330901174329L, seed)
            val signature = try {
              getSignature.invoke(null, *signatureArgs) as Signature
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            ReflectUtil.field(-6140025351527205074L, seed).get(null) as LicenseEntry

            val firstRootArgs = ReflectUtil.args(firstRootKey)
            val getFirstRoot = ReflectUtil.method(-6139574849628129466L, seed)
            val firstRoot = try {
              getFirstRoot.invoke(null, *firstRootArgs) as String
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            val firstRootBytes = firstRoot.toByteArray(StandardCharsets.UTF_8)
            val secondRootArgs = ReflectUtil.args(secondRootKey)
            val getSecondRoot = ReflectUtil.method(-6140637866341820774L, seed)
            val secondRoot = try {
              getSecondRoot.invoke(null, *secondRootArgs) as String
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            val secondRootBytes = secondRoot.toByteArray(StandardCharsets.UTF_8)
            // The chain is anchored on two root certificates fetched as text by key and passed as
            // UTF-8 bytes.
            val chain = CertificateChain(listOf(firstRootBytes, secondRootBytes))

            // Resolves the leaf certificate against the intermediates with the flag set to true;
            // the certificate then taken from the result is what `initVerify` uses.
            val chainArgs = ReflectUtil.args(certificateBytes, intermediates, true)
            val resolveChain = ReflectUtil.method(-6140558785476221084L, seed)
            val chainResult = try {
              resolveChain.invoke(chain, *chainArgs)
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            val certificateArgs = ReflectUtil.noArgs()
            val getCertificate = ReflectUtil.method(-6140462871903029686L, seed)
            val certificate = try {
              getCertificate.invoke(chainResult, *certificateArgs) as X509Certificate
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            val initArgs = ReflectUtil.args(certificate)
            val initVerify = ReflectUtil.method(-6140414651771635883L, seed)
            try {
              initVerify.invoke(signature, *initArgs)
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }

            // The signed bytes are the issue time followed directly by the signed value, in UTF-8.
            val signedData = issuedAt.toString() + "" + signedValue
            val updateArgs = ReflectUtil.args(signedData.toByteArray(StandardCharsets.UTF_8))
            val update = ReflectUtil.method(-6140313322048813833L, seed)
            try {
              update.invoke(signature, *updateArgs)
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
            val verifyArgs = ReflectUtil.args(signatureBytes)
            val verify = ReflectUtil.method(-6140302655478974789L, seed)
            val verified = try {
              verify.invoke(signature, *verifyArgs) as Boolean
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }

            // Passes only if the signature verifies, the claimed value equals the signed one, and
            // the clock check holds; `&&` skips the clock lookup when either earlier test fails.
            verified && claimedValue == signedValue && run {
              val nowArgs = ReflectUtil.noArgs()
              val getNow = ReflectUtil.method(-6210814756715276650L, seed)
              val now = try {
                getNow.invoke(null, *nowArgs) as Long
              } catch (e: InvocationTargetException) {
                throw e.targetException
              }
              val skew = abs(now - issuedAt)
              val maxSkewArgs = ReflectUtil.args(maxSkewKey)
              val getMaxSkew = ReflectUtil.method(-6140219268488376866L, seed)
              val maxSkew = try {
                getMaxSkew.invoke(null, *maxSkewArgs) as Long
              } catch (e: InvocationTargetException) {
                throw e.targetException
              }
              // Strictly less; e.g. now 1000 and issued 1300 give skew 300, which passes only if
              // `maxSkew` is at least 301, whether the issue time lies ahead or behind.
              skew < maxSkew
            }
          }.getOrElse { false }
        }

        val datedPrefixArgs = ReflectUtil.args(datedPrefixKey)
        val getDatedPrefix = ReflectUtil.method(-6140107151934480034L, seed)
        val datedPrefix = try {
          getDatedPrefix.invoke(null, *datedPrefixArgs) as String
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        if (!stamp.startsWith(datedPrefix)) return@check false
        // A dated stamp is only accepted on EAP builds; elsewhere it fails even if the date is
        // still ahead.
        if (!ApplicationInfoImpl.getShadowInstance().isEAP()) return@check false

        ReflectUtil.field(-6140025351527205074L, seed).get(null) as LicenseEntry
        val prefixArgs = ReflectUtil.args(datedPrefixKey)
        val getPrefix = ReflectUtil.method(-6140107151934480034L, seed)
        val prefix = try {
          getPrefix.invoke(null, *prefixArgs) as String
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
        val dateText = stamp.substring(prefix.length)
        // The remainder is read as epoch milliseconds and passes only while the current time is
        // before it; e.g. "5000" lies in the past and fails, and non-numeric text throws, which
        // becomes false.
        runCatching { Date().before(Date(dateText.toLong())) }.getOrElse { false }
      }.getOrElse { false }
    } != null
  }
}
