// Stand-in for Crashlytics, which can't be had here: what the app reports goes to the device log,
// nothing more.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor() : Kit() {

    class Builder {
        fun core(core: CrashlyticsCore) = this

        fun build() = Crashlytics()
    }

    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun log(message: String) {
            Log.i(TAG, message)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e(TAG, "reported", throwable)
        }
    }
}
