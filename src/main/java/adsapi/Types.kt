package adsapi

/**
 * Other names for the same types; no new type is declared.
 */
typealias AdListener = ContentListener
typealias AdEvent = AdImpression

/** A content listener that also hears paid impressions. */
interface AdCallbacks : ContentListener, ImpressionListener
