package adsapi

typealias AdType = q0.AdType
typealias AdListener = q0.ContentListener
typealias AdEvent = q0.AdImpression

/** A content listener that also hears paid impressions. */
interface AdCallbacks : q0.ContentListener, q0.ImpressionListener
