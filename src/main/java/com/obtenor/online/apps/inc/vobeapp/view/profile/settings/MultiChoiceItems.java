/*
 * Stores checkable items keyed by integer id in a TreeMap, so iteration and getNames follow
 * ascending id order. checkItem and unCheckItem also record net changes since the last read. A
 * check that follows an uncheck of the same id cancels it instead of being recorded.
 * getLastCheckedIds and getLastUnCheckedIds return these pending changes and clear them, so each
 * change is reported once. addItem replaces any item with the same id and records no change.
 */
package com.obtenor.online.apps.inc.vobeapp.view.profile.settings;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MultiChoiceItems {
	private final Map<Integer, MultiChoiceItem> items = new TreeMap<Integer, MultiChoiceItem>();
	private final Set<Integer> lastCheckedIds = new HashSet<Integer>();
	private final Set<Integer> lastUnCheckedIds = new HashSet<Integer>();

	public void addItem(int id, String name, String description,
			boolean checked) {
		MultiChoiceItem item = new MultiChoiceItem(id, name, description,
				checked);
		items.put(id, item);
	}

	public Set<Integer> getIds() {
		// Returns the map's live key view, not a copy.
		return items.keySet();
	}

	/**
	 * The id must already have been added, since the item is read from the map without a check.
	 * Example: unCheckItem(3) then checkItem(3) leaves no pending change for 3.
	 */
	public void checkItem(int id) {
		items.get(id).checked = true;
		if (!lastUnCheckedIds.contains(id)) {
			lastCheckedIds.add(id);
		} else {
			lastUnCheckedIds.remove(id);
		}
	}

	public void unCheckItem(int id) {
		items.get(id).checked = false;
		if (!lastCheckedIds.contains(id)) {
			lastUnCheckedIds.add(id);
		} else {
			lastCheckedIds.remove(id);
		}
	}

	public boolean isChecked(int id) {
		return items.get(id).checked;
	}

	public Collection<Integer> getLastCheckedIds() {
		// Copies before clearing, so the caller's collection survives the reset.
		Collection<Integer> copy = new ArrayList<Integer>(lastCheckedIds);
		lastCheckedIds.clear();
		return copy;
	}

	public Collection<Integer> getLastUnCheckedIds() {
		Collection<Integer> copy = new ArrayList<Integer>(lastUnCheckedIds);
		lastUnCheckedIds.clear();
		return copy;
	}

	public Set<Integer> getCheckedIds() {
		Set<Integer> result = new HashSet<Integer>();
		for (Map.Entry<Integer, MultiChoiceItem> itemEntry : items.entrySet()) {
			if (itemEntry.getValue().checked) {
				result.add(itemEntry.getKey());
			}
		}
		return result;
	}

	/**
	 * All ids minus the checked ones.
	 */
	public Set<Integer> getUnCheckedIds() {
		Set<Integer> uncheckedIds = new HashSet<Integer>();
		uncheckedIds.addAll(this.items.keySet());
		uncheckedIds.removeAll(this.getCheckedIds());
		return uncheckedIds;
	}

	/**
	 * HashSet order, so the ids in the comma-separated string are not guaranteed to be sorted.
	 */
	public String getCheckedIdsJoined() {
		return TextUtils.join(",", getCheckedIds());
	}

	public String getUnCheckedIdsJoined() {
		return TextUtils.join(",", getUnCheckedIds());
	}

	/**
	 * Position i holds the i-th smallest id's name, which matches id i only when ids run 0, 1, 2
	 * and so on without gaps.
	 */
	public CharSequence[] getNames() {
		CharSequence[] result = new CharSequence[items.size()];
		int i = 0;
		for (MultiChoiceItem item : items.values()) {
			result[i++] = item.name;
		}
		return result;
	}

	public String getName(int id) {
		return items.get(id).name;
	} 
	
	public String getDescription(int id) {
		return items.get(id).description;
	}

	private static class MultiChoiceItem {
		int id;
		String name;
		String description;
		boolean checked;

		private MultiChoiceItem(int id, String name, String description,
				boolean checked) {
			super();
			this.id = id;
			this.name = name;
			this.description = description;
			this.checked = checked;
		}

	}
}
