package net.dravafen.papertrell.bookshelf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map holding a list of values per key; a value already listed under a key is not added twice.
 */
public class MultiMap<K, V>
{
	private LinkedHashMap<K, List<V>> map = new LinkedHashMap<K, List<V>>();

	public List<V> get(K key)
	{
		return map.get(key);
	}

	public void put(K key, V value)
	{
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		if (!list.contains(value))
			list.add(value);
	}

	/**
	 * All values of all keys.
	 */
	public Collection<V> values()
	{
		ArrayList<V> values = new ArrayList<V>();
		for (List<V> list : map.values()) {
			values.addAll(list);
		}
		return values;
	}

	public int size()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}
}
