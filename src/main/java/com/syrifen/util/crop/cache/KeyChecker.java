/*
 * Package-private helper over SlotTable's index list.
 */
package com.syrifen.util.crop.cache;

/**
 * 比较两张 SlotTable 时忽略不在表的 index 列表中的项
 */
class KeyChecker {

    /**
     * Returns false at the first match in SlotTable.getIndexes(), and true when nothing matches or
     * the list is empty.
     */
    static boolean isIgnored(short index) {
        for (int i : SlotTable.getIndexes()) {
            if (i == index) {
                return false;
            }
        }
        return true;
    }
}
