package app.welnoro.android.share

import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import kotlin.random.asKotlinRandom

/**
 * Utilidades de red LAN.
 */
object Lan {
    private val secureRandom = SecureRandom().asKotlinRandom()

    /** IPv4 local real del celular, evitando interfaces virtuales. */
    fun localIpv4(): String? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { intf ->
                intf.isUp &&
                !intf.isLoopback &&
                !intf.isVirtual
            }
            .flatMap { intf -> Collections.list(intf.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { addr ->
                !addr.isLoopbackAddress && 
                addr.isSiteLocalAddress // RFC 1918
            }
            ?.hostAddress
    }.getOrNull()

    /** Token corto legible de 6 caracteres (sin I, O, 0 ni 1). */
    fun randomToken(): String {
        // 32 symbols over 6 positions give 32^6, about 1.07 billion tokens.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..6).map { alphabet.random(secureRandom) }.joinToString("")
    }

    /** Lista de hosts en la subred local (para barrido TCP unicast). */
    fun subnetHosts(maxHosts: Int = 512): List<String>? {
        val ifAddr = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { intf -> intf.isUp && !intf.isLoopback && !intf.isVirtual }
                .flatMap { intf -> intf.interfaceAddresses }
                .firstOrNull { ia ->
                    val addr = ia.address
                    addr is Inet4Address && addr.isSiteLocalAddress && ia.networkPrefixLength in 20..30
                }
        }.getOrNull() ?: return null

        val prefix = ifAddr.networkPrefixLength.toInt()
        val ip = (ifAddr.address as Inet4Address).address
        val ipInt = ip.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
        // For /24 the mask is 0xFFFFFF00. The prefix is at most 30 here, so the shift is never 32,
        // which Kotlin would reduce to a shift of zero.
        val mask = -1 shl (32 - prefix)
        val network = ipInt and mask
        val broadcast = network or mask.inv()
        // Evitar escaneos de subredes grandes; con el valor por defecto solo hasta /23
        if (broadcast.toLong() - network > maxHosts) return null

        // Leaves out the network address, the broadcast address and this device's own address.
        return (network + 1 until broadcast)
            .filter { it != ipInt }
            .map { h -> "${(h ushr 24) and 0xFF}.${(h ushr 16) and 0xFF}.${(h ushr 8) and 0xFF}.${h and 0xFF}" }
    }
}
