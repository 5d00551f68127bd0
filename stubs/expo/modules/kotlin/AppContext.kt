// Stand-in for Expo's module runtime: what the host tells a module about the running app.
package expo.modules.kotlin

import android.app.Activity

class AppContext(val currentActivity: Activity?)
