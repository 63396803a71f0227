/*
 * Describes one mediation network entry read from JSON through Gson: network name, optional label,
 * a raw settings string and a priority level. The identifier joins network and label, and equality
 * and hashing use the same pair, so two entries that differ only in settings or priority are
 * equal. Settings are parsed into NetworkSettings on first request and cached until clearSettings
 * drops them. getUnitName maps a format bit value, and for banners the size, to a prefixed unit
 * name.
 */
package com.velvovik.internal.mediation

import adsapi.AdSize
import com.google.gson.annotations.SerializedName
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkSettings
import org.json.JSONException

internal class NetworkInfo(
    @SerializedName("net")
    override val network: String = "",

    @SerializedName("label")
    private val label: String = "",

    @SerializedName("settings")
    private val settings: String = "",

    @SerializedName("lvl")
    override val priority: Int = 0,
) : MediationInfo {

    private var parsedSettings: NetworkSettings? = null

    /**
     * Network "x" with label "a" gives "x_a"; with an empty label it gives just "x".
     */
    override val identifier: String
        get() = if (label.isEmpty()) network else "${network}_${label}"

    override fun clearSettings() {
        parsedSettings = null
    }

    override fun getUnitName(
        name: String,
        format: Int,
        size: AdSize?,
        allowMrec: Boolean,
        allowLead: Boolean
    ): String? {
        // format is the ad type bit value
        return when (format) {
            // A banner without a size, or with a height of 49 or less, gets no name.
            1 -> when {
                size == null -> null
                // Checked in order MREC, then LEAD, then plain banner, so a size passing several
                // thresholds on size.height takes the first allowed name.
                allowMrec && size.height > 249 -> "banner_${name}MREC"
                // Example: height 250 with allowMrec false, allowLead true and width at least the
                // leaderboard width skips MREC and returns the LEAD name.
                allowLead && size.height > 89 && size.width >= AdSize.LEADERBOARD.width -> "banner_${name}LEAD"
                size.height > 49 -> "banner_$name"
                else -> null
            }
            2 -> "inter_$name"
            4 -> "reward_$name"
            8 -> "native_$name"
            64 -> "openapp_$name"
            else -> when {
                // Only the value 9 passes both tests: 9 and 8 is 8, and 9 with bit 8 cleared is 1.
                format and 8 == 8
                        && (format and 8.inv()) == 1 -> "banner_native_$name"
                else -> null
            }
        }
    }

    /**
     * The first call parses the settings string and later calls return the same object. If parsing
     * throws JSONException the cache stays null, so the next call parses again.
     */
    @Throws(JSONException::class)
    override fun getSettings(): NetworkSettings {
        var value = parsedSettings
        if (value == null) {
            value = NetworkSettings(settings)
            parsedSettings = value
        }
        return value
    }

    /**
     * Settings and priority are ignored, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other is NetworkInfo
                && network == other.network
                && label == other.label
    }

    override fun hashCode(): Int {
        return network.hashCode() * 31 + label.hashCode()
    }

    override fun toString(): String {
        return identifier
    }
}
