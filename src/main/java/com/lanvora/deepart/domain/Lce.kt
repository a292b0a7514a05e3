/*
 * Wraps a value as Loading, Success or Error; map transforms only Success, while Loading and Error
 * pass through unchanged.
 */
package com.lanvora.deepart.domain

sealed class Lce<out T> {
    abstract fun <R> map(f: (T) -> R): Lce<R>

    open val data: T? = null

    /**
     * Runs f only for Success, since Loading and Error never carry data.
     */
    fun doOnData(f: (T) -> Unit) {
        if (this is Success) {
            f(data)
        }
    }

    object Loading : Lce<Nothing>() {
        override fun <R> map(f: (Nothing) -> R): Lce<R> = this
    }

    data class Success<T>(override val data: T) : Lce<T>() {
        override fun <R> map(f: (T) -> R): Lce<R> = Success(f(data))
    }

    data class Error(
        val message: String? = null,
        val error: Throwable? = null
    ) : Lce<Nothing>() {
        override fun <R> map(f: (Nothing) -> R): Lce<R> = this
    }
}
