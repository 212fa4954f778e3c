// Stand-in for the consent SDK's event hub (which no registry here serves): subscribers to consent
// updates, consent mediation results and GPP section changes; UsercentricsSDK emits to them after
// each decision or GPP change.
package com.usercentrics.sdk

class UsercentricsEventChannel<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun subscribe(callback: (T) -> Unit) {
        listeners += callback
    }

    /** Removes every listener of this event. */
    fun tearDown() {
        listeners.clear()
    }

    internal fun emit(value: T) {
        listeners.toList().forEach { it(value) }
    }
}

object UsercentricsEvent {
    val updatedConsentEvent = UsercentricsEventChannel<UpdatedConsentEvent>()
    val mediationConsentEvent = UsercentricsEventChannel<MediationResultPayload>()
    val gppSectionChangeEvent = UsercentricsEventChannel<GppSectionChangePayload>()

    fun onConsentUpdated(callback: (UpdatedConsentEvent) -> Unit) = updatedConsentEvent.subscribe(callback)

    fun onConsentMediation(callback: (MediationResultPayload) -> Unit) = mediationConsentEvent.subscribe(callback)

    fun onGppSectionChange(callback: (GppSectionChangePayload) -> Unit) = gppSectionChangeEvent.subscribe(callback)
}
