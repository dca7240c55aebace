/*
 * Keeps values in a positional list and a string-keyed hash table together, so an entry can be
 * fetched by index or by key.
 */
import java.util.ArrayList;
import java.util.Hashtable;

class ListTable {
	private Hashtable table;
	private ArrayList list;

	public ListTable() {
		table = new Hashtable();
		list = new ArrayList();
	}

	public Object get(int pos) {
		if(pos >= list.size()) {
			return null;
		}
		return list.get(pos);
	}

	public Object get(String key) {
		return table.get(key);
	}

	public void put(int pos, String key, Object value) {
		list.add(pos, value);
		// A key already present gives up its old entry, so the list keeps one per key.
		Object old = table.put(key, value);
		if(old != null) list.remove(old);
	}

	/**
	 * Position and key are removed separately, so they must name the same entry for the two stores
	 * to stay in step.
	 */
	public void remove(int pos, String key) {
		list.remove(pos);
		table.remove(key);
	}

	public void remove(String key) {
		Object value = table.remove(key);
		for(int i = 0; i < list.size(); i++) {
			if(value == list.get(i)) {
				list.remove(i);
				break;
			}
		}
	}

	public void clear() {
		table.clear();
		list.clear();
	}

	public int size() {
		return list.size();
	}

	/**
	 * ArrayList.clone is shallow, so callers may reorder the copy but share the value objects.
	 */
	public ArrayList cloneList() {
		return (ArrayList)list.clone();
	}
}
