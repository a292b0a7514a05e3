/*
 * Outcome of one purchase attempt, emitted through BillingService's currentPurchaseState.
 */
package com.lanvora.deepart.billing

enum class PurchaseState {
    PURCHASED,
    CANCELED,
    ERROR
}
