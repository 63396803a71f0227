/*
 * Checks how a mediation controller walks a waterfall across priority levels, timeouts, price
 * floors and adapter errors, and checks NetworkInfo naming. `load` starts the SDK with a 1 s
 * timeout and one waterfall, registers fake adapters F and G, and starts loading. It then reads
 * the controller for that type from the manager's private `controllers` map by reflection. Fake
 * agents log requests in `asked` and are kept in `made` so a test can answer for them.
 */
package com.velvovik.internal.mediation

import adsapi.AdSize
import adsapi.AdType
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.TestSdk.idle
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.sdk.MediationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    private val rec = Recorder()
    private val asked = mutableListOf<String>()
    private val made = HashMap<String, MediationAgent>()

    private fun u(net: String, label: String, lvl: Int, cpm: Double = 1.0) =
        """{"net":"$net","label":"$label","lvl":$lvl,"cpm":$cpm}"""

    // Networks F and G: agents that never answer unless the test says so.
    private fun fake(net: String) = object : NetworkAdapter(net) {
        // Initialization finishes as soon as it starts, so F and G units can be requested without
        // waiting.
        override fun initSdk() = onInitialized(null)
        override fun initInterstitial(info: MediationInfo): MediationAgent = object : MediationAgent(info.identifier) {
            override fun requestAd() { asked += placementId }
        }.also { made[it.placementId] = it }
    }

    private fun a(id: String) = made.getValue(id)

    private fun load(type: AdType, units: String, nets: String = ""): MediationController {
        val m = TestSdk.start("""{"timeout":1,"networks":{$nets},"$type":{"waterfall":[$units]}}""")
        listOf("F", "G").forEach { AdServices.adapterManager.register(fake(it)) }
        m.listener = rec
        m.load(type)
        val field = MediationManager::class.java.getDeclaredField("controllers").apply { isAccessible = true }
        return (field.get(m) as Map<*, *>)[type] as MediationController
    }

    @Test
    fun loadsThroughSecondUnitAfterFirstFails() {
        // Pangle rejects the non-numeric slot x (status 36), Unity then loads (status 3), and
        // Vungle, which has no network config, becomes a NoRequestUnit.
        val units = load(
            AdType.Interstitial, listOf(u("Pangle", "", 1), u("Unity", "", 1), u("Vungle", "", 1)).joinToString(),
            """"Pangle":{"AppID":"p","inter_Id":"x"},"Unity":{"GameID":"g","inter_Id":"placement"}"""
        ).waterfall.getUnits()
        idle()
        assertEquals(listOf("loaded Interstitial"), rec.events)
        assertEquals(36, units[0].statusCode)
        assertEquals(3, units[1].statusCode)
        assertEquals("placement", units[1].placementId)
        assertTrue(units[2] is NoRequestUnit)
    }

    @Test
    fun failedPassesRetryAtLowerPriorityUntilZero() {
        // The expected order is F_a, then G_b after it fails, then F_c; the load failure, with the
        // last message c, comes only after all three fail.
        load(AdType.Interstitial, listOf(u("F", "a", 2), u("G", "b", 1), u("F", "c", 2)).joinToString())
        idle()
        assertEquals(listOf("F_a"), asked)
        a("F_a").onAdFailedToLoad("a", 3); idle()
        assertEquals(listOf("F_a", "G_b"), asked)
        a("G_b").onAdFailedToLoad("b", 3); idle()
        assertEquals(listOf("F_a", "G_b", "F_c"), asked)
        assertTrue(rec.events.isEmpty())
        a("F_c").onAdFailedToLoad("c", 3); idle()
        assertEquals(listOf("failed Interstitial c"), rec.events)
    }

    @Test
    fun timeoutMovesOnAndOneRequestPerNetwork() {
        load(AdType.Interstitial, listOf(u("F", "a", 0), u("G", "b", 1), u("F", "c", 1)).joinToString())
        idle()
        // Only G_b is asked at first, and F_c only after G_b's status turns 40 at the 1 s timeout.
        assertEquals(listOf("G_b"), asked)
        idle(1000)
        assertEquals(40, a("G_b").statusCode)
        assertEquals(listOf("G_b", "F_c"), asked)
        // b's late failure starts a pass at 0 while c still loads: a of the same network waits.
        a("G_b").onAdFailedToLoad("late", 2); idle()
        assertEquals("Another is already processed", a("F_a").error)
        assertEquals(listOf("G_b", "F_c"), asked)
        // F_c loading gives it status 3 and a single loaded event, still single two seconds later.
        a("F_c").onAdLoaded(); idle(2000)
        assertEquals(3, a("F_c").statusCode)
        assertEquals(listOf("loaded Interstitial"), rec.events)
    }

    @Test
    fun positiveFloorEndsPassAtFirstCheaperUnit() {
        val c = load(AdType.Interstitial, listOf(u("F", "a", 1, 2.0), u("G", "b", 1), u("F", "c", 1, 3.0)).joinToString())
        // Floor 1.5: after F_a (cpm 2.0) fails, the pass stops at G_b (cpm 1.0), so F_c (cpm 3.0)
        // is never asked.
        c.updateCpm(1.5); idle()
        a("F_a").onAdFailedToLoad("a", 3); idle()
        assertEquals(listOf("F_a"), asked)
        assertTrue(rec.events.single().startsWith("failed Interstitial"))
    }

    @Test
    fun adapterErrorAndUnsupportedFormat() {
        val units = load(
            AdType.Rewarded, u("Pangle", "", 1) + "," + u("Unity", "", 1), """"Pangle":{"AppID":"p"},"Unity":{"GameID":""}"""
        ).waterfall.getUnits()
        idle()
        // Pangle is expected to refuse the rewarded format, and Unity fails initialization on the
        // blank game id, whose message becomes the load failure.
        assertEquals(51, units[0].statusCode)
        assertEquals("Format not supported", units[0].error)
        assertEquals(listOf("failed Rewarded Game id is empty"), rec.events)
    }

    @Test
    fun networkInfoNamesAndSettings() {
        val i = NetworkInfo("Unity", "", """{"inter_Id":"p"}""", 1)
        assertEquals(listOf("Unity", "Unity_2"), listOf(i.identifier, NetworkInfo("Unity", "2").identifier))
        // Type codes 2, 4, 8 and 9 prefix the key with inter_, reward_, native_ and
        // banner_native_, while 3 gives no name.
        assertEquals(listOf("inter_Id", "reward_Id", "native_Id", "banner_native_Id", null),
            listOf(2, 4, 8, 9, 3).map { i.getUnitName("Id", it, null, true, true) })
        // Type 1 adds MREC or LEAD for those sizes, nothing for the standard banner, and null for
        // an unknown size or for none.
        assertEquals(listOf("banner_IdMREC", "banner_IdLEAD", "banner_Id", null, null),
            listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LEADERBOARD, AdSize.BANNER, AdSize(320, 40), null).map { i.getUnitName("Id", 1, it, true, true) })
        assertEquals("banner_Id", i.getUnitName("Id", 1, AdSize.MEDIUM_RECTANGLE, false, true))
        val s = i.getSettings()
        assertEquals("p", s.optString("inter_Id"))
        // The parsed settings are reused until clearSettings, after which a new object is built.
        assertSame(s, i.getSettings())
        i.clearSettings()
        assertNotSame(s, i.getSettings())
    }
}
