// Stand-in for Fabric (crash reporting), which can't be had here: it starts the kits it is given,
// and they report to the device log, nothing more.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

abstract class Kit

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit) {
        Log.i("Fabric", "started ${kits.joinToString { it.javaClass.simpleName }} for ${context.packageName}")
    }
}
