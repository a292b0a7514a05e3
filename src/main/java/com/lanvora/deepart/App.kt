/*
 * Runs once per process start: turns on crash reporting, calls an empty logger hook, then starts
 * Koin with the deepArtApp module.
 */
package com.lanvora.deepart

import android.app.Application
import com.lanvora.deepart.di.deepArtApp
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        initCrashlytics()
        initLogger()
        initDI()
    }

    private fun initCrashlytics() {
        Fabric.with(
            this,
            Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build()
        )
    }

    private fun initLogger(){
    }

    private fun initDI() {
        startKoin {
            // Gives Koin the application context so that module definitions can ask for it.
            androidContext(this@App)
            modules(deepArtApp)
        }
    }
}
