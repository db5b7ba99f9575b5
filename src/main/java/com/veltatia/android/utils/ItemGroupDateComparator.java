/*
 * Sorts ItemsGroup objects newest first, by comparing the second group's date with the first's.
 */
package com.veltatia.android.utils;

import com.veltatia.android.beans.ItemsGroup;

import java.text.ParseException;
import java.util.Comparator;

public class ItemGroupDateComparator implements Comparator<ItemsGroup> {

    @Override
    public int compare(ItemsGroup obj1, ItemsGroup obj2) {
        int compare = 0;
        try {
            // If reading either date throws ParseException, the pair counts as equal and keeps its
            // relative order.
            compare = obj2.getItemsDate().compareTo(obj1.getItemsDate());
        } catch (ParseException e) {
        }

        return compare;
    }

}
