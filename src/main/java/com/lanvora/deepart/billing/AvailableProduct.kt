/*
 * Lists the in-app products by store SKU; contains tells whether a SKU belongs to any of them.
 */
package com.lanvora.deepart.billing

enum class AvailableProduct(val sku: String) {
    GET_ALL_FILTERS_IN_APP("all_styles");

    companion object {

        fun contains(sku: String): Boolean {
            return values()
                .map { it.sku }
                .contains(sku)
        }
    }
}
