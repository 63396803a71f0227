package adsapi

/** What an app hears about one shown ad; every callback is optional. */
interface ContentListener {
    /**
     * Empty defaults let an app override only the callbacks it needs.
     */
    fun onShown(ad: AdImpression) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}

/** Hears each paid impression. */
interface ImpressionListener {
    fun onImpression(ad: AdImpression) {}
}

/** The facts of one impression. */
interface AdImpression {
    val adType: AdType
    val network: String
    val identifier: String
    val creativeIdentifier: String?
    /** 0 a bid price, 1 an estimated cpm, 2 undisclosed. */
    val priceAccuracy: Int
    val cpm: Double
}
