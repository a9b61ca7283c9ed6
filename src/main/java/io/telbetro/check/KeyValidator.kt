/*
 * Throws IllegalArgumentException naming the key when a value is null, an empty string, or neither
 * a string nor a number.
 */
package io.telbetro.check

object KeyValidator {
    fun requireKey(value: Any?, key: String) {
        if (TypeChecks.isEmpty(value)) {
            throw IllegalArgumentException("${key} is required.");
        }
        if (!TypeChecks.isStringOrNumber(value)) {
            throw IllegalArgumentException("TypeError: ${key} requires string or number.");
        }
    }
}
