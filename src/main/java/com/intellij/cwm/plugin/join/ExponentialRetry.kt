package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay

private const val FIRST_RETRY_DELAY_MILLIS = 100.0

/**
 * Runs [block], trying it again after a failure until [attempts] tries are made; each wait is [factor] times
 * the one before. The last failure is rethrown.
 */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, block: suspend () -> T): T {
  var delayMillis = FIRST_RETRY_DELAY_MILLIS
  // With attempts ≤ 1 only the final try runs. With factor 2 and 3 attempts, the waits are 100
  // then 200 ms.
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: Exception) {
      delay(delayMillis.toLong())
      delayMillis *= factor
    }
  }
  // The last try is outside the catch, so its failure reaches the caller.
  return block()
}
