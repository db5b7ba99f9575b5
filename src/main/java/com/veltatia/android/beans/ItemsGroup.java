/*
 * Groups Item objects in a hash set together with a date string. It offers lookup by name, parsing
 * of that string into a Date, and a copy of the items sorted with ItemNameComparator.
 */
package com.veltatia.android.beans;

import com.veltatia.android.utils.ItemNameComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ItemsGroup {

	private Set<Item> items = new HashSet<Item>();

	private String itemsDateStr;

	public Set<Item> getItems() {
		return items;
	}

	public void setItems(Set<Item> items) {
		this.items = items;
	}

	public void addItem(Item aItem) {

		items.add(aItem);

	}

	public String getItemsDateStr() {
		return itemsDateStr;
	}

	/**
	 * Scans linearly and returns the first item whose name equals the argument, or null when none
	 * does. The set's iteration order is unspecified.
	 */
	public Item findItem(String name) {
		Item ret = null;
		for (Item i : items) {
			if (i.getName().equals(name)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	public Date getItemsDate() throws ParseException {

		// A new formatter is made on every call. Text not matching this pattern makes parse throw
		// ParseException.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

		return formatter.parse(itemsDateStr);
	}

	public void setItemsDateStr(String itemsDateStr) {
		this.itemsDateStr = itemsDateStr;
	}

	public ArrayList<Item> getItemsOrderByName() {
		
		ArrayList<Item> newList = new ArrayList<Item>();
		
		// A null or empty set gives a new empty list. Otherwise the method sorts a copy, so the
		// set itself is never reordered.
		if (items != null && items.size() > 0) {
			newList = new ArrayList<Item>(items);
			Comparator<Item> comparator = new ItemNameComparator();
			Collections.sort(newList, comparator);
		}
		return newList;
	}

}
