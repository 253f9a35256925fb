// Stand-in for Expo's ReactActivityDelegateWrapper: hands everything to the wrapped delegate.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * isNewArchitectureEnabled is dropped, and no Expo lifecycle listeners are called, unlike Expo's
 * wrapper.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
