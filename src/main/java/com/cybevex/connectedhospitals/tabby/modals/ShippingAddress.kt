/*
 * Immutable value pairing an address string with a city string; data-class equality and copy cover
 * both fields.
 */
package com.cybevex.connectedhospitals.tabby.modals

data class ShippingAddress(val address: String, val city: String)
