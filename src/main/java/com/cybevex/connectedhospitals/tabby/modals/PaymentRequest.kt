/*
 * An immutable payment amount, currency and shipping address, compared and copied by value.
 */
package com.cybevex.connectedhospitals.tabby.modals

data class PaymentRequest(
    val amount: String,
    val currency: String,
    val shipping_address: ShippingAddress
)
