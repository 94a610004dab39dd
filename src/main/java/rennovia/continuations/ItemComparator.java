package rennovia.continuations;

import app.config.SlotConfig;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders SlotConfig entries by their slot value.
public final class ItemComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Null slots sort before all others; non-SlotConfig arguments throw ClassCastException.
        return ComparisonsKt.compareValues(((SlotConfig)a).getSlot(), ((SlotConfig)b).getSlot());
    }
}
