/*
 * Wraps the Play Billing client for one-time (INAPP) products and reports its state through Rx
 * subjects. initialize must run first: it stores the activity, builds the client with this object
 * as listener, and starts the connection. The setup callback then records the connection state,
 * loads product details and reads purchases that are already acknowledged. buyProduct fetches the
 * SKU details and launches the purchase flow; results come back in onPurchasesUpdated, which
 * acknowledges new purchases before adding them to the owned list. Subscribers read connection
 * state, owned SKUs, product details and per-attempt outcomes from the four subjects.
 */
package com.lanvora.deepart.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class BillingService : PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Both are set by initialize; any other call that reaches them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var activity: Activity

    /**
     * BehaviorSubjects replay their latest value, so late subscribers still get the current
     * connection state, owned SKUs and product list.
     */
    val initializationStateChanged = BehaviorSubject.create<InitializationState>()
    val purchasesChanged = BehaviorSubject.create<List<String>>()
    val availableProducts = BehaviorSubject.create<List<SkuDetails>>()
    /**
     * PublishSubject replays nothing, so only subscribers present when an attempt ends see its
     * outcome.
     */
    val currentPurchaseState = PublishSubject.create<PurchaseState>()

    /**
     * Mirrors the last value pushed to initializationStateChanged, for callers that read it
     * instead of subscribing.
     */
    var initializationState: InitializationState = InitializationState.NOT_INITIALIZED
        private set

    /**
     * SKUs the user owns, emitted through purchasesChanged; entries are only appended, never
     * removed or cleared.
     */
    private val purchases = arrayListOf<String>()

    fun initialize(activity: Activity) {
        this.activity = activity
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Connecting is asynchronous; the outcome arrives in onBillingSetupFinished, and a later
        // drop arrives in onBillingServiceDisconnected.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    fun buyProduct(product: AvailableProduct) {
        val skuList = arrayListOf<String>()
        skuList.add(product.sku)

        // Asks the store for details of this single SKU, because launching the purchase flow needs
        // a SkuDetails object.
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(
            params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetails: List<SkuDetails>?
                ) {
                    // A failed query or a null list ends this attempt with ERROR, and no flow is
                    // launched.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || skuDetails == null) {
                        currentPurchaseState.onNext(PurchaseState.ERROR)
                        return
                    }
                    // If the store returns no details matching the requested SKU, ERROR is emitted
                    // instead of starting a flow.
                    val skuDetailsToBuy = skuDetails.firstOrNull { it.sku == product.sku }
                    skuDetailsToBuy?.let { startBuyFlow(it) }
                        ?: currentPurchaseState.onNext(PurchaseState.ERROR)
                }
            })
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // OK passes each purchase to handlePurchase, and OK with a null list emits nothing;
        // USER_CANCELED maps to CANCELED and any other code to ERROR.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                currentPurchaseState.onNext(PurchaseState.CANCELED)
            }
            else -> {
                currentPurchaseState.onNext(PurchaseState.ERROR)
            }
        }
    }

    /**
     * Only records the loss; no reconnect is attempted here.
     */
    override fun onBillingServiceDisconnected() {
        initializationState = InitializationState.CONNECTION_ERROR
        initializationStateChanged.onNext(InitializationState.CONNECTION_ERROR)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Maps the setup code to a state: OK to INITIALIZED, BILLING_UNAVAILABLE to
        // IN_APP_BILLING_NOT_AVAILABLE, and anything else to CONNECTION_ERROR.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                initializationState = InitializationState.INITIALIZED
                initializationStateChanged.onNext(InitializationState.INITIALIZED)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                initializationState = InitializationState.IN_APP_BILLING_NOT_AVAILABLE
                initializationStateChanged.onNext(InitializationState.IN_APP_BILLING_NOT_AVAILABLE)
            }
            else -> {
                initializationState = InitializationState.CONNECTION_ERROR
                initializationStateChanged.onNext(InitializationState.CONNECTION_ERROR)
            }
        }
        // These run for every setup outcome, not only OK; checkPurchases emits the current list
        // even when its own query fails.
        loadAvailableProducts()
        checkPurchases()
    }

    private fun loadAvailableProducts() {
        val skuList = arrayListOf<String>()
        // Queries every product in AvailableProduct in one request; on failure nothing is emitted
        // and availableProducts keeps any earlier value.
        skuList.addAll(AvailableProduct.values().map { it.sku })

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                availableProducts.onNext(skuDetailsList)
            }
        }
    }

    private fun checkPurchases() {
        // Only purchases that are PURCHASED, already acknowledged and of a known SKU count as
        // owned; for example, a known SKU that is PURCHASED but not yet acknowledged is skipped.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val acknowledgedInAppPurchases = result.purchasesList?.filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged &&
                        AvailableProduct.contains(it.sku)
            }?.map { it.sku } ?: listOf()
            // Appends to the list rather than replacing it.
            purchases.addAll(acknowledgedInAppPurchases)
        }
        purchasesChanged.onNext(purchases)
    }

    /**
     * Uses the activity stored by initialize; the outcome arrives through onPurchasesUpdated, not
     * from this call.
     */
    private fun startBuyFlow(skuDetails: SkuDetails) {
        val buyParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(activity, buyParams)
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending or unspecified purchases are reported as ERROR rather than waited on.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            currentPurchaseState.onNext(PurchaseState.ERROR)
            return
        }
        // Only unacknowledged purchases are acknowledged and recorded here; one that is already
        // acknowledged emits nothing and is not added.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams.build(),
                AcknowledgePurchaseResponseListener {
                    // The SKU counts as owned only after acknowledgement succeeds; then both the
                    // owned list and the PURCHASED outcome are emitted.
                    if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                        Timber.d("Purchase acknowledged")
                        purchases.add(purchase.sku)
                        purchasesChanged.onNext(purchases)
                        currentPurchaseState.onNext(PurchaseState.PURCHASED)
                    } else {
                        Timber.d("Purchase didn't acknowledge")
                        currentPurchaseState.onNext(PurchaseState.ERROR)
                    }
                })
        }
    }
}
