/*
 * Null-safe emptiness checks: null and zero-length text both count as empty.
 */
package util

object StringUtils {
    fun isEmpty(text: CharSequence?) = text.isNullOrEmpty()

    fun isNotEmpty(text: CharSequence?) = !isEmpty(text)
}
