/*
 * Bridges a Unity game to the Usercentrics consent SDK through static entry points that pass
 * everything as JSON strings. Each entry point either returns a JSON string straight away, or
 * forwards the call to the SDK instance and later reports the result through a named handler
 * message on the "Usercentrics" game object. Inputs are decoded and outputs encoded with the one
 * shared jsonParser, and SDK models are copied into Unity-side data classes before they are
 * encoded. init has to be called first: it starts the SDK and registers the ready callbacks, and
 * the getters marked with NotReadyException depend on that setup. The instance provider and the
 * message provider are replaceable vars that are read again on every call.
 */
package com.usercentrics.sdk.unity

import android.content.Context
import com.usercentrics.gpp.core.errors.GppEncodingError
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError
import com.usercentrics.sdk.UserDecision
import com.usercentrics.sdk.UserDecisionWrapper
import com.usercentrics.sdk.UsercentricsAnalyticsEventType
import com.usercentrics.sdk.UsercentricsEvent
import com.usercentrics.sdk.UsercentricsInternal
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.UsercentricsServiceConsentWrapper
import com.usercentrics.sdk.errors.NotReadyException
import com.usercentrics.sdk.errors.UsercentricsException
import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.services.tcf.TCFDecisionUILayer
import com.usercentrics.sdk.unity.data.UnityAdditionalConsentModeData
import com.usercentrics.sdk.unity.data.UnityCCPAData
import com.usercentrics.sdk.unity.data.UnityCmpData
import com.usercentrics.sdk.unity.data.UnityConsents
import com.usercentrics.sdk.unity.data.UnityFirstLayerSettings
import com.usercentrics.sdk.unity.data.UnityGppData
import com.usercentrics.sdk.unity.data.UnityLegalBasisEntry
import com.usercentrics.sdk.unity.data.UnityPredefinedUIResponse
import com.usercentrics.sdk.unity.data.UnityServiceConsent
import com.usercentrics.sdk.unity.data.UnitySetGPPConsentArgs
import com.usercentrics.sdk.unity.provider.UnityMessageProvider
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class UsercentricsUnity {
    internal companion object {
        /**
         * Both getters call provide() on every access instead of caching the result, so assigning
         * a new provider below takes effect on the very next call.
         */
        private val unityMessageSender get() = unityMessageProvider.provide()
        private val usercentricsInstance get() = usercentricsInstanceProvider.provide()

        /**
         * A single parser serves every decode and encode here, so all payloads sent to and from
         * Unity share one JSON configuration.
         */
        internal val jsonParser = UnityJsonParser()

        /**
         * This fixed text is all Unity receives when an argument fails to parse; the real
         * exception is only printed to the stack trace.
         */
        private const val INVALID_PARAMETER = "You have passed an null or empty argument."
        /**
         * Every message in this bridge is addressed to this one game object name, so it has to
         * match the object Unity expects to receive the handler calls.
         */
        private const val UC_GAME_OBJECT_NAME = "Usercentrics"
        /**
         * Kept as a var so another provider can be swapped in; usercentricsInstance reads it again
         * each time it is used.
         */
        internal var usercentricsInstanceProvider: IUnityUsercentricsInstanceProvider = UnityUsercentricsInstanceProvider()
        internal var unityMessageProvider = UnityMessageProvider()

        // Initialization
        @JvmStatic
        fun init(appContext: Context?, rawUnityUserOptions: String) {
            // Stays null when parsing fails, which skips the let block below so the SDK is never
            // initialized with bad options.
            var usercentricsOptions: UsercentricsOptions? = null
            try {
                // The type is decoded as nullable and then forced, so a raw value of "null" throws
                // NullPointerException. That lands in the same catch as malformed JSON and is
                // reported as INVALID_PARAMETER.
                usercentricsOptions = jsonParser.json.decodeFromString<UsercentricsOptions?>(rawUnityUserOptions)!!
            } catch (e: Exception) {
                e.printStackTrace()
                // Failure is reported only as a HandleInitError message; no exception reaches the
                // Unity caller.
                sendInitErrorMessage(INVALID_PARAMETER)
            }

            usercentricsOptions?.let {
                UsercentricsInternal.initialize(
                    options = it,
                    applicationContext = appContext
                )
                // isReady is registered only after initialize has been given the options, and the
                // outcome reaches Unity through these handlers instead of a return value.
                UsercentricsInternal.isReady(
                    successHandler = initReadyCallback(it),
                    errorCallback = initErrorCallback
                )
            }
        }

        // Controller Id
        @JvmStatic
        fun getControllerId(): String {
            return usercentricsInstance.getControllerId()
        }

        @Throws(NotReadyException::class)
        @JvmStatic
        fun getTCFData() {
            // tcf2 can be null; in that case the callback gets null for both the consent-or-pay
            // settings and the TCF settings. getCMPData is declared to throw NotReadyException.
            val tcf2Settings = usercentricsInstance.getCMPData().settings.tcf2
            // Nothing is returned here; the TCF data is delivered later through the callback.
            usercentricsInstance.getTCFData(
                tcfDataCallback(
                    consentOrPaySettings = tcf2Settings?.consentOrPay,
                    tcf2Settings = tcf2Settings
                )
            )
        }

        @JvmStatic
        fun getUSPData(): String {
            // Copies the SDK's USP fields one by one into the serializable Unity class, so the
            // Unity side sees only these five fields.
            val uspData = usercentricsInstance.getUSPData().let {
                UnityCCPAData(
                    version     = it.version,
                    optedOut    = it.optedOut,
                    lspact      = it.lspact,
                    noticeGiven = it.noticeGiven,
                    uspString   = it.uspString
                )
            }
            return jsonParser.json.encodeToString(uspData)
        }

        @JvmStatic
        fun restoreUserSession(controllerId: String) {
            usercentricsInstance.restoreUserSession(
                controllerId = controllerId,
                successHandler = restoreSuccessCallback,
                errorHandler = restoreErrorCallback,
            )
        }

        @JvmStatic
        fun handleBannerResponse(predefinedUIResponse: UnityPredefinedUIResponse?) {
            // The response is nullable, so a null argument is encoded as the JSON literal null and
            // is still sent to HandleBannerResponse.
            val predefinedUIResponseString = jsonParser.json.encodeToString(predefinedUIResponse)

            sendBannerResponse(predefinedUIResponseString)
        }

        @JvmStatic
        fun subscribeOnConsentUpdated() {
            // Registers consentUpdatedCallback for updates; disposeOnConsentUpdatedSubscription
            // tears that event down again.
            UsercentricsEvent.onConsentUpdated(consentUpdatedCallback)
        }

        @JvmStatic
        fun disposeOnConsentUpdatedSubscription() {
            UsercentricsEvent.updatedConsentEvent.tearDown()
        }

        @JvmStatic
        fun subscribeOnConsentMediation() {
            UsercentricsEvent.onConsentMediation(consentMediationCallback)
        }

        @JvmStatic
        fun disposeOnConsentMediationSubscription() {
            UsercentricsEvent.mediationConsentEvent.tearDown()
        }

        @Throws(NotReadyException::class)
        @JvmStatic
        fun getFirstLayerSettings(): String? {
            // Returns null for any variant other than TCF, and also when the TCF settings are
            // absent. getCMPData is fetched again for each check.
            if (usercentricsInstance.getCMPData().activeVariant != UsercentricsVariant.TCF) {
                return null
            }

            val tcf2Settings = usercentricsInstance.getCMPData().settings.tcf2 ?: return null

            val tcf2FirstLayerSettings = UnityFirstLayerSettings(
                firstLayerTitle = tcf2Settings.firstLayerTitle,
                firstLayerDescription = tcf2Settings.firstLayerDescription,
                firstLayerAdditionalInfo = tcf2Settings.firstLayerAdditionalInfo,
                firstLayerNoteResurface = tcf2Settings.firstLayerNoteResurface,
                linksVendorListLinkLabel = tcf2Settings.linksVendorListLinkLabel,
                linksManageSettingsLabel = tcf2Settings.linksManageSettingsLabel,
                labelsPurposes = tcf2Settings.labelsPurposes,
                labelsFeatures = tcf2Settings.labelsFeatures,
                buttonsAcceptAllLabel = tcf2Settings.buttonsAcceptAllLabel,
                buttonsDenyAllLabel = tcf2Settings.buttonsDenyAllLabel,
                buttonsSaveLabel = tcf2Settings.buttonsSaveLabel,
            )

            return jsonParser.json.encodeToString(tcf2FirstLayerSettings)
        }

        @JvmStatic
        fun acceptAllFirstLayerForTCF() {
            usercentricsInstance.acceptAllForTCF(
                uiLayer = TCFDecisionUILayer.FIRST_LAYER,
                consentType = UsercentricsConsentType.EXPLICIT
            )
        }

        /**
         * Turns a JSON object into an Int-to-Boolean map, for example {"1":true,"3":false} becomes
         * {1=true, 3=false}. A null or empty string gives null, and malformed JSON also gives null
         * after its stack trace is printed.
         */
        private fun parseJsonMap(raw: String?): Map<Int, Boolean>? {
            if (raw.isNullOrEmpty()) return null
            return try {
                jsonParser.json.decodeFromString<Map<Int, Boolean>>(raw)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        @JvmStatic
        fun denyAllFirstLayerForTCF(
            rawUnsavedPurposeLIDecisions: String? = null,
            rawUnsavedVendorLIDecisions: String? = null
        ) {
            // A string that is missing or can't be parsed becomes null, so the deny-all still goes
            // ahead with no unsaved legitimate-interest decisions instead of failing.
            val unsavedPurposeLIDecisions = parseJsonMap(rawUnsavedPurposeLIDecisions)
            val unsavedVendorLIDecisions = parseJsonMap(rawUnsavedVendorLIDecisions)
            usercentricsInstance.denyAllForTCF(
                uiLayer = TCFDecisionUILayer.FIRST_LAYER,
                consentType = UsercentricsConsentType.EXPLICIT,
                unsavedPurposeLIDecisions = unsavedPurposeLIDecisions,
                unsavedVendorLIDecisions = unsavedVendorLIDecisions
            )
        }

        @JvmStatic
        fun denyAllFirstLayerForGDPR() {
            usercentricsInstance.denyAll(UsercentricsConsentType.EXPLICIT)
        }

        @JvmStatic
        fun acceptAllFirstLayerForGDPR() {
            usercentricsInstance.acceptAll(UsercentricsConsentType.EXPLICIT)
        }

        @JvmStatic
        fun saveDecisionsForGDPR(decisions: String): String {
            var userDecisions: List<UserDecision>

            try {
                // The input must be an object that wraps a decisions list, not a bare array.
                userDecisions = jsonParser.json.decodeFromString<UserDecisionWrapper>(decisions).decisions
            } catch (e: Exception) {
                e.printStackTrace()

                // On a parse failure Unity gets a HandleInitError message and an empty string
                // back, so callers have to treat "" as failure rather than as JSON.
                sendInitErrorMessage(INVALID_PARAMETER)
                return ""
            }

            val saveDecisionsResult: List<UsercentricsServiceConsent> = usercentricsInstance.saveDecisions(
                decisions = userDecisions,
                consentType = UsercentricsConsentType.EXPLICIT
            )

            // The saved consents are wrapped in an object before encoding, which mirrors the way
            // the input decisions are wrapped.
            return jsonParser.json.encodeToString(UsercentricsServiceConsentWrapper(saveDecisionsResult))
        }

        @JvmStatic
        fun track(eventTypeEnumIndex: Int) {
            // The Int is used as an index into the enum's declared order, so index 0 picks the
            // first constant. The Unity enum has to keep the same order, and an index out of range
            // throws ArrayIndexOutOfBoundsException.
            val eventType = UsercentricsAnalyticsEventType.values()[eventTypeEnumIndex]
            usercentricsInstance.track(eventType)
        }

        @JvmStatic
        fun setCmpId(cmpId: Int) {
            usercentricsInstance.setCMPId(cmpId)
        }

        @Throws(NotReadyException::class)
        @JvmStatic
        fun getCmpData(): String {
            val cmpData = usercentricsInstance.getCMPData()
            // Legal basis map entries become a list of key/value objects, or null when there is no
            // data, and an empty category list is sent as null.
            val unityCmpData = UnityCmpData(
                activeVariant = cmpData.activeVariant,
                publishedApps = cmpData.settings.publishedApps,
                userLocation = cmpData.userLocation,
                services = cmpData.services,
                legalBasisList = cmpData.legalBasis.data?.map { UnityLegalBasisEntry(key = it.key, value = it.value) },
                categories = cmpData.categories.ifEmpty { null }
            )

            return jsonParser.json.encodeToString(unityCmpData)
        }

        @JvmStatic
        fun setABTestingVariant(variantName: String) {
            usercentricsInstance.setABTestingVariant(variantName)
        }

        @JvmStatic
        fun getABTestingVariant(): String? {
            return usercentricsInstance.getABTestingVariant()
        }

        @JvmStatic
        fun getAdditionalConsentModeData(): String {
            val additionalConsentModeData = usercentricsInstance.getAdditionalConsentModeData().let {
                UnityAdditionalConsentModeData(
                    acString = it.acString,
                    adTechProviders = it.adTechProviders
                )
            }

            return jsonParser.json.encodeToString(additionalConsentModeData)
        }

        @JvmStatic
        fun getConsents(): String {
            val consents = usercentricsInstance.getConsents().map {
                UnityServiceConsent(it)
            }
            return jsonParser.json.encodeToString(UnityConsents(consents))
        }

        @Throws(GppEncodingError::class, GppFieldError::class)
        @JvmStatic
        fun getGPPData(): String {
            // The return inside let leaves getGPPData itself, passing on the encoded GPP data.
            usercentricsInstance.getGPPData().let {
                return jsonParser.json.encodeToString(UnityGppData(it))
            }
        }

        @JvmStatic
        fun getGPPString(): String? {
            return usercentricsInstance.getGPPString()
        }

        @Throws(GppFieldError::class, GppUnsupportedSectionError::class, UsercentricsException::class)
        @JvmStatic
        fun setGPPConsent(rawArgs: String) {
            // Unlike init, this decode is not wrapped in a try, so malformed arguments throw back
            // to the caller, together with the GPP exceptions declared above.
            val args = jsonParser.json.decodeFromString<UnitySetGPPConsentArgs>(rawArgs)
            usercentricsInstance.setGPPConsent(args.sectionName, args.fieldName, args.resolveValue())
        }

        @JvmStatic
        fun subscribeOnGppSectionChange() {
            UsercentricsEvent.onGppSectionChange(gppSectionChangeCallback)
        }

        @JvmStatic
        fun disposeOnGppSectionChangeSubscription() {
            UsercentricsEvent.gppSectionChangeEvent.tearDown()
        }

        @Throws(NotReadyException::class)
        @JvmStatic
        fun getDpsMetadata(templateId: String): String {
            // Takes the first service whose templateId matches, and returns "{}" when no service
            // matches.
            val service = usercentricsInstance.getCMPData().services.firstOrNull { it.templateId == templateId }
                ?: return "{}"
            // Null or empty metadata also gives "{}", so the caller always receives a JSON object
            // string.
            return service.metadata.takeIf { !it.isNullOrEmpty() } ?: "{}"
        }

        @JvmStatic
        fun clearUserSession() {
            // Both outcomes come back asynchronously through the handlers, which end up as
            // HandleClear messages.
            usercentricsInstance.clearUserSession(
                successHandler = clearSuccessCallback,
                errorHandler = clearErrorCallback
            )
        }

        @JvmStatic
        fun changeLanguage(language: String) {
            usercentricsInstance.changeLanguage(
                language = language,
                successHandler = changeLanguageSuccessCallback,
                errorHandler = changeLanguageErrorCallback
            )
        }

        /**
         * Each sender below calls the same sender with a fixed handler name; that name has to
         * match the method Unity invokes on the game object.
         */
        internal fun sendInitSuccessMessage(readyStatusString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleInitSuccess", readyStatusString
            )
        }

        internal fun sendInitErrorMessage(errorMessage: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleInitError", errorMessage
            )
        }

        private fun sendBannerResponse(predefinedUIResponseString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleBannerResponse", predefinedUIResponseString
            )
        }

        internal fun sendRestoreSuccessMessage(readyStatusString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleRestoreSuccess", readyStatusString
            )
        }

        internal fun sendRestoreErrorMessage(errorMessage: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleRestoreError", errorMessage
            )
        }

        internal fun sendClearSuccessMessage(readyStatusString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleClearSuccess", readyStatusString
            )
        }

        internal fun sendClearErrorMessage(errorMessage: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleClearError", errorMessage
            )
        }

        internal fun sendChangeLanguageSuccessMessage() {
            // The success message carries an empty payload, since only the event itself matters.
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleChangeLanguageSuccess", ""
            )
        }

        internal fun sendChangeLanguageErrorMessage(errorMessage: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleChangeLanguageError", errorMessage
            )
        }

        /**
         * Carries the TCF data produced by the callback passed in getTCFData.
         */
        internal fun sendTCFDataMessage(tcfData: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleTCFData", tcfData
            )
        }

        internal fun sendOnConsentUpdatedMessage(updatedConsentEventString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleOnConsentUpdated", updatedConsentEventString
            )
        }

        internal fun sendOnConsentMediationMessage(mediationEventString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleOnConsentMediation", mediationEventString
            )
        }

        /**
         * Delivers GPP section change events to Unity under the HandleGppSectionChange handler
         * name.
         */
        internal fun sendOnGppSectionChangeMessage(eventString: String) {
            unityMessageSender.sendUnityMessage(
                gameObjectName = UC_GAME_OBJECT_NAME, "HandleGppSectionChange", eventString
            )
        }
    }
}
