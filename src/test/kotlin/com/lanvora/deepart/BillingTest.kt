/*
 * Each test grants storage, adds one small blue photo, opens that photo's stylize screen from the
 * first gallery page and works with the locked "gold" style. The BillingClient state set in a test
 * decides whether the price loads and how the purchase ends.
 */
package com.lanvora.deepart

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class BillingTest : AppHarness() {

    @Before
    fun photo() {
        grant()
        media.addImage(photo("small.jpg", 40, 30, Color.BLUE).path)
    }

    private fun tapLocked() {
        val gold = styleCell("gold")
        // The lock has to be showing before the tap, otherwise the dialog would not be about
        // buying.
        assertEquals(View.VISIBLE, gold.findViewById<View>(R.id.lockImageView).visibility)
        gold.findViewById<View>(R.id.imageView).performClick()
        idle()
    }

    private fun buy() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog must show the price before its positive button is pressed.
        assertTrue(shadowOf(dialog).message.contains("$2.99"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun lockedStyleOffersThePriceAndTheFlowEndsCanceled() {
        openFirst(0)
        tapLocked()
        buy()
        // With no purchase recorded, the flow ends as canceled and shows that toast.
        waitUntil { latestToast() == string(R.string.purchase_canceled) }
    }

    @Test
    fun recordedPurchaseIsAcknowledgedAndUnlocksTheStyles() {
        openFirst(0)
        // This waits until the list shows the style, so the purchase is recorded on a loaded
        // screen.
        styleCell("gold")
        BillingClient.recordPurchase("all_styles")
        waitUntil { styleCell("gold").findViewById<View>(R.id.lockImageView).visibility == View.GONE }
        assertEquals(View.GONE, styleCell("gold").findViewById<View>(R.id.lockImageBackground).visibility)
    }

    @Test
    fun withoutBillingThePriceDoesNotLoad() {
        // Billing is switched off before launch, so no connection ever succeeds.
        BillingClient.billingAvailable = false
        openFirst(0)
        tapLocked()
        // The toast is checked right after the tap, with no waiting.
        assertEquals(string(R.string.price_not_loaded), latestToast())
    }

    @Test
    fun billingLostAfterThePriceLoadedIsReported() {
        openFirst(0)
        styleCell("gold")
        // The price has already loaded, and billing is switched off only afterwards.
        BillingClient.billingAvailable = false
        // The activity comes again (a configuration change) and connects to billing anew.
        controller.recreate()
        idle()
        tapLocked()
        buy()
        // Buying now reports billing as unavailable instead of ending as canceled.
        waitUntil { latestToast() == string(R.string.billing_not_available) }
    }
}
