/*
 * Checks the main screen right after launch: a Photo tab and a Video tab, the camera menu item,
 * the style list loaded into MediaInteractor.stylesRelay, and billing set up.
 */
package com.lanvora.deepart

import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.billing.InitializationState
import com.lanvora.deepart.domain.MediaInteractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.koin.core.context.GlobalContext

class StartTest : AppHarness() {

    @Test
    fun mainScreenShowsTabsCameraItemConnectsBillingAndLoadsStyles() {
        launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Photo", "Video"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.openCamera))

        val koin = GlobalContext.get()
        // Styles arrive later, so the test waits until the relay holds a value, then checks the
        // names and their order.
        waitUntil { koin.get<MediaInteractor>().stylesRelay.value != null }
        assertEquals(
            listOf("negative", "night", "gold", "replay", "cinema"),
            koin.get<MediaInteractor>().stylesRelay.value!!.map { it.name }
        )
        // The billing stub answers startConnection through a post to the main looper, so this
        // check comes after the wait above.
        assertEquals(InitializationState.INITIALIZED, koin.get<BillingService>().initializationState)
    }
}
