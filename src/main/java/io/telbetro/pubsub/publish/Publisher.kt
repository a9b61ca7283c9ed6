/*
 * Validates and sends a publish request, then reports the outcome to a TelbeTroEventListener.
 * publish rejects a blank channel, a blank message or a qos other than 0 or 1 with a 400 GResult
 * before anything is sent. Otherwise it builds the parameter map and a WRITE request and hands it
 * to ConnectionState. Both callbacks reduce a JSON reply to its content string before calling the
 * listener.
 */
package io.telbetro.pubsub.publish

import io.common.logging.util.Logger
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.connect.ConnectTimeouts
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.Permission
import io.telbetro.connect.request.Request
import io.telbetro.pubsub.PublishOptions
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object Publisher {
    fun publish(
        options: PublishOptions,
        publishEventListener: TelbeTroEventListener,
    ) {
        val channel = options.channel
        val message = options.message
        val qos = options.qos
        // Because of trim(), a whitespace-only channel such as "  " is rejected too; each failed
        // check returns, so no request is built.
        if (channel.trim().isEmpty()) {
            Logger.log { "channel is required" }
            publishEventListener.onFailed(
                GResult(
                    400,
                    "channel is required",
                ),
            )
            return
        }
        if (message.trim().isEmpty()) {
            Logger.log { "message is required" }
            publishEventListener.onFailed(
                GResult(
                    400,
                    "message is required",
                ),
            )
            return
        }

        val optionMap = mutableMapOf<String, Any>(
            "channel" to channel,
            "content" to message,
            "guid" to UUID.randomUUID().toString(),
        )
        // qos is optional: null leaves the q key out, while 0 or 1 is sent as q; a value such as 2
        // fails with 400.
        if (qos != null) {
            if (qos !in listOf(0, 1)) {
                publishEventListener.onFailed(
                    GResult(
                        400,
                        "qos must be 0 or 1",
                    ),
                )
                return
            }
            optionMap["q"] = qos
        }
        val request = Request()
            .name("publish")
            .params(optionMap)
            .unique(true)
            .permission(Permission.WRITE)
            .retryInterval(ConnectTimeouts.retryInterval)
            .timeout(ConnectTimeouts.publishTimeout)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(response: Request.Response<Any>) {
                    Logger.log { "publish success: $response" }
                    // A JsonObject reply is reduced to its content string, empty when absent; any
                    // other data is passed on as it is.
                    var content = response.data
                    if (content is JsonObject) {
                        content = content["content"]?.jsonPrimitive?.content?: ""
                    }
                    publishEventListener.onSuccess(
                        GResult(
                            response.code,
                            content,
                        ),
                    )
                }

                override fun onFailed(error: Request.Response<Any>) {
                    // Failures are logged and forwarded with the response's own error code, using
                    // the same content extraction as the success path.
                    Logger.log { "publish error: $error" }
                    var content = error.data
                    if (content is JsonObject) {
                        content = content["content"]?.jsonPrimitive?.content?: ""
                    }
                    publishEventListener.onFailed(
                        GResult(
                            error.code,
                            content,
                        ),
                    )
                }
            })

        ConnectionState.send(request)
    }
}
