package io.telbetro

interface ConnectEventListener : TelbeTroEventListener {
    /**
     * Called on each reconnection attempt with the count of attempts since the last authorize.
     */
    fun onProgress(attempts: Int)
}
