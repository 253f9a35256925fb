// Stand-in for React Native's ReactActivity: a plain Activity that hands its creation and the back
// key to the ReactActivityDelegate that createReactActivityDelegate() gives.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The delegate is made here in onCreate, unlike React Native's ReactActivity, which makes it
    // in its constructor.
    delegate = createReactActivityDelegate();
    delegate.onCreate();
  }

  @Override
  public void onBackPressed() {
    if (!delegate.onBackPressed()) {
      super.onBackPressed();
    }
  }

  /** Called back when JavaScript leaves the back key to the platform. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
