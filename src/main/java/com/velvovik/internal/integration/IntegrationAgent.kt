package com.velvovik.internal.integration

import android.app.Activity
import com.velvovik.internal.lastpagead.LastPageAdContent
import com.velvovik.internal.lastpagead.LastPageAgent
import com.velvovik.internal.mediation.WaterfallSource
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.MediationManager

/** The activity and manager an integration test ad is shown for. */
class IntegrationContext(val activity: Activity, val manager: MediationManager)

/** In integration mode, a plain fullscreen test ad that names the app and its manager. */
internal class IntegrationAgent(
    context: IntegrationContext,
    source: WaterfallSource,
    info: MediationInfo
) : LastPageAgent(
    LastPageAdContent(
        "Integration test ad",
        context.activity.packageManager.getApplicationLabel(context.activity.applicationInfo)
            .toString() + ": manager " + context.manager.getId(),
        ""
    ), source, info
)
