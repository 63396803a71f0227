/*
 * Walks a bidding session's units from highest to lowest sorting CPM and starts at most one bid
 * request per pass, through a dispatcher built from the session's config. Each pass is a run on
 * the Scheduler. A pass stops early when a unit is already loading, when it hands a request to the
 * dispatcher, or when a network adapter must first initialize, and the task queues itself again
 * when initialization finishes or a bid response arrives. The session is held only weakly, so once
 * it is gone or releaseOwner is called, every later pass returns at once.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdReferenceHolder
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Scheduler
import java.lang.ref.WeakReference

internal class BidRequestTask(manager: BiddingSession, context: Context)
    : Runnable, MediationInitListener {

    private val dispatcher = BidDispatcher(context, manager.getConfig())
    private val requestLog = StringBuilder()
    /**
     * sortedArrayWith returns a new copy ordered by the session's compare, so a unit with sorting
     * CPM 3.0 comes before one with 1.0 while the session's own array keeps its order.
     */
    private val units: Array<out BiddingUnit> = manager.getUnits().sortedArrayWith(manager)
    private val ownerRef = AdReferenceHolder(WeakReference(manager))

    init {
        // Units holding status code 41 when the task is built get setErrorDelay with zero values
        // and their current error text.
        for (unit in units) {
            if (unit.statusCode == 41) {
                unit.setErrorDelay(unit.error, 0, 0)
            }
        }
    }

    fun releaseOwner() {
        ownerRef.ref = null
    }

    fun onBidNotActual(unit: BiddingUnit) {
        // Rescheduling comes first, so a new pass is queued whichever branch runs below.
        Scheduler.schedule(this)
        if (dispatcher.isNotActual(unit)) {
            dispatcher.cancel()
        } else {
            ownerRef.ref?.get()?.let {
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${it.title()} [${unit.networkInfo.identifier}] Bid response is not actual")
                }
            }
        }
    }

    fun onBidPriceReceived(unit: BiddingUnit) {
        ownerRef.ref?.get()?.getController()?.updateCpm(unit.cpm)

        Scheduler.schedule(this)

        if (dispatcher.isNotActual(unit)) {
            dispatcher.cancel()
        } else ownerRef.ref?.get()?.let {
            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", "${it.title()} [${unit.networkInfo.identifier}] Bid response is not actual")
            }
        }
    }

    private fun logUnit(unit: BiddingUnit, status: String) {
        // Lines are collected only in debug mode and are printed as one block when a pass reaches
        // the end.
        if (AdServices.isDebugEnabled()) {
            requestLog.append("├── ").append(unit.networkInfo.identifier).append(": ").append(status).append('\n')
        }
    }

    override fun onMediationInitialized(wrapper: NetworkAdapter) {
        Scheduler.schedule(this)
    }

    override fun run() {
        val owner = ownerRef.ref?.get() ?: return
        if (AdServices.isRequestPostponed(this)) {
            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()}: Flow was postponed")
            }
            return
        }
        // Only one dispatcher request runs at a time, so a pass queued while one is active does
        // nothing.
        if (dispatcher.isActive()) {
            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()}: Flow is already running")
            }
            return
        }

        if (AdServices.isDebugEnabled()) {
            requestLog.clear().append("Flow state").append('\n')
        }

        for (unit in units) {
            // A unit in status 2 stops the whole pass, so units with a lower sorting CPM are not
            // requested until it settles.
            if (unit.statusCode == 2) {
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()} [${unit.networkInfo.identifier}] Loading")
                }
                return
            }

            // A unit refused a request is logged with its error, or as Penalty when the error is
            // empty, and is skipped without notifying the owner.
            if (!unit.isRequestAllowed()) {
                if (unit.error.isEmpty()) {
                    logUnit(unit, "Penalty")
                } else {
                    logUnit(unit, unit.error)
                }
                continue
            }

            // A unit that already holds an ad counts as a result: its CPM is reported and the walk
            // moves on.
            if (unit.isAdCached()) {
                logUnit(unit, "Received")
                ownerRef.ref?.get()?.getController()?.updateCpm(unit.cpm)
                continue
            }

            // The owner is notified about the unit after every request attempt, including failures.
            try {
                val wrapper = AdServices.adapterManager.getAdapter(unit.network)
                if (wrapper == null) {
                    unit.error = "Adapter not found"
                    logUnit(unit, unit.error)
                } else if (wrapper.isInitialized()) {
                    if (AdServices.isDebugEnabled()) {
                        Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()} [${unit.networkInfo.identifier}] Begin request")
                    }
                    unit.manager = owner
                    val timeout = owner.getController().getRequestTimeout()
                    dispatcher.startRequest(unit, timeout)
                    // Returning from inside try still runs the finally block, so the owner is
                    // notified about this unit before the pass ends.
                    return
                } else {
                    val errorMessage = wrapper.errorMessage
                    if (errorMessage == null) {
                        if (AdServices.isDebugEnabled()) {
                            Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()} [${unit.networkInfo.identifier}] Wait of network initialization")
                        }

                        // The unit is marked as waiting, and this task is the listener, so
                        // onMediationInitialized queues the next pass.
                        unit.error = "Initialize"
                        unit.statusCode = 1
                        wrapper.initialize(this)
                        return
                    }
                    logUnit(unit, "Init error: $errorMessage")
                    unit.error = errorMessage
                }
            } catch (e: ActivityNotFoundException) {
                // A missing Activity passes a much smaller last argument to onRequestFailed than
                // other exceptions do: 5000 against 360000.
                unit.onRequestFailed("Required Activity context", 0, 5000)
            } catch (e: Throwable) {
                unit.onRequestFailed(e.toString(), 0, 360000)
            } finally {
                owner.onUnitStatusChanged(unit)
            }
        }

        if (AdServices.isDebugEnabled()) {
            Log.println(Log.VERBOSE, "CAS.AI", "${owner.title()}: $requestLog")
            requestLog.clear()
        }
        // Reached only when no unit started a request or is waiting, so the session can clear this
        // task.
        owner.onTaskFinished(this)
    }
}
