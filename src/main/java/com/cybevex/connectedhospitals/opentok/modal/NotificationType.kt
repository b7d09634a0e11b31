/*
 * Three notification kinds, with no fields or behaviour of their own.
 */
package com.cybevex.connectedhospitals.opentok.modal

enum class NotificationType {
    APPOINTMENT, RING, ONGOING
}
