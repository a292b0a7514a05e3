// Stand-in for Crashlytics' core settings, which can't be had here: reports always go to the log.
package com.crashlytics.android.core

class CrashlyticsCore private constructor() {

    class Builder {
        fun disabled(disabled: Boolean) = this

        fun build() = CrashlyticsCore()
    }
}
