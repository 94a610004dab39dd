/*
 * Compares SlotConfig entries by slot, so sorting with it yields ascending slot order.
 */
package rennovia.continuations;

import app.config.SlotConfig;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders SlotConfig entries by their slot value.
public final class ItemComparator implements Comparator<SlotConfig> {
    @Override
    public final int compare(SlotConfig a, SlotConfig b) {
        // compareValues ranks a null slot before any non-null slot and treats two nulls as equal.
        return ComparisonsKt.compareValues(a.getSlot(), b.getSlot());
    }
}
