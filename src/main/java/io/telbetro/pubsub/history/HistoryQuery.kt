/*
 * Sends a history request for one channel and turns the JSON reply into HistoryMessage objects.
 * query builds a parameter map from HistoryOptions and wraps it in a READ request that uses the
 * shared retry interval and publish timeout. It then hands the request to ConnectionState. The
 * reply arrives later in the callback, which calls either options.onSuccess with a parsed
 * HistoryResponse or options.onFailed with a GResult.
 */
package io.telbetro.pubsub.history

import io.common.logging.util.Logger
import io.telbetro.GResult
import io.telbetro.check.KeyValidator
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
import kotlinx.serialization.json.long

class HistoryQuery {
    fun query(options: HistoryOptions) {
        KeyValidator.requireKey(options.channel, "channel")
        // Only non-null optional fields are added, so limit = 20 with no start or end sends just
        // channel and limit.
        val optionMap = mutableMapOf<String, Any>("channel" to options.channel)
        options.start?.let {
            optionMap["start"] = it
        }
        options.end?.let {
            optionMap["end"] = it
        }
        options.limit?.let {
            optionMap["limit"] = it
        }
        val request = Request()
            .name("historyMessages")
            .permission(Permission.READ)
            .retryInterval(ConnectTimeouts.retryInterval)
            .timeout(ConnectTimeouts.publishTimeout)
            .params(optionMap)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(response: Request.Response<Any>) {
                    // The success payload must be a JsonObject; any other type makes this cast
                    // throw.
                    val responseJsonObject = response.data as JsonObject
                    // A missing code, content, messages list, time or message content falls back
                    // to 0, an empty object or list, or an empty string instead of failing.
                    val code = responseJsonObject["code"]?.jsonPrimitive?.int?: 0
                    val content: JsonObject = responseJsonObject["content"]?.jsonObject ?: JsonObject(emptyMap())
                    val messages = (content["messages"]?.jsonArray ?: JsonArray(emptyList())).map {
                        val jsonMessage = it.jsonObject
                        HistoryMessage(
                            time = jsonMessage["time"]?.jsonPrimitive?.long?: 0,
                            content = jsonMessage["content"]?.jsonPrimitive?.content ?: ""
                        )
                    }
                    val historyContent = HistoryContent(messages)
                    Logger.log { "query history successfully :$historyContent" }
                    options.onSuccess.invoke(HistoryResponse(code, historyContent))
                }

                override fun onFailed(error: Request.Response<Any>) {
                    // On failure a JSON payload is reduced to its content string, empty if absent;
                    // other payload types pass through unchanged.
                    var data = error.data
                    if (data is JsonObject) {
                        data = data["content"]?.jsonPrimitive?.content?: ""
                    }
                    options.onFailed.invoke(GResult(
                        error.code,
                        data
                    ))
                }
            })
        ConnectionState.send(request)
    }
}
