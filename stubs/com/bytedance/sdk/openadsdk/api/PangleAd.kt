// Stand-in for the Pangle SDK: common ad interface.
package com.bytedance.sdk.openadsdk.api

interface PangleAd {
    val mediaExtraInfo: Map<String, Any>?
}
