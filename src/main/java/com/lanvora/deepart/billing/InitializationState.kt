package com.lanvora.deepart.billing

enum class InitializationState {
    /**
     * billing has initialized
     */
    INITIALIZED,
    /**
     * billing has not initialized yet
     */
    NOT_INITIALIZED,
    /**
     * billing is not available
     */
    IN_APP_BILLING_NOT_AVAILABLE,
    /**
     * connection to googlePlay has broken
     */
    CONNECTION_ERROR
}
