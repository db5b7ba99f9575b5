/*
 * Sorts Items by name in ascending, case-sensitive String order; a null name on the left throws
 * NullPointerException.
 */
package com.veltatia.android.utils;

import com.veltatia.android.beans.Item;

import java.util.Comparator;

public class ItemNameComparator implements Comparator<Item> {
    @Override
    public int compare(Item object1, Item object2) {
        return object1.getName().compareTo(object2.getName());
    }
}
