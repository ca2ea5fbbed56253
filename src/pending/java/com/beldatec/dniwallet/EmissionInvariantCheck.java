package com.beldatec.dniwallet;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * Mode 0 forwards watermark text edits. Any other mode checks that an emission's coroutine context
 * matches the collector's, returning a running count of matching elements.
 */
public final class EmissionInvariantCheck implements Function2 {
    public final int mode;
    public final Object collector;

    public EmissionInvariantCheck(Object obj, int i) {
        this.mode = i;
        this.collector = obj;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        Object obj3 = this.collector;
        switch (i) {
            case 0:
                return SettingsWatermarkActivity.onWatermarkTextChanged((SettingsWatermarkActivity) obj3, (Long) obj, (String) obj2);
            default:
                SafeCollector safeCollector = (SafeCollector) obj3;
                // Fold accumulator: Integer.MIN_VALUE marks a mismatch, so later increments cannot
                // bring it back near a valid count.
                int intValue = ((Integer) obj).intValue();
                CoroutineContext.Element element = (CoroutineContext.Element) obj2;
                CoroutineContext.Key key = element.getKey();
                CoroutineContext.Element element2 = safeCollector.b.get(key);
                // Job elements are compared by ancestry rather than identity, because an emission
                // inside a scope coroutine carries a child job of the collecting job.
                if (key == Job.Key) {
                    Job job = (Job) element2;
                    Job job2 = (Job) element;
                    // Walk up through scope coroutines until the collecting job or a non-scope job is reached
                    while (true) {
                        if (job2 == null) {
                            break;
                        }
                        if (job2 == job || !(job2 instanceof ScopeCoroutine)) {
                            break;
                        }
                        ScopeCoroutine scopeCoroutine = (ScopeCoroutine) job2;
                        ChildHandle childHandle = (ChildHandle) JobSupport.b.get(scopeCoroutine);
                        job2 = childHandle != null ? childHandle.getParent() : null;
                    }
                    // After the walk, job2 is the collecting job only if every step went through
                    // scope coroutines; any other job means emission from a different coroutine.
                    if (job2 != job) {
                        StringBuilder sb = new StringBuilder("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of ");
                        sb.append(job2);
                        sb.append(", expected child of ");
                        sb.append(job);
                        sb.append(".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                        throw new IllegalStateException(sb.toString().toString());
                    }
                    // A null collecting job is not counted, since both jobs were null and the
                    // contexts still agree.
                    if (job != null) {
                        intValue++;
                    }
                } else if (element == element2) {
                    intValue++;
                } else {
                    // A non-job element that differs from the collector's own marks the contexts
                    // as unequal.
                    intValue = Integer.MIN_VALUE;
                }
                return Integer.valueOf(intValue);
        }
    }
}
