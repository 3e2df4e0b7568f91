// Stand-in for the app's module runtime (Expo modules): what the host hands a module of Android.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity?)
