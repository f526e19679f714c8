/*
 * Looks up reflective Field and Method handles by a (key, seed) pair from fixed tables, so callers
 * name a member by two longs. All handles are resolved once, when the object is initialized. A
 * pair that is not in the tables throws, with both numbers in the message.
 */
package com.jetbrains.codeWithMe.model

import com.intellij.cwm.license.core.model.LicenseEntry
import com.intellij.ui.LicensingFacade
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Resolves the members the licence checks use from each call site's key and seed. */
object ReflectUtil {
  private const val ACTIVE_LICENSE_SEED = 77237058866744L
  private const val SIGNATURE_SEED = 56623887984666L

  private val entryField = LicenseEntry::class.java.getField("INSTANCE")
  private val getFacade = LicensingFacade::class.java.getMethod("getInstance")
  private val getStamp = LicensingFacade::class.java.getMethod("getConfirmationStamp", String::class.java)

  /**
   * The same INSTANCE field is listed under one key for each seed.
   */
  private val fields = mapOf(
    (930074934873182476L to ACTIVE_LICENSE_SEED) to entryField,
    (-6140025351527205074L to SIGNATURE_SEED) to entryField,
  )
  private val methods = mapOf(
    (934419346926107918L to ACTIVE_LICENSE_SEED) to getFacade,
    (930055785078681954L to ACTIVE_LICENSE_SEED) to getStamp,
    (-6136774405909914836L to SIGNATURE_SEED) to getFacade,
    (-6140009861311178944L to SIGNATURE_SEED) to getStamp,
  )

  /**
   * Both numbers must match: a known key paired with the other seed throws NoSuchFieldException.
   */
  fun field(key: Long, seed: Long): Field = fields[key to seed] ?: throw NoSuchFieldException("$key/$seed")

  fun method(key: Long, seed: Long): Method = methods[key to seed] ?: throw NoSuchMethodException("$key/$seed")

  /**
   * Wraps the values as an array, in the form Method.invoke takes its arguments.
   */
  fun args(vararg values: Any?): Array<out Any?> = values

  fun noArgs(): Array<out Any?> = emptyArray()
}
