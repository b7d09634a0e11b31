package com.cybevex.connectedhospitals.opentok.modal

/**
 * Answer of a web call made through Repo, handed back on the main thread.
 */
interface ModalWebListener {
    fun success()
    fun error(msg: String?)
    fun cancelled()
    fun onPercentage(percentage: Int)
}
