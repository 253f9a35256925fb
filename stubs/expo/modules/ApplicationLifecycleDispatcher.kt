// Stand-in for Expo's ApplicationLifecycleDispatcher: no linked Expo package listens to the
// application's lifecycle here, so there is no one to dispatch to.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) = Unit

  fun onConfigurationChanged(
    @Suppress("UNUSED_PARAMETER") application: Application,
    @Suppress("UNUSED_PARAMETER") newConfig: Configuration,
  ) = Unit
}
