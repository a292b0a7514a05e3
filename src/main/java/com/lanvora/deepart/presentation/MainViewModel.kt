/*
 * Exposes the billing service to MainActivity and starts loading styles as soon as the view model
 * is built.
 */
package com.lanvora.deepart.presentation

import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.presentation.base.BaseViewModel
import timber.log.Timber

class MainViewModel(
    val billingService: BillingService,
    private val mediaInteractor: MediaInteractor
) : BaseViewModel() {

    init {
        connect(
            mediaInteractor.getStyles()
                .subscribe({}, {
                    // Failures are only logged.
                    Timber.e(it)
                })
        )
    }

    fun init() {
    }
}
