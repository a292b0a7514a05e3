/*
 * Turns BillingService streams into LiveData that the stylize fragment observes. At construction
 * it forwards every purchase state and the price of the all-filters product. Subclasses call
 * initAvailableStyles so that their styles lose the paid flag once that product appears in changed
 * purchases. buyStyles either buys at once, waits for initialization, or posts the service state
 * for the fragment to report.
 */
package com.lanvora.deepart.presentation.media.stylize

import androidx.lifecycle.MutableLiveData

import com.lanvora.deepart.billing.AvailableProduct
import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.billing.InitializationState
import com.lanvora.deepart.billing.PurchaseState
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.presentation.base.BaseViewModel

abstract class BaseMediaStylizeViewModel(private val billingService: BillingService) : BaseViewModel() {
    var billingServiceStateRelay = MutableLiveData<InitializationState>()
    var purchaseStateRelay = MutableLiveData<PurchaseState>()
    var getAllStylesPriceRelay = MutableLiveData<String>()

    init {
        connect(billingService.currentPurchaseState.subscribe {
            purchaseStateRelay.value = it
        })

        connect(billingService.availableProducts.subscribe {
            // Only the all-filters product's price is kept, and the other products in the list are
            // ignored.
            getAllStylesPriceRelay.value = it.find {
                it.sku == AvailableProduct.GET_ALL_FILTERS_IN_APP.sku
            }?.price ?: ""
        })
    }

    protected fun initAvailableStyles(styles: List<Style>) {
        // The given Style objects are changed in place and nothing is posted, so the list must be
        // redrawn to show the change.
        connect(billingService.purchasesChanged.subscribe {
            if (it.contains(AvailableProduct.GET_ALL_FILTERS_IN_APP.sku)) {
                styles.forEach { it.paid = false }
            }
        })
    }

    fun buyStyles() {
        when (billingService.initializationState) {
            InitializationState.INITIALIZED -> {
                billingService.buyProduct(AvailableProduct.GET_ALL_FILTERS_IN_APP)
            }
            InitializationState.NOT_INITIALIZED -> {
                // While not initialized, the purchase waits for INITIALIZED, and any other state
                // the service reports is posted instead.
                connect(billingService.initializationStateChanged.subscribe {
                    if (it == InitializationState.INITIALIZED) {
                        billingService.buyProduct(AvailableProduct.GET_ALL_FILTERS_IN_APP)
                    } else {
                        billingServiceStateRelay.value = billingService.initializationState
                    }
                })
            }
            else -> {
                // States other than INITIALIZED and NOT_INITIALIZED skip the purchase and go
                // straight to the fragment's error toast.
                billingServiceStateRelay.value = billingService.initializationState
            }
        }
    }
}
