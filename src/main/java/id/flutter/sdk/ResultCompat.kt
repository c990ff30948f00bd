/*
 * Wraps a Kotlin Result in an ordinary class and exposes its state, value and exception through
 * plain methods and companion factory functions.
 */
package id.flutter.sdk

class ResultCompat<out T>(val result: Result<T>) {
    /**
     * Derived from isFailure, so exactly one of the two flags is true for any wrapped result.
     */
    val isSuccess: Boolean get() = !result.isFailure
    val isFailure: Boolean get() = result.isFailure

    fun getOrNull(): T? = result.getOrNull()

    fun exceptionOrNull(): Throwable? = result.exceptionOrNull()

    companion object {
        fun <T> failure(throwable: Throwable): ResultCompat<T> {
            return ResultCompat(Result.failure(throwable))
        }

        fun <T> success(value: T): ResultCompat<T> {
            return ResultCompat(Result.success(value))
        }
    }

    override fun toString(): String = when {
        isFailure -> "ResultCompat(error = ${exceptionOrNull()?.message})"
        else -> "ResultCompat(value = ${getOrNull()})"
    }
}
