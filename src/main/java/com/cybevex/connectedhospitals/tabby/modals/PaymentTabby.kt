/*
 * Immutable holder pairing the lang and merchant_code strings with a nested PaymentRequest;
 * data-class equality compares all three fields.
 */
package com.cybevex.connectedhospitals.tabby.modals

data class PaymentTabby(
    val lang: String,
    val merchant_code: String,
    val payment: PaymentRequest
)
