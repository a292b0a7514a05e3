// Stand-in for Google Play billing, which can't be had here. It connects and offers the products of
// its own list, holds no purchases and answers every billing flow as canceled, since nobody can pay
// here. Only a test's own call records a purchase or makes billing unavailable (recordPurchase,
// billingAvailable). Callbacks arrive on the main thread, as Play's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val price: String)

class Purchase(
    val sku: String,
    val purchaseToken: String,
    val purchaseState: Int,
    val isAcknowledged: Boolean
) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetails: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Nobody can pay here, so the flow needs nothing of what it is given. */
class BillingFlowParams private constructor() {
    class Builder {
        fun setSkuDetails(skuDetails: SkuDetails) = this

        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String?) {
    class Builder {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    var isReady = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun result() = BillingResult(
        if (billingAvailable) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE
    )

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            isReady = billingAvailable
            listener.onBillingSetupFinished(result())
        }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        mainHandler.post {
            val details = PRODUCTS.filter { it.sku in params.skus }
            listener.onSkuDetailsResponse(result(), if (billingAvailable) details else null)
        }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(result().responseCode, purchases.toList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        mainHandler.post {
            purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return result()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        mainHandler.post {
            val index = purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
            if (index >= 0) {
                val purchase = purchases[index]
                purchases[index] = Purchase(purchase.sku, purchase.purchaseToken, purchase.purchaseState, true)
            }
            listener.onAcknowledgePurchaseResponse(
                BillingResult(if (index >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
            )
        }
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!).also { lastClient = it }
    }

    companion object {
        private val PRODUCTS = listOf(SkuDetails("all_styles", "$2.99"))

        private val purchases = mutableListOf<Purchase>()

        private var lastClient: BillingClient? = null

        /** For tests only: false makes billing unavailable to the clients that connect afterwards. */
        var billingAvailable = true

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /**
         * For tests only: records a purchase of sku, not acknowledged yet, and hands it to the app's
         * listener as Play does once a purchase is paid.
         */
        fun recordPurchase(sku: String) {
            val purchase = Purchase(sku, "token-$sku", Purchase.PurchaseState.PURCHASED, false)
            purchases.add(purchase)
            val client = lastClient ?: return
            client.mainHandler.post {
                client.purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }

        /** For tests only: no purchases, billing available. */
        fun reset() {
            purchases.clear()
            billingAvailable = true
        }
    }
}
