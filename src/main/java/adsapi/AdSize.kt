/*
 * Describes ad sizes in dp and keeps the three standard banner sizes as shared constants.
 */
package adsapi

/** An ad size in dp. */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
