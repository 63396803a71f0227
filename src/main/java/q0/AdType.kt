package q0

/** The ad types; e() gives the format bit that waterfalls and unit names use. */
enum class AdType(private val bit: Int) {
    Banner(1), Interstitial(2), Rewarded(4);

    fun e(): Int = bit
}

typealias h = AdType
