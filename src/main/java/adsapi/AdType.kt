package adsapi

/** The ad types; format is the bit that waterfalls and unit names use. */
enum class AdType(val format: Int) {
    /**
     * Each format is a single bit (1, 2 and 4), so no two types share one.
     */
    Banner(1), Interstitial(2), Rewarded(4)
}
