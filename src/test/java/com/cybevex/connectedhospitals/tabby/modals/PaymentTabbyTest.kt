/*
 * Checks that PaymentTabby and its nested PaymentRequest compare by value, and that copying one
 * nested field keeps the rest.
 */
package com.cybevex.connectedhospitals.tabby.modals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class PaymentTabbyTest {
    private val payment = PaymentTabby("en", "shop", PaymentRequest("100.00", "AED", ShippingAddress("1 Main St", "Dubai")))

    @Test
    fun paymentsCompareAndCopyByValue() {
        assertEquals(payment, PaymentTabby("en", "shop", PaymentRequest("100.00", "AED", ShippingAddress("1 Main St", "Dubai"))))
        // The outer copy takes an inner copy with a new address, so the currency carries over.
        val moved = payment.copy(payment = payment.payment.copy(shipping_address = ShippingAddress("2 Side St", "Dubai")))
        assertNotEquals(payment, moved)
        assertEquals("AED", moved.payment.currency)
    }
}
