package expo.modules.coldworkblocker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Website blocking: a tunnel that carries DNS only. Queries for blocked domains are answered with
 * NXDOMAIN; the rest go to the upstream resolver.
 */
class PrivomexVpnService : VpnService() {
  private var tunnel: ParcelFileDescriptor? = null
  private var reader: Thread? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) return shutDown()
    startForeground(NOTIFICATION_ID, notification())
    BlockState.refresh(this)
    if (tunnel != null) return START_STICKY
    // establish gives no tunnel while the person has not consented to the VPN.
    val established = Builder()
      .setSession("PrivoMex")
      .addAddress(TUNNEL_ADDRESS, 32)
      .addDnsServer(DNS_SERVER_ADDRESS)
      .addRoute(DNS_SERVER_ADDRESS, 32)
      .establish()
    if (established == null) return shutDown()
    tunnel = established
    reader = thread(name = "privomex-dns") { readTunnel(established) }
    return START_STICKY
  }

  override fun onDestroy() {
    closeTunnel()
    super.onDestroy()
  }

  /** Closes the tunnel, leaves the foreground and stops. */
  private fun shutDown(): Int {
    closeTunnel()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    return START_NOT_STICKY
  }

  private fun closeTunnel() {
    reader?.interrupt()
    reader = null
    tunnel?.close()
    tunnel = null
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Focus session", NotificationManager.IMPORTANCE_LOW)
      )
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentTitle("Focus session is on")
      .setContentText("PrivoMex is blocking the websites you chose.")
      .setOngoing(true)
      .build()
  }

  private fun readTunnel(tunnel: ParcelFileDescriptor) {
    val input = FileInputStream(tunnel.fileDescriptor)
    val output = FileOutputStream(tunnel.fileDescriptor)
    val buffer = ByteArray(32767)
    try {
      while (!Thread.currentThread().isInterrupted) {
        // The tunnel does not block: an empty read waits a moment and tries again.
        val length = input.read(buffer)
        if (length > 0) handlePacket(buffer.copyOf(length))?.let(output::write) else Thread.sleep(20)
      }
    } catch (_: IOException) {
      // The tunnel was closed.
    } catch (_: InterruptedException) {
      // STOP ended the session.
    }
  }

  /** Takes one IPv4 packet from the tunnel and gives the packet to write back, or null. */
  fun handlePacket(packet: ByteArray): ByteArray? {
    if (packet.size < 20 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
    val ipHeader = (packet[0].toInt() and 0x0f) * 4
    if (packet.size < ipHeader + 8 + 12 || readShort(packet, ipHeader + 2) != 53) return null
    val udpEnd = minOf(packet.size, ipHeader + readShort(packet, ipHeader + 4))
    val query = packet.copyOfRange(ipHeader + 8, udpEnd)
    val (name, questionEnd) = readQuestion(query) ?: return null
    val answer = if (BlockState.isDomainBlocked(name)) nxdomain(query, questionEnd) else forward(query)
    return answer?.let { replyPacket(packet, ipHeader, it) }
  }

  /** The question name and the offset just past the question. */
  private fun readQuestion(dns: ByteArray): Pair<String, Int>? {
    val labels = mutableListOf<String>()
    var i = 12
    while (i < dns.size) {
      val length = dns[i].toInt() and 0xff
      if (length == 0) return if (i + 5 <= dns.size) labels.joinToString(".") to i + 5 else null
      if (length > 63 || i + 1 + length > dns.size) return null
      labels += String(dns, i + 1, length, Charsets.US_ASCII)
      i += 1 + length
    }
    return null
  }

  /** The asker's id, opcode, recursion flag and question, with rcode 3 (NXDOMAIN) and no answers. */
  private fun nxdomain(query: ByteArray, questionEnd: Int): ByteArray {
    val reply = query.copyOf(questionEnd)
    reply[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()
    reply[3] = 0x83.toByte()
    for (i in 4 until 12) reply[i] = 0
    reply[5] = 1
    return reply
  }

  private fun forward(query: ByteArray): ByteArray? = try {
    DatagramSocket().use { socket ->
      protect(socket)
      socket.soTimeout = UPSTREAM_TIMEOUT_MS
      socket.send(DatagramPacket(query, query.size, upstreamResolver))
      val reply = DatagramPacket(ByteArray(4096), 4096)
      socket.receive(reply)
      reply.data.copyOf(reply.length)
    }
  } catch (_: IOException) {
    null
  }

  /** An IPv4/UDP packet from the server that was asked back to the asker. */
  private fun replyPacket(request: ByteArray, ipHeader: Int, payload: ByteArray): ByteArray {
    val packet = ByteArray(28 + payload.size)
    packet[0] = 0x45
    writeShort(packet, 2, packet.size)
    packet[8] = 64
    packet[9] = 17
    System.arraycopy(request, 16, packet, 12, 4)
    System.arraycopy(request, 12, packet, 16, 4)
    var sum = 0
    for (i in 0 until 20 step 2) sum += readShort(packet, i)
    while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
    writeShort(packet, 10, sum.inv() and 0xffff)
    writeShort(packet, 20, readShort(request, ipHeader + 2))
    writeShort(packet, 22, readShort(request, ipHeader))
    writeShort(packet, 24, 8 + payload.size)
    System.arraycopy(payload, 0, packet, 28, payload.size)
    return packet
  }

  private fun readShort(bytes: ByteArray, at: Int): Int =
    ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)

  private fun writeShort(bytes: ByteArray, at: Int, value: Int) {
    bytes[at] = (value shr 8).toByte()
    bytes[at + 1] = value.toByte()
  }

  companion object {
    private const val ACTION_STOP = "expo.modules.coldworkblocker.STOP"
    private const val CHANNEL_ID = "privomex_focus_session"
    private const val NOTIFICATION_ID = 4813
    private val TUNNEL_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 111, 222.toByte(), 1))
    private val DNS_SERVER_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 111, 222.toByte(), 2))
    private const val UPSTREAM_TIMEOUT_MS = 5000

    /** The resolver that queries for other domains go to. */
    @Volatile
    var upstreamResolver = InetSocketAddress("8.8.8.8", 53)
  }
}
