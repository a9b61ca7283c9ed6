/*
 * Drives one client session over a single RocketClient. Construction configures the URI and
 * connects at once, then an authorize request goes out through a RequestSender built on that same
 * client. The authorize callbacks move the shared ConnectState, keep the server's session id,
 * grant permissions, persist the sm object through SmCache and notify both the
 * ConnectEventListener and EventRegistry subscribers. Outside callers drive reconnect, onRetry and
 * onNetworkRestored. The first two only change state and report progress, while onNetworkRestored
 * sends authorize again when the state is RECONNECTING. The listener and emit helpers pass enum
 * names straight to the RocketClient.
 */
package io.telbetro.connect

import io.common.logging.util.Logger
import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.TelbeTroInitOptions
import io.telbetro.common.ClientEnv
import io.telbetro.common.ClientInfo
import io.telbetro.common.DataSerializer
import io.telbetro.common.SmCache
import io.telbetro.common.event.Event
import io.telbetro.common.event.EventRegistry
import io.telbetro.connect.request.Request
import io.telbetro.connect.request.RequestSender
import io.telbetro.connect.rocket.RocketClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class Connection(
    private val initOptions: TelbeTroInitOptions,
    private val options: ConnectOptions,
    private val eventListener: ConnectEventListener
) : BaseConnection() {

    /**
     * Never reassigned here, so later connect() calls reuse the same instance that requestSender
     * already holds.
     */
    private var rocketClient: RocketClient = RocketClient()
    /**
     * Server-issued session id from the last successful authorize; null until one succeeds.
     */
    private var sessionId: String? = null
    private val requestSender: RequestSender = RequestSender(rocketClient)
    private var retryCount: Int = 0

    /**
     * Kotlin runs initialisers in declaration order, so this block must stay below the fields;
     * placed above them, connect() would see rocketClient and requestSender unset.
     */
    init {
        ConnectUri.configure(initOptions.host, initOptions.protocol)
        connect()
    }


    /**
     * Runs the base step first, then asks the client to connect and queues authorize right away;
     * the outcome arrives only through the request callbacks.
     */
    override fun connect() {
        super.connect()
        val uriString = ConnectUri.build()
        Logger.log { "connect uri:$uriString" }
        rocketClient.connect(uriString)
        authorize()
    }

    private fun authorize() {
        // A null or empty id marks the connection anonymous via "a"; userId is added for any
        // non-null id, so an empty id is still sent.
        val anonymousConnect = options.id.isNullOrEmpty()

        val params = mutableMapOf<String, Any?>(
            "appkey" to initOptions.appkey,
            "artifactVersion" to ClientInfo.artifactVersion,
            "c" to mapOf("n" to ClientInfo.platform.displayName, "v" to ClientInfo.version),
            "modules" to arrayListOf("PUBSUB"),
            "a" to anonymousConnect,
            "z" to ClientEnv.timeZoneId()
        )
        options.id?.let { params["userId"] = it }
        options.data?.let { params["userData"] = Json.encodeToString(DataSerializer, it) }
        options.otp?.let { params["otp"] = it }
        // Sending the previous sid lets handleAuthorizeSuccess compare it with the server's reply
        // to tell a resumed session from a new one.
        sessionId?.let { params["sid"] = it }
        // The stored sm is sent back to the server, and the success handler overwrites it with
        // whatever the server returns.
        SmCache.load()?.let {
            params["sm"] = it
            Logger.log { "\u672c\u5730 sm:$it" }
        }

        // Retry spacing comes from ackTimeout and the overall deadline from sessionLifetime, both
        // read each time authorize runs.
        val request = Request()
            .name("authorize")
            .params(params)
            .retryInterval(ConnectTimeouts.ackTimeout)
            .timeout(ConnectTimeouts.sessionLifetime)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(response: Request.Response<Any>) {
                    Logger.log { "authorize onSuccess:$response" }
                    handleAuthorizeSuccess(response)
                }

                override fun onFailed(response: Request.Response<Any>) {
                    Logger.log { "authorize onFailed:$response" }
                    handleAuthorizeFailure(response)
                }
            })

        requestSender.send(request)
    }

    private fun handleAuthorizeSuccess(response: Request.Response<*>) {
        val result = response.data as JsonObject
        val sid = result["sid"]?.jsonPrimitive?.contentOrNull
        // Only a RECONNECTING attempt tells outcomes apart: held "s1" with reply "s2" gives
        // EXPIRED_RECONNECTED, a matching sid gives RECONNECTED, and every other state becomes
        // CONNECTED.
        if (getState() == ConnectState.RECONNECTING) {
            if (sessionId != sid) {
                setState(ConnectState.EXPIRED_RECONNECTED)
                EventRegistry.publish(ExpiredReconnectedEvent())
            } else {
                setState(ConnectState.RECONNECTED)
                EventRegistry.publish(ReconnectedEvent())
            }
        } else {
            setState(ConnectState.CONNECTED)
        }
        // Stored after the comparison, so the next reconnect is checked against this session; a
        // reply without sid stores null.
        sessionId = sid

        // Missing flags count as false, and this handler only adds permissions, so a later false
        // flag does not remove one granted earlier.
        val enablePublish = result["enablePublish"]?.jsonPrimitive?.boolean ?: false
        val enableSubscribe = result["enableSubscribe"]?.jsonPrimitive?.boolean ?: false
        if (enablePublish && !getPermissions().contains(Permission.WRITE)) {
            addPermission(Permission.WRITE)
        }
        if (enableSubscribe && !getPermissions().contains(Permission.READ)) {
            addPermission(Permission.READ)
        }

        val smObject = result["sm"]?.jsonObject
        Logger.log { "\u8ba4\u8bc1\u6210\u529f\u7684sm:$smObject" }
        SmCache.store(smObject)
        // A success resets the counter that onRetry increments and reports through onProgress.
        retryCount = 0
        eventListener.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.text))
        // Published on every success, including reconnects, after any reconnect-specific event
        // above.
        EventRegistry.publish(ConnectedEvent())
    }

    /**
     * Closes the socket before reporting. A JsonObject body supplies the server's resultCode and
     * content, falling back to TIME_OUT's 408 code or its text when either field is absent.
     */
    private fun handleAuthorizeFailure(response: Request.Response<*>) {
        rocketClient.close()
        setState(ConnectState.CONNECT_FAILED)
        if (response.data is JsonObject) {
            val resultCode = response.data["resultCode"]?.jsonPrimitive?.intOrNull ?: ResultCode.TIME_OUT.code
            val msg = response.data["content"]?.jsonPrimitive?.contentOrNull ?: ResultCode.TIME_OUT.text
            val result = GResult(resultCode, msg)
            eventListener.onFailed(result)
            EventRegistry.publish(ConnectFailedEvent())
        } else {
            // Without a JSON body, the response's own code is used and its raw data becomes the
            // message.
            val result = GResult(
                response.code,
                if (response.data is JsonObject)
                    response.data["content"]?.jsonPrimitive?.content ?: ""
                else response.data
            )
            eventListener.onFailed(result)
            EventRegistry.publish(ConnectFailedEvent())
        }
    }

    override fun getRocketClient(): RocketClient = rocketClient

    fun addRocketListener(rocketType: RocketType, listener: MessageListener) {
        // Registers under the constant's exact spelling, so the wire event name is, for example,
        // PUBSUB_PRESENCE_HERENOW.
        rocketClient.on(rocketType.name) { listener.onMessage(it) }
    }

    /**
     * Only flags the state and announces it, and onNetworkRestored sends authorize again. A close
     * in progress (DISCONNECTING) is left alone so shutdown is not turned into a reconnect.
     */
    fun reconnect() {
        if (getState() != ConnectState.DISCONNECTING) {
            setState(ConnectState.RECONNECTING)
            EventRegistry.publish(ReconnectingEvent())
        }
    }

    fun addRemoteEventListener(remoteEvent: RemoteEvent, listener: PresenceListener) {
        rocketClient.on(remoteEvent.name) { listener.onEvent(it) }
    }

    fun sendRocket(rocketType: RocketType, data: Map<String, Any>) {
        rocketClient.emit(rocketType.name, data)
    }

    /**
     * Reports success and publishes DisconnectedEvent right after asking for the disconnect,
     * without waiting for any result.
     */
    fun close(listener: TelbeTroEventListener?) {
        disconnect()
        rocketClient.close()
        listener?.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.text))
        EventRegistry.publish(DisconnectedEvent())
    }

    /**
     * Does nothing outside RECONNECTING, so a network restored after close() does not reconnect.
     */
    fun onNetworkRestored() {
        if (getState() == ConnectState.RECONNECTING) {
            Logger.log { "start reauthorize" }
            authorize()
        }
    }

    fun getRequestSender(): RequestSender = requestSender

    /**
     * States with an established or re-establishing session map to RECONNECTING, all others to
     * CONNECTING; from CONNECTED, retryCount goes 0 to 1, the state becomes RECONNECTING and
     * onProgress(1) fires.
     */
    fun onRetry() {
        retryCount+= 1
        if(getState() == ConnectState.CONNECTED||getState() == ConnectState.EXPIRED_RECONNECTED|| getState() == ConnectState.RECONNECTING||getState() ==  ConnectState.RECONNECTED) {
            setState(ConnectState.RECONNECTING)
        }else setState(ConnectState.CONNECTING)
        eventListener.onProgress(retryCount)
    }

    /**
     * Anonymous connections, with a null or empty id, get null; otherwise the id is paired with
     * the connect data.
     */
    fun getUser(): GUser? {
        return if (!options.id.isNullOrEmpty()) {
            GUser(options.id, options.data)
        } else null
    }

    /**
     * Data-free markers published on EventRegistry; subscribers react to the type alone.
     */
    class ConnectedEvent : Event
    class DisconnectedEvent : Event
    class ConnectFailedEvent : Event
    class ExpiredReconnectedEvent : Event
    class ReconnectedEvent : Event
    class ReconnectingEvent : Event

    class EventHolder {
    }
}
