package io.telbetro.platform

object PlatformInfo {
    /**
     * "android" on Android's VM, otherwise "jvm".
     */
    fun platform(): String = if (System.getProperty("java.vm.name") == "Dalvik") "android" else "jvm"
}
