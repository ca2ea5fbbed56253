package androidx.work.impl.workers

import androidx.work.Logger
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.model.WorkSpec

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

private val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Suspends until the tracker reports that constraints are not met, then returns that state's
 * reason; earlier states are only logged.
 */
suspend fun awaitConstraintsNotMet(
    constraintsTracker: WorkConstraintsTracker,
    workSpec: WorkSpec
): Int {
    // first() cancels the tracking flow once a not-met state arrives.
    return constraintsTracker.track(workSpec)
        .onEach { state -> Logger.get().debug(TAG, "Constraints changed for $workSpec: $state") }
        .filterIsInstance<ConstraintsState.ConstraintsNotMet>()
        .first().reason
}
