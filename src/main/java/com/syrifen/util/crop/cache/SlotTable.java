/*
 * Keeps Slot objects in a map keyed by their short index, all sharing one tile size that putSlot
 * writes onto each slot as it is stored. Two tables are equal when tile size and slot count match
 * and each slot of the other table, except those whose index KeyChecker marks ignored, equals this
 * table's slot at that index.
 */
package com.syrifen.util.crop.cache;

import java.util.HashMap;
import java.util.Map;

class SlotTable {
    private static final int[] indexes = {0, 1, 2, 3, 4};
    private final Map<Short, Slot> slots = new HashMap();
    private int version = 0;
    private final int tileSize;

    SlotTable(int tileSize) {
        this.tileSize = tileSize;
    }

    protected static int[] getIndexes() {
        return indexes;
    }

    protected Slot[] getAllSlots() {
        return this.slots.values().toArray(new Slot[this.slots.size()]);
    }

    protected int getTileSize() {
        return this.tileSize;
    }

    protected Slot getSlot(short index) {
        return this.slots.get(Short.valueOf(index));
    }

    protected Slot putSlot(Slot slot) {
        slot.setTileSize(this.tileSize);
        // A slot whose index is already used replaces the old one, which is returned; otherwise
        // null is returned.
        return this.slots.put(Short.valueOf(slot.getIndex()), slot);
    }

    protected int getSize() {
        return this.slots.size();
    }

    public boolean equals(Object o) {
        boolean isEquals;
        if (this == o) {
            isEquals = true;
        } else if (o == null) {
            isEquals = false;
        } else if (((o instanceof SlotTable)) && (((SlotTable) o).getTileSize() == this.tileSize) && (((SlotTable) o).getSize() == getSize())) {
            for (Slot slot : ((SlotTable) o).getAllSlots()) {
                if (!KeyChecker.isIgnored(slot.getIndex()) && !slot.equals(this.slots.get(Short.valueOf(slot.getIndex())))) {
                    return false;
                }
            }
            isEquals = true;
        } else {
            isEquals = false;
        }
        return isEquals;
    }
}
