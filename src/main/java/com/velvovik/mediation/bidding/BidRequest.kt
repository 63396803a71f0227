package com.velvovik.mediation.bidding

import adsapi.AdSize
import android.content.Context
import android.os.Build
import ads.BidConfig
import com.velvovik.internal.services.AdServices
import org.json.JSONStringer
import java.util.Locale
import java.util.UUID

/**
 * Writes one OpenRTB 2.5 bid request for a unit. The caller opens the body, writes the
 * impression and its format object, then the extras close the impression and the app and device
 * objects follow.
 */
class BidRequest internal constructor(
    private val context: Context,
    private val config: BidConfig,
    private val unit: BiddingUnit
) {

    /** The banner size of the unit's controller; null for fullscreen formats. */
    fun adSize(): AdSize? = unit.manager?.getController()?.bannerSize

    fun getContext(): Context = context

    /** Opens the request and its first impression; [auctionType] 1 is a first-price auction. */
    fun beginBody(auctionType: Int): JSONStringer = JSONStringer().`object`()
        .key("id").value(UUID.randomUUID().toString())
        .key("at").value(auctionType.toLong())
        .key("imp").array().`object`()

    /**
     * Only the config floor is sent, always in USD. secure 1 asks for HTTPS creatives.
     */
    fun writeImpression(tagId: String, name: String, sdkVersion: String, builder: JSONStringer): JSONStringer =
        builder.key("id").value("1")
            .key("tagid").value(tagId)
            .key("displaymanager").value(name)
            .key("displaymanagerver").value(sdkVersion)
            .key("bidfloor").value(config.floor)
            .key("bidfloorcur").value("USD")
            .key("secure").value(1L)

    /** The banner size, or the screen in dp for fullscreen formats. */
    fun writeSize(builder: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        // Fullscreen is sent in dp: 1080x2400 px at density 2.75 gives 392x872.
        val size = adSize() ?: AdSize(
            (metrics.widthPixels / metrics.density).toInt(),
            (metrics.heightPixels / metrics.density).toInt()
        )
        // JSONStringer gets longs, so the sizes are written as integers.
        return builder.key("w").value(size.width.toLong()).key("h").value(size.height.toLong())
    }

    /** Closes the impression and writes the request-wide fields. */
    fun writeExtras(builder: JSONStringer): JSONStringer =
        builder.endObject().endArray()
            .key("tmax").value(config.timeout.toLong())
            .key("test").value(if (config.test) 1L else 0L)
            .key("cur").array().value("USD").endArray()
            .key("regs").`object`().key("ext").`object`()
            .key("gdpr").value(if (AdServices.settings().getRegulation() == "gdpr") 1L else 0L)
            .endObject().endObject()

    /** Opens the app object; the caller closes it. */
    fun writeApp(appId: String, publisherId: String, builder: JSONStringer): JSONStringer {
        val pm = context.packageManager
        return builder.key("app").`object`()
            .key("id").value(appId)
            .key("bundle").value(context.packageName)
            .key("name").value(pm.getApplicationLabel(context.applicationInfo).toString())
            .key("publisher").`object`().key("id").value(publisherId).endObject()
    }

    /** Opens the device object; the caller closes it. */
    fun writeDevice(builder: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        // Unlike the impression size, the device size is in pixels. connectiontype is 2 when
        // online and 0 otherwise.
        return builder.key("device").`object`()
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
            .key("w").value(metrics.widthPixels.toLong())
            .key("h").value(metrics.heightPixels.toLong())
            .key("pxratio").value(metrics.density.toDouble())
            .key("language").value(Locale.getDefault().language)
            .key("connectiontype").value(if (AdServices.connectivity().isOnline()) 2L else 0L)
    }
}
