/*
 * Static helpers for copying, merging and comparing lists, converting lists to and from delimited
 * strings, and sorting lists of longs. The string converters default to a newline separator. The
 * parsing forms either append to a list the caller supplies or create a new one. Several helpers
 * change the list they are given in place and also return it.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtilities {
	private static final String VALUES_SEPARATOR = "\n";

	public static <E> List<E> clone(List<E> list) {
		if (list != null) {
			List<E> clone = new ArrayList<E>(); 
			// Shallow copy: the new list holds the same element objects.
			for (E item : list) clone.add(item);
			return clone;
		} else return null;
	}

	public static <E> void combine(List<E> list1, List<E> list2, boolean allowDuplicates) {
		if ((list2 != null) && (! list2.isEmpty())) {
			for (E item : list2) {
				boolean add = true;
				// Each item is checked against list1 as list1 grows, so repeats inside list2 are
				// also added once; [1] combined with [1, 2, 2] gives [1, 2].
				if (! allowDuplicates) add = (! list1.contains(item));
				if (add) list1.add(item);
			}
		}
	}
	
	public static <E> void copy(List<E> list1, List<E> list2) {
		list1.clear();
		if (list2 != null) for (E item : list2) list1.add(item);
	}
	
	public static <E> boolean equals(List<E> list1, List<E> list2) {
		if (list1 == null) return (list2 == null);
		else if (list2 == null) return false;
		else {
			// The sizes must match and every item of list1 must appear in list2, so order is
			// ignored and [1, 2] equals [2, 1]. How often an item repeats is not compared, so [1,
			// 1, 2] equals [1, 2, 2].
			if (list1.size() == list2.size()) {
				for (E item : list1) if (! list2.contains(item)) return false;
				return true;
			} else return false;
		}
	}
	
	public static List<Integer> getIntegers(String value) { return getIntegers(null, value, VALUES_SEPARATOR); }
	public static List<Integer> getIntegers(String value, String separator) { return getIntegers(null, value, separator); }
	public static List<Integer> getIntegers(List<Integer> list, String value) { return getIntegers(list, value, VALUES_SEPARATOR); }
	public static List<Integer> getIntegers(List<Integer> list, String value, String separator) {
		if (list == null) list = new ArrayList<Integer>();
		if ((value != null) && (value.length() > 0)) {
			// String.split treats the separator as a regular expression and drops trailing empty
			// pieces, so "1\n2\n" yields two elements. A null or empty value leaves the list
			// unchanged.
			String elements[] = value.split(separator);
			for (String element : elements) {
				list.add(Integer.valueOf(NumberUtilities.parseInt(element)));
			}
		}
		return list;
	}
	
	public static List<Long> getLongs(String value) { return getLongs(null, value, VALUES_SEPARATOR); }
	public static List<Long> getLongs(String value, String separator) { return getLongs(null, value, separator); }
	public static List<Long> getLongs(List<Long> list, String value) { return getLongs(list, value, VALUES_SEPARATOR); }
	public static List<Long> getLongs(List<Long> list, String value, String separator) {
		if (list == null) list = new ArrayList<Long>();
		if ((value != null) && (value.length() > 0)) {
			String elements[] = value.split(separator);
			for (String element : elements) {
				list.add(Long.valueOf(NumberUtilities.parseLong(element)));
			}
		}
		return list;
	}
	
	public static String getString(List<?> list) {
		return getString(list, VALUES_SEPARATOR);
	}
	
	public static String getString(List<?> list, String separator) {
		String value = "";
		if ((list != null) && (! list.isEmpty())) {
			String insertSeparator = "";
			int count = list.size();
			for (int i = 0; i < count; i++) {
				// The first element gets no separator, so [1, 2, 3] gives "1\n2\n3"; a null or
				// empty list gives "".
				value += String.format("%s%s", insertSeparator, list.get(i).toString());
				insertSeparator = separator;
			}
		}
		return value;
	}
	
	public static String getString(String[] values) {
		return getString(values, VALUES_SEPARATOR);
	}
	
	public static String getString(String[] values, String separator) {
		String value = "";
		if ((values != null) && (values.length > 0)) {
			String insertSeparator = "";
			for (String string : values) {
				// The %s format writes a null array element as "null".
				value += String.format("%s%s", insertSeparator, string);
				insertSeparator = separator;
			}
		}
		return value;
	}
	
	public static List<String> getStrings(String value) { return getStrings(null, value, VALUES_SEPARATOR); }

	public static List<String> getStrings(String value, String separator) { return getStrings(null, value, separator); }

	public static List<String> getStrings(List<String> list, String value) { return getStrings(list, value, VALUES_SEPARATOR); }
	
	public static List<String> getStrings(List<String> list, String value, String separator) {
		if (list == null) list = new ArrayList<String>();
		if ((value != null) && (value.length() > 0)) {
			// Same regular-expression split as getIntegers; pieces are stored untrimmed.
			String elements[] = value.split(separator);
			for (String element : elements) list.add(element);
		}
		return list;
	}
	
	public static int indexOf(List<?> list, Object object, int defaultValue) {
		int index = list.indexOf(object);
		// Replaces the -1 "not found" result with the caller's default.
		return (index != -1 ? index : defaultValue);
	}
	
	public static int indexOf(Object[] array, Object object, int defaultValue) {
		// Calls equals on each array element, so elements must be non-null; a null array returns
		// the default.
		if (array != null) for (int i = 0; i < array.length; i++) if (array[i].equals(object)) return i;
		return defaultValue;
	}
	
	public static List<Long> sort(List<Long> list, boolean ascending) {
		if (list != null) {
			if (ascending) {
				Collections.sort(list, new Comparator<Long>() {
					public int compare(Long element1, Long element2) {
						// Compares the unboxed values explicitly rather than subtracting them, and
						// returns 0 for equal values so the sort keeps their order.
						return (element1 < element2 ? -1 : (element1 > element2 ? 1 : 0));
					}
				});
			} else {
				Collections.sort(list, new Comparator<Long>() {
					public int compare(Long element1, Long element2) {
						return (element1 < element2 ? 1 : (element1 > element2 ? -1 : 0));
					}
				});
			}
		}
		return list;
	}

	public static List<String> trim(List<String> list) {
		// Replaces each element in place, so the list must be modifiable and contain no nulls.
		if (list != null) for (int i = 0; i < list.size(); i++) list.set(i, list.get(i).trim());
		return list;
	}
}
