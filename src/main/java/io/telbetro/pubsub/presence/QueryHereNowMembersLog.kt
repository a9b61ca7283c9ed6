/*
 * Builds log text listing the queried here-now members, and formats it only when invoked.
 */
package io.telbetro.pubsub.presence

internal class QueryHereNowMembersLog(private val members: List<Member>) : (() -> String) {
    val message: String
        get() {
            return "queryHereNow members:$members"
        }

    override fun invoke(): String {
        return message
    }
}
