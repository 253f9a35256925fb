package expo.modules.coldworkblocker

import android.net.VpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrivomexVpnServiceTest.ProtectingVpnService::class])
class PrivomexVpnServiceTest {
  /** Robolectric has no protect(DatagramSocket); on this host every socket already stays off the tunnel. */
  @Implements(VpnService::class)
  class ProtectingVpnService : ShadowVpnService() {
    @Implementation
    fun protect(@Suppress("UNUSED_PARAMETER") socket: DatagramSocket): Boolean = true
  }

  @Test
  fun answersBlockedDomainsWithNxdomainAndForwardsTheRest() {
    val resolver = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val resolverAnswer = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 9, 9)
    val resolving = thread {
      val query = DatagramPacket(ByteArray(512), 512)
      resolver.receive(query)
      resolver.send(DatagramPacket(resolverAnswer, resolverAnswer.size, query.socketAddress))
    }
    PrivomexVpnService.upstreamResolver = InetSocketAddress(InetAddress.getLoopbackAddress(), resolver.localPort)
    val (_, host) = launchApp()
    host.call("startBlocking", emptyList<String>(), listOf("Example.com"), emptyList<String>())
    val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(PrivomexVpnService::class.java, start).create().startCommand(0, 1).get()

    // This host gives no tunnel, as when the VPN is not prepared: the service stops itself.
    assertTrue(shadowOf(service).isStoppedBySelf)
    for (name in listOf("example.com", "www.example.com")) {
      val reply = service.handlePacket(query(name))!!
      assertArrayEquals(byteArrayOf(10, 111, 222.toByte(), 2, 10, 111, 222.toByte(), 1), reply.copyOfRange(12, 20))
      assertArrayEquals(byteArrayOf(0, 53, 0x9c.toByte(), 0x40), reply.copyOfRange(20, 24))
      assertArrayEquals(byteArrayOf(0x12, 0x34), reply.copyOfRange(28, 30))
      assertEquals(3, reply[31].toInt() and 0x0f)
    }
    val forwarded = service.handlePacket(query("example.org"))!!
    assertArrayEquals(resolverAnswer, forwarded.copyOfRange(28, forwarded.size))
    resolving.join()
    resolver.close()

    host.call("stopBlocking")
    val stop = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    assertTrue(shadowOf(Robolectric.buildService(PrivomexVpnService::class.java, stop).create().startCommand(0, 1).get()).isStoppedBySelf)
  }

  /** An IPv4/UDP DNS query for an A record, from 10.111.222.1:40000 to the virtual server. */
  private fun query(name: String): ByteArray {
    val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
      listOf<Byte>(0, 0, 1, 0, 1)
    val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray()
    val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + dns.size).toByte(), 0, 0) + dns
    return byteArrayOf(0x45, 0, 0, (20 + udp.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0,
      10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2) + udp
  }
}
