package adscore

/** The SDK's lifecycle: phase 0 before start, 4 running, 5 shut down. */
class SdkState private constructor() {
    /**
     * Written only inside the SDK module; apps read it through phase().
     */
    internal var phase = 0
    internal var redirectRewarded = true

    fun phase(): Int = phase

    /** A rewarded show with nothing ready may go to the interstitial controller. */
    fun canRedirectRewarded(): Boolean = redirectRewarded

    companion object {
        /**
         * One state per process.
         */
        @JvmStatic
        val instance = SdkState()
    }
}
