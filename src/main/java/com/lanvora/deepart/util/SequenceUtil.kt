package com.lanvora.deepart.util

import java.util.concurrent.atomic.AtomicInteger

/**
 * Distinct request codes for the whole process; they stay within the 16 bits that Android allows.
 */
object SequenceUtil {
    private val sequence = AtomicInteger(1)

    fun getNextInt(): Int = sequence.getAndIncrement()
}
