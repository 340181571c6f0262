/*
 * Keyed by an immutable index; tileSize can change after construction and is set later.
 */
package com.syrifen.util.crop.cache;

/**
 * SlotTable 中的一项，以 index 为键；放入表时取得表的 tile size
 */
class Slot {

    private final short index;
    private int tileSize;

    Slot(short index) {
        this.index = index;
    }

    short getIndex() {
        return index;
    }

    void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    /**
     * Equality needs both the same index and the same tileSize, while hashCode uses only the
     * index, so equal slots always share a hash.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Slot && ((Slot) o).index == index && ((Slot) o).tileSize == tileSize;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
