// Stand-in for the consent SDK's core instance (which no registry here serves). It does the work
// from the settings file it was given (see SettingsFile): consents per service with their history,
// accept/deny all (GDPR and TCF), granular decisions, TCF purposes/vendors and the TC string,
// CCPA/US Privacy data, GPP sections and string, Google Additional Consent Mode, language, A/B
// variant and CMP id, and user sessions: each controller id's decisions are saved in
// SharedPreferences, so a session can be restored on this device and cleared. Subscribers get an
// event after each decision (see UsercentricsEvent).
package com.usercentrics.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.usercentrics.gpp.core.errors.GppEncodingError
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.services.tcf.TCFDecisionUILayer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/** TCF decisions: consented / legitimate-interest ids. */
@Serializable
internal data class TcfState(
    val createdAt: Long,
    val consentScreen: Int = 0,
    val purposeConsents: Set<Int> = emptySet(),
    val purposeLI: Set<Int> = emptySet(),
    val vendorConsents: Set<Int> = emptySet(),
    val vendorLI: Set<Int> = emptySet(),
    val specialFeatureOptIns: Set<Int> = emptySet(),
)

/** What is saved per controller id. */
@Serializable
internal data class Session(
    val settingsVersion: String,
    val consents: List<UsercentricsServiceConsent>,
    val tcf: TcfState,
    val adTechConsents: Set<Int> = emptySet(),
    val gpp: Map<String, Map<String, Long>> = emptyMap(),
    val decided: Boolean = false,
)

