package io.bravovia.networks.iab

import io.bravovia.consent.iab.models.TcfPurpose
import io.bravovia.consent.iab.models.TcfSpecialFeature
import io.bravovia.consent.iab.models.TcfString

/**
 * The TCF purposes and special features a network needs consent for.
 */
open class TcfConfig(
    val purposes: Array<TcfPurpose>,
    val specialFeatures: Array<TcfSpecialFeature>
) {
    fun isAllowedBy(tcfString: TcfString): Boolean =
        purposes.all { it.id in tcfString.purposesConsent } &&
            specialFeatures.all { it.id in tcfString.specialFeatureOptIns }
}
