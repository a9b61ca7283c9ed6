/*
 * Runtime type predicates in which isEmpty treats only null and a zero-length string as empty, so
 * whitespace or zero passes.
 */
package io.telbetro.check

import kotlin.Function

object TypeChecks {
    fun isEmpty(any: Any?): Boolean {
        return any == null || (any is String && any.isEmpty());
    }

    fun isStringOrNumber(any: Any?): Boolean {
        return any is String || any is Number;
    }

    fun isFunction(any: Any?): Boolean {
        return any is Function<*>;
    }
}
