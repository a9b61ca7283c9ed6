/*
 * One AtomicBoolean per send is shared by the timeout task, the ack of every emit and the retry
 * loop, so only the first of these reaches the callback. All timing runs on one daemon scheduler
 * thread that every sender shares.
 */
package io.telbetro.connect.request

import io.telbetro.connect.ResultCode
import io.telbetro.connect.rocket.RocketClient
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Emits a request and emits it again every retryInterval while the socket is up and no ack has
 * come, unless it is unique; it fails with TIME_OUT once its timeout passes. The first ack wins.
 */
internal class RequestSender(private val rocketClient: RocketClient) {

    fun send(request: Request) {
        // The timeout or the first ack sets this, and once it is set the retry loop stops
        // rescheduling.
        val done = AtomicBoolean(false)
        val expiry = scheduler.schedule({
            if (done.compareAndSet(false, true)) {
                request.callback?.onFailed(Request.Response(ResultCode.TIME_OUT.code, ResultCode.TIME_OUT.text))
            }
        }, request.timeout.toLong(), TimeUnit.MILLISECONDS)
        val emit = {
            rocketClient.emit(request.name, request.params) { ack ->
                if (done.compareAndSet(false, true)) {
                    // A timeout task that is already running still sees done set, and it does
                    // nothing.
                    expiry.cancel(false)
                    // An ack without an integer code counts as Failed.
                    val code = ack["code"]?.jsonPrimitive?.intOrNull ?: ResultCode.Failed.code
                    if (code == ResultCode.OK.code) request.callback?.onSuccess(Request.Response(code, ack))
                    else request.callback?.onFailed(Request.Response(code, ack))
                }
            }
        }
        emit()
        // A unique request is emitted only here. Any other request keeps being emitted again until
        // done is set.
        if (!request.unique) retryLater(request, done, emit)
    }

    private fun retryLater(request: Request, done: AtomicBoolean, emit: () -> Unit) {
        scheduler.schedule({
            if (!done.get()) {
                // While the socket is down the emit is skipped but the loop still reschedules, so
                // the request goes out again once the socket reconnects.
                if (rocketClient.connected()) emit()
                retryLater(request, done, emit)
            }
        }, request.retryInterval.toLong(), TimeUnit.MILLISECONDS)
    }

    companion object {
        private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "telbetro-requests").apply { isDaemon = true } }
    }
}
