// Part of the stand-in for the consent SDK's core (which no registry here serves): the consent
// strings it hands out, encoded from the decisions held: the TCF v2 TC string (core segment), the
// CCPA/US Privacy string, the GPP string and the Google Additional Consent Mode string.
package com.usercentrics.sdk

import android.util.Base64

internal class BitWriter {
    private val bits = StringBuilder()

    fun int(value: Long, width: Int) = apply {
        require(value >= 0 && (width >= 63 || value < (1L shl width))) { "$value does not fit in $width bits" }
        for (i in width - 1 downTo 0) bits.append(if ((value shr i) and 1L == 1L) '1' else '0')
    }

    fun bool(value: Boolean) = int(if (value) 1 else 0, 1)

    /** Two letters, each as 6 bits from 'A' = 0. */
    fun letters(code: String) = apply { code.uppercase().take(2).forEach { int((it - 'A').toLong(), 6) } }

    /** One bit per id 1..max, set for the ids in [ids]. */
    fun bitField(ids: Set<Int>, max: Int) = apply { for (id in 1..max) bool(id in ids) }

    /** Zeckendorf (Fibonacci) code of n >= 1, ended by an extra 1. */
    fun fibonacci(n: Int) = apply {
        val fib = mutableListOf(1, 2)
        while (fib.last() <= n) fib += fib[fib.size - 1] + fib[fib.size - 2]
        val code = CharArray(fib.size - 1) { '0' }
        var rest = n
        for (i in fib.size - 2 downTo 0) if (fib[i] <= rest) { code[i] = '1'; rest -= fib[i] }
        bits.append(String(code).trimEnd('0')).append('1')
    }

    /** The bits padded with zeros to whole bytes, as URL-safe Base64 without padding. */
    fun base64Url(): String {
        while (bits.length % 8 != 0) bits.append('0')
        val bytes = ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}

internal object ConsentStrings {
    /** TC string core segment (TCF policy version 4), vendors as bit fields, no publisher restrictions. */
    fun tcString(tcf: Tcf2File, state: TcfState, cmpId: Int, language: String, now: Long): String {
        val maxVendor = tcf.vendors.maxOfOrNull { it.id } ?: 0
        return BitWriter()
            .int(2, 6)
            .int(state.createdAt / 100, 36)
            .int(now / 100, 36)
            .int(cmpId.toLong(), 12)
            .int(tcf.cmpVersion.toLong(), 12)
            .int(state.consentScreen.toLong(), 6)
            .letters(language)
            .int(tcf.vendorListVersion.toLong(), 12)
            .int(4, 6)
            .bool(true)
            .bool(false)
            .bitField(state.specialFeatureOptIns, 12)
            .bitField(state.purposeConsents, 24)
            .bitField(state.purposeLI, 24)
            .bool(false)
            .letters(tcf.publisherCountryCode)
            .int(maxVendor.toLong(), 16).bool(false).bitField(state.vendorConsents, maxVendor)
            .int(maxVendor.toLong(), 16).bool(false).bitField(state.vendorLI, maxVendor)
            .int(0, 12)
            .base64Url()
    }

    /** "1" + notice given + opted out + LSPA covered, each Y, N or - (unknown). */
    fun uspString(version: Int, noticeGiven: Boolean?, optedOut: Boolean?, lspact: Boolean?): String {
        fun flag(b: Boolean?) = when (b) { true -> "Y"; false -> "N"; null -> "-" }
        return "$version${flag(noticeGiven)}${flag(optedOut)}${flag(lspact)}"
    }

    /** Header (type 3, version 1, section ids as Fibonacci offsets), then each section's fields. */
    fun gppString(sections: List<GppSectionFile>, values: Map<String, Map<String, Long>>): String {
        val sorted = sections.sortedBy { it.id }
        val header = BitWriter().int(3, 6).int(1, 6).int(sorted.size.toLong(), 12)
        var previous = 0
        for (section in sorted) {
            header.bool(false).fibonacci(section.id - previous)
            previous = section.id
        }
        val parts = sorted.map { section ->
            val writer = BitWriter()
            for (field in section.fields) writer.int(values.getValue(section.name).getValue(field.name), field.bits)
            writer.base64Url()
        }
        return (listOf(header.base64Url()) + parts).joinToString("~")
    }

    /** Version 2: consented provider ids, then the disclosed (not consented) ones. */
    fun acString(providers: List<AdTechProvider>): String {
        val (consented, disclosed) = providers.sortedBy { it.id }.partition { it.consent }
        return "2~${consented.joinToString(".") { "${it.id}" }}~dv.${disclosed.joinToString(".") { "${it.id}" }}"
    }
}
