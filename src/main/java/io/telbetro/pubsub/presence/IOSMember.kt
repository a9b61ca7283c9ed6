/*
 * Member variant whose data is kept as one string, empty by default.
 */
package io.telbetro.pubsub.presence

internal data class IOSMember (
    override val id: String,
    override val data: String? = ""
): Member
