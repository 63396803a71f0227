/*
 * A waterfall unit with a fixed cpm that starts at statusCode 1 and refuses every request through
 * isRequestAllowed.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit

internal class NoRequestUnit(
    info: MediationInfo,
    override val cpm: Double
) : MediationUnit("", info) {

    init {
        statusCode = 1
    }

    override fun isRequestAllowed(): Boolean = false
}