class UsercentricsSDK internal constructor(
    private val settings: SettingsFile,
    private val options: UsercentricsOptions,
    private val prefs: SharedPreferences,
) {
    private val main = Handler(Looper.getMainLooper())
    private var controllerId: String = prefs.getString(KEY_CONTROLLER, null) ?: newControllerId()
    private var session: Session = load(controllerId) ?: freshSession()
    private var language: String = prefs.getString(KEY_LANGUAGE, null)?.takeIf { it in settings.languages }
        ?: options.defaultLanguage.takeIf { it in settings.languages } ?: settings.defaultLanguage
    private var cmpId: Int = settings.tcf2?.cmpId ?: 0
    internal val trackedEvents = mutableListOf<UsercentricsAnalyticsEventType>()

    init {
        prefs.edit().putString(KEY_CONTROLLER, controllerId).apply()
    }

    internal fun readyStatus() = UsercentricsReadyStatus(
        shouldCollectConsent = !session.decided || session.settingsVersion != settings.version,
        consents = session.consents,
        controllerId = controllerId,
    )

    fun getControllerId(): String = controllerId

    fun getConsents(): List<UsercentricsServiceConsent> = session.consents

    fun getCMPData(): UsercentricsCMPData {
        val tcf2 = settings.tcf2?.let { tcf ->
            val l = tcf.labels[language] ?: tcf.labels.getValue(settings.defaultLanguage)
            TCF2Settings(
                l.firstLayerTitle, l.firstLayerDescription, l.firstLayerAdditionalInfo, l.firstLayerNoteResurface,
                l.linksVendorListLinkLabel, l.linksManageSettingsLabel, l.labelsPurposes, l.labelsFeatures,
                l.buttonsAcceptAllLabel, l.buttonsDenyAllLabel, l.buttonsSaveLabel, tcf.consentOrPay,
            )
        }
        return UsercentricsCMPData(
            settings = UsercentricsSettings(settings.version, language, settings.languages, settings.publishedApps, tcf2),
            services = settings.services,
            categories = settings.categories,
            activeVariant = settings.variant,
            userLocation = settings.location,
            legalBasis = LegalBasisLocalization(settings.legalBasis),
        )
    }

    // Decisions

    fun acceptAll(consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> =
        decide(consentType, session.tcf) { true }

    fun denyAll(consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> =
        decide(consentType, session.tcf) { it.isEssential }

    fun saveDecisions(decisions: List<UserDecision>, consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> {
        val byId = decisions.associate { it.serviceId to it.consent }
        return decide(consentType, session.tcf) { it.isEssential || (byId[it.templateId] ?: it.status) }
    }

    fun acceptAllForTCF(uiLayer: TCFDecisionUILayer, consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> {
        val tcf = settings.tcf2
        val state = session.tcf.copy(
            consentScreen = uiLayer.ordinal + 1,
            purposeConsents = tcf?.purposes.orEmpty().map { it.id }.toSet(),
            purposeLI = defaultPurposeLI(),
            vendorConsents = tcf?.vendors.orEmpty().map { it.id }.toSet(),
            vendorLI = defaultVendorLI(),
            specialFeatureOptIns = tcf?.specialFeatures.orEmpty().map { it.id }.toSet(),
        )
        return decide(consentType, state, settings.adTechProviders.map { it.id }.toSet()) { true }
    }

    /** Denies all consents; legitimate interests stay as the vendors declare them unless the unsaved decisions object. */
    fun denyAllForTCF(
        uiLayer: TCFDecisionUILayer,
        consentType: UsercentricsConsentType,
        unsavedPurposeLIDecisions: Map<Int, Boolean>?,
        unsavedVendorLIDecisions: Map<Int, Boolean>?,
    ): List<UsercentricsServiceConsent> {
        fun apply(defaults: Set<Int>, unsaved: Map<Int, Boolean>?) = defaults.filter { unsaved?.get(it) != false }.toSet()
        val state = session.tcf.copy(
            consentScreen = uiLayer.ordinal + 1,
            purposeConsents = emptySet(),
            purposeLI = apply(defaultPurposeLI(), unsavedPurposeLIDecisions),
            vendorConsents = emptySet(),
            vendorLI = apply(defaultVendorLI(), unsavedVendorLIDecisions),
            specialFeatureOptIns = emptySet(),
        )
        return decide(consentType, state, emptySet()) { it.isEssential }
    }

    private fun defaultPurposeLI() = settings.tcf2?.vendors.orEmpty().flatMap { it.legIntPurposes }.toSet()

    private fun defaultVendorLI() = settings.tcf2?.vendors.orEmpty().filter { it.legIntPurposes.isNotEmpty() }.map { it.id }.toSet()

    private fun decide(
        type: UsercentricsConsentType,
        tcf: TcfState,
        adTech: Set<Int> = session.adTechConsents,
        status: (UsercentricsServiceConsent) -> Boolean,
    ): List<UsercentricsServiceConsent> {
        val now = System.currentTimeMillis()
        val consents = session.consents.map {
            val s = status(it)
            it.copy(status = s, type = type, history = it.history + UsercentricsConsentHistoryEntry(s, type, now))
        }
        session = session.copy(consents = consents, tcf = tcf, adTechConsents = adTech, decided = true, settingsVersion = settings.version)
        save()
        UsercentricsEvent.updatedConsentEvent.emit(
            UpdatedConsentEvent(consents, controllerId, tcString(), getAdditionalConsentModeData().acString, getUSPData().uspString)
        )
        // This only reports which consent each mediated service would hand on; no third-party SDK
        // is called. The real SDK's consent mediation applies the consent to the supported SDKs
        // itself.
        if (options.consentMediation) {
            val applied = settings.services.filter { it.mediationSdk != null }.map { service ->
                MediatedConsent(service.templateId, service.mediationSdk!!, consents.first { it.templateId == service.templateId }.status)
            }
            UsercentricsEvent.mediationConsentEvent.emit(MediationResultPayload(applied))
        }
        return consents
    }

    // TCF, CCPA, Additional Consent Mode, GPP

    private fun tcString() = settings.tcf2?.let {
        ConsentStrings.tcString(it, session.tcf, cmpId, language, System.currentTimeMillis())
    } ?: ""

    fun getTCFData(callback: (TCFData) -> Unit) {
        val tcf = settings.tcf2
        val s = session.tcf
        val data = TCFData(
            tcString = tcString(),
            purposes = tcf?.purposes.orEmpty().map { TCFPurpose(it.id, it.name, it.id in s.purposeConsents, it.id in s.purposeLI) },
            vendors = tcf?.vendors.orEmpty().map { TCFVendor(it.id, it.name, it.id in s.vendorConsents, it.id in s.vendorLI) },
            specialFeatureOptIns = s.specialFeatureOptIns.sorted(),
        )
        main.post { callback(data) }
    }

    fun setCMPId(id: Int) {
        cmpId = id
    }

    /** Opted out once a decision left any non-essential service without consent; unknown before. */
    fun getUSPData(): CCPAData {
        val ccpa = settings.ccpa
        val optedOut = if (session.decided) session.consents.any { !it.isEssential && !it.status } else null
        return CCPAData(
            version = ccpa?.version ?: 1,
            noticeGiven = ccpa?.noticeGiven,
            optedOut = optedOut,
            lspact = ccpa?.lspact,
            uspString = ConsentStrings.uspString(ccpa?.version ?: 1, ccpa?.noticeGiven, optedOut, ccpa?.lspact),
        )
    }

    fun getAdditionalConsentModeData(): AdditionalConsentModeData {
        val providers = settings.adTechProviders.map { it.copy(consent = it.id in session.adTechConsents) }
        return AdditionalConsentModeData(ConsentStrings.acString(providers), providers)
    }

    private fun gppValues(): Map<String, Map<String, Long>> =
        settings.gpp.associate { section -> section.name to section.fields.associate { it.name to it.value } + session.gpp[section.name].orEmpty() }

    fun getGPPString(): String? = if (settings.gpp.isEmpty()) null else getGPPData().gppString

    fun getGPPData(): GppData {
        val values = gppValues()
        val gppString = try {
            ConsentStrings.gppString(settings.gpp, values)
        } catch (e: IllegalArgumentException) {
            throw GppEncodingError("GPP string cannot be encoded: ${e.message}")
        }
        return GppData(gppString, settings.gpp.map { it.id }, values)
    }

    /** Sets a field of a section from the settings file: Boolean as 1/0, or a whole number that fits the field. */
    fun setGPPConsent(sectionName: String, fieldName: String, value: Any) {
        val section = settings.gpp.firstOrNull { it.name == sectionName }
            ?: throw GppUnsupportedSectionError("Unsupported GPP section: $sectionName")
        val field = section.fields.firstOrNull { it.name == fieldName }
            ?: throw GppFieldError("Unknown field $fieldName in GPP section $sectionName")
        val number = when (value) {
            is Boolean -> if (value) 1L else 0L
            is Int, is Long -> (value as Number).toLong()
            else -> throw GppFieldError("Field $sectionName.$fieldName takes a number or a boolean, not $value")
        }
        if (number < 0 || number >= (1L shl field.bits)) throw GppFieldError("$number does not fit field $sectionName.$fieldName (${field.bits} bits)")
        session = session.copy(gpp = session.gpp + (sectionName to session.gpp[sectionName].orEmpty() + (fieldName to number)))
        save()
        UsercentricsEvent.gppSectionChangeEvent.emit(GppSectionChangePayload(getGPPData().gppString))
    }

    // Sessions, language, analytics

    fun restoreUserSession(
        controllerId: String,
        successHandler: (UsercentricsReadyStatus) -> Unit,
        errorHandler: (UsercentricsError) -> Unit,
    ) {
        // This looks only in this device's SharedPreferences, so a controller id saved on another
        // device reaches the error handler. The real SDK fetches the session from the Usercentrics
        // servers, so consent can follow the user across devices.
        val restored = load(controllerId)
        if (restored == null) {
            main.post { errorHandler(UsercentricsError("No saved session for controller id '$controllerId'")) }
            return
        }
        this.controllerId = controllerId
        session = restored
        prefs.edit().putString(KEY_CONTROLLER, controllerId).apply()
        val status = readyStatus()
        main.post { successHandler(status) }
    }

    /** Starts a new session under a new controller id; the old one stays saved (restorable). */
    fun clearUserSession(
        successHandler: (UsercentricsReadyStatus) -> Unit,
        errorHandler: (UsercentricsError) -> Unit,
    ) {
        val id = newControllerId()
        if (!prefs.edit().putString(KEY_CONTROLLER, id).commit()) {
            main.post { errorHandler(UsercentricsError("The session could not be cleared")) }
            return
        }
        controllerId = id
        session = freshSession()
        val status = readyStatus()
        main.post { successHandler(status) }
    }

    /**
     * This switches only among the languages named in the settings file, with nothing downloaded.
     * The real SDK loads the new language's texts.
     */
    fun changeLanguage(language: String, successHandler: () -> Unit, errorHandler: (UsercentricsError) -> Unit) {
        if (language !in settings.languages) {
            main.post { errorHandler(UsercentricsError("Language '$language' is not available: ${settings.languages.joinToString()}")) }
            return
        }
        this.language = language
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
        main.post { successHandler() }
    }

    /**
     * The event is only kept in memory in trackedEvents, and nothing is sent. The real SDK reports
     * each event to Usercentrics analytics.
     */
    fun track(event: UsercentricsAnalyticsEventType) {
        trackedEvents += event
    }

    fun setABTestingVariant(variant: String) {
        prefs.edit().putString(KEY_VARIANT, variant).apply()
    }

    fun getABTestingVariant(): String? = prefs.getString(KEY_VARIANT, null)

    private fun freshSession() = Session(
        settingsVersion = settings.version,
        consents = settings.services.map {
            val status = it.isEssential || it.defaultConsentStatus
            UsercentricsServiceConsent(it.templateId, status, emptyList(), null, it.name, it.version, it.isEssential)
        },
        tcf = TcfState(createdAt = System.currentTimeMillis(), purposeLI = defaultPurposeLI(), vendorLI = defaultVendorLI()),
    )

    private fun load(id: String): Session? =
        prefs.getString(KEY_SESSION + id, null)?.let { json.decodeFromString<Session>(it) }

    private fun save() {
        prefs.edit().putString(KEY_SESSION + controllerId, json.encodeToString(session)).apply()
    }

    private fun newControllerId() = UUID.randomUUID().toString().replace("-", "")

    internal companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private const val KEY_CONTROLLER = "controllerId"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_VARIANT = "abTestingVariant"
        private const val KEY_SESSION = "session."

        fun create(context: Context, options: UsercentricsOptions, settingsJson: String) = UsercentricsSDK(
            json.decodeFromString<SettingsFile>(settingsJson),
            options,
            context.getSharedPreferences("usercentrics_" + options.settingsId, Context.MODE_PRIVATE),
        )
    }
}
