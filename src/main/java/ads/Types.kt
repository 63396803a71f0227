package ads

/**
 * Bidding uses the same ad types as the public API.
 */
typealias BiddingType = adsapi.AdType

/** What a bid request takes from the app's config: the floor, test mode and the timeout in ms. */
class BidConfig(val floor: Double, val test: Boolean, val timeout: Int)
