package expo.modules.coldworkblocker

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivomexAdminReceiverTest {
  @Test
  fun grantingTheAdminTurnsProtectionOnUntilItIsDisabledOutsideASession() {
    val (activity, host) = launchApp()
    val admin = PrivomexAdminReceiver.componentName(activity)
    host.call("requestUninstallProtection")
    val request = shadowOf(activity).nextStartedActivity
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
    assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, android.content.ComponentName::class.java))
    assertEquals(false, host.call("isUninstallProtectionActive"))

    activity.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(true, host.call("isUninstallProtectionActive"))

    host.call("startBlocking", listOf("com.example.game"), emptyList<String>(), emptyList<String>())
    assertEquals(false, host.call("disableUninstallProtection"))
    assertEquals(true, host.call("isUninstallProtectionActive"))
    host.call("stopBlocking")
    assertEquals(true, host.call("disableUninstallProtection"))
    assertEquals(false, host.call("isUninstallProtectionActive"))
  }
}
