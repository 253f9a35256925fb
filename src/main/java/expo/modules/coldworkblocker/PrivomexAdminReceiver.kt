package expo.modules.coldworkblocker

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * The device admin behind uninstall protection: granting it turns protection on, revoking it off.
 */
class PrivomexAdminReceiver : DeviceAdminReceiver() {
  override fun onEnabled(context: Context, intent: Intent) {
    BlockState.setUninstallProtection(context, true)
  }

  override fun onDisabled(context: Context, intent: Intent) {
    BlockState.setUninstallProtection(context, false)
  }

  companion object {
    fun componentName(context: Context): ComponentName =
      ComponentName(context, PrivomexAdminReceiver::class.java)
  }
}
