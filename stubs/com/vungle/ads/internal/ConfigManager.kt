// Stand-in for the Vungle SDK: the placements from the server config (empty until a caller registers one).
package com.vungle.ads.internal

import com.vungle.ads.internal.model.Placement
import java.util.concurrent.ConcurrentHashMap

object ConfigManager {
    val placements: MutableMap<String, Placement> = ConcurrentHashMap()

    fun getPlacement(placementId: String): Placement? = placements[placementId]
}
