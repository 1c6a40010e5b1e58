// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): network facts of the device.
package com.blankj.utilcode.util

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException

object NetworkUtils {
    /**
     * The first address of an up, non-loopback interface: IPv4 when useIPv4, else IPv6 (without
     * its scope suffix, upper case). "" when there is none.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
            for (ni in interfaces) {
                if (!ni.isUp || ni.isLoopback) continue
                for (address in ni.inetAddresses) {
                    if (address.isLoopbackAddress) continue
                    if (useIPv4 && address is Inet4Address) {
                        return address.hostAddress ?: ""
                    }
                    if (!useIPv4 && address is Inet6Address) {
                        val host = address.hostAddress ?: continue
                        val scope = host.indexOf('%')
                        return (if (scope < 0) host else host.substring(0, scope)).uppercase()
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return ""
    }
}
