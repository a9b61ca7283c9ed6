/*
 * Sends a here-now presence query for a channel and turns the JSON reply into typed members.
 * queryHereNow builds a read request with channel and limit, attaches a callback, and hands it to
 * ConnectionState.send. The callback parses the reply into a PresenceContent and passes it,
 * wrapped with the reply code, to the caller's callback. Failures are logged and forwarded.
 */
package io.telbetro.pubsub.presence

import io.common.logging.util.Logger
import io.telbetro.connect.ConnectTimeouts
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.Permission
import io.telbetro.connect.request.Request
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object PresenceUtils {
    fun queryHereNow(channel: String, maxLimit: Int?, callBack: Request.ResponseCallback<Any>) {
        // A null limit becomes 10, so queryHereNow(ch, null, cb) sends limit 10.
        val limit = maxLimit ?: 10
        val params = mutableMapOf<String, Any>(
            "channel" to channel,
            "limit" to limit
        )

        // Retry interval and timeout come from the ConnectTimeouts values.
        val request = Request()
            .name("PUBSUB_PRESENCE_HERENOW")
            .permission(Permission.READ)
            .params(params)
            .retryInterval(ConnectTimeouts.reconnectInterval)
            .timeout(ConnectTimeouts.requestTimeout)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(response: Request.Response<Any>) {
                    // The cast requires the reply data to be a JsonObject; any other type throws
                    // here.
                    val hereNowResponse = response.data as JsonObject

                    Logger.log { "queryHereNow response: $hereNowResponse" }

                    // Absent fields fall back to 0, an empty member list or an empty channel
                    // string rather than failing.
                    val code = hereNowResponse["code"]?.jsonPrimitive?.int ?: 0

                    val subContent = hereNowResponse["content"]?.jsonObject
                    val amount = subContent?.get("amount")?.jsonPrimitive?.int ?: 0
                    val members = subContent?.get("members")?.jsonArray ?: JsonArray(emptyList())
                    val channel = subContent?.get("channel")?.jsonPrimitive?.content ?: ""

                    // 处理 members 数组
                    val processedMembers = members.map { memberElement ->
                        val memberObject = memberElement.jsonObject
                        // A member without a data object gets an empty map, and one without an id
                        // gets an empty string.
                        val memberData = memberObject["data"]?.jsonObject ?: JsonObject(emptyMap())
                        val memberId = memberObject["id"]?.jsonPrimitive?.content ?: ""

                        Member.createMember(memberId, memberData)
                    }

                    Logger.log { "queryHereNow members: $processedMembers" }

                    // 处理 content
                    val content = PresenceContent(processedMembers, amount, channel)

                    // 调用成功回调
                    callBack.onSuccess(Request.Response(code, content))
                }

                override fun onFailed(error: Request.Response<Any>) {
                    Logger.log { "queryHereNow failed: $error" }

                    callBack.onFailed(error)
                }
            })

        ConnectionState.send(request)
    }
}
