package io.bravovia.consent.iab.models

import android.util.Base64
import io.bravovia.consent.models.ConsentData

/**
 * The core segment of the consent's IAB TCF v2 string; throws when the string is absent or malformed.
 */
class TcfString(consent: ConsentData) {

    val specialFeatureOptIns: Set<Int>
    val purposesConsent: Set<Int>

    init {
        val core = requireNotNull(consent.iabString).substringBefore('.')
        val bytes = Base64.decode(core, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        require(bytes.size * 8 >= PURPOSES_OFFSET + 24) { "TC string too short" }
        require(bits(bytes, 0, 6) == 2) { "Unsupported TC string version" }
        specialFeatureOptIns = flags(bytes, SPECIAL_FEATURES_OFFSET, 12)
        purposesConsent = flags(bytes, PURPOSES_OFFSET, 24)
    }

    private fun bits(bytes: ByteArray, offset: Int, length: Int): Int =
        (offset until offset + length).fold(0) { value, bit ->
            (value shl 1) or ((bytes[bit / 8].toInt() shr (7 - bit % 8)) and 1)
        }

    private fun flags(bytes: ByteArray, offset: Int, length: Int): Set<Int> =
        (1..length).filter { bits(bytes, offset + it - 1, 1) == 1 }.toSet()

    private companion object {
        // Version 6, Created 36, LastUpdated 36, CmpId 12, CmpVersion 12, ConsentScreen 6, ConsentLanguage 12,
        // VendorListVersion 12, TcfPolicyVersion 6, IsServiceSpecific 1, UseNonStandardTexts 1
        const val SPECIAL_FEATURES_OFFSET = 140
        const val PURPOSES_OFFSET = 152
    }
}
