/*
 * Static helpers for null-tolerant string and collection handling: parsing numbers with a
 * fallback, emptiness tests, joining values with a delimiter, converting boxed collections and
 * stacks to primitive arrays, membership and set-style comparisons, and cutting strings around a
 * marker. Every method is stateless and works only on its arguments. Several methods build on each
 * other: notIn and remove use in and getIntArray or getLongArray, and matchingSets uses getUnique
 * and then intersectionOf.
 */
package com.selrero.airsetlib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Var {
	
	/**
	 * Trims before parsing and returns defaultVal for null, empty or unparsable input; e.g. " 42 "
	 * gives 42, while "4x" or "   " (which trims to "" and throws) give defaultVal.
	 */
	public static int parseInt(String str, int defaultVal) {
		int i = defaultVal;
		if (str != null && str.length() > 0) {
			try {
				i = Integer.parseInt(str.trim());
			} catch (NumberFormatException nfe) {
			}
		}
		return i;
	}
	
	/**
	 * Same rules as parseInt but for long values, so " 9000000000 " parses where parseInt would
	 * fall back.
	 */
	public static long parseLong(String str, long defaultVal) {
		long l = defaultVal;
		if (str != null && str.length() > 0) {
			try {
				l = Long.parseLong(str.trim());
			} catch (NumberFormatException nfe) {
			}
		}
		return l;
	}
	
	/**
	 * The literal text "null" counts as empty here, unlike notEmpty(String), which only rejects
	 * null and "".
	 */
	public static boolean notEmptyNotNull(String str) {
		return (str != null && !str.equals("") && !str.equals("null"));
	}
	
	public static String nullToEmpty(String str) {
		return (str == null ? "" : str);
	}
	
	public static boolean notEmpty(String str) {
		return (str != null && !str.equals(""));
	}
	
	/**
	 * Being the negation of notEmptyNotNull, this is true for null, "" and the text "null".
	 */
	public static boolean emptyOrNull(String str) {
		return (!notEmptyNotNull(str));
	}
	
	/**
	 * Whitespace-only text counts as empty; e.g. "  " gives false.
	 */
	public static boolean notEmptyTrimmed(String str) {
		return (str != null && !str.trim().equals(""));
	}
	
	public static boolean notEmpty(Collection array) {
		return (array != null && array.size() != 0);
	}
	
	/**
	 * Null and "" compare equal, because both sides are mapped to "" before equals.
	 */
	public static boolean safeEquals(String str1, String str2) {
		str1 = nullToEmpty(str1);
		str2 = nullToEmpty(str2);
		return (str1.equals(str2));
	}
	
	/**
	 * The delimiter goes in only once the buffer is non-empty, so an element whose text is "" at
	 * the front adds no delimiter; e.g. {"", "a"} with "," gives "a".
	 */
	public static String join(Collection newValues, String delim) {
		StringBuffer sb = new StringBuffer();
		if (newValues != null) {
			Object newValue;
			Iterator it = newValues.iterator();
			while (it.hasNext()) {
				newValue = it.next();
				if (sb.length() > 0) {
					sb.append(delim);
				}
				sb.append(newValue.toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Null elements are skipped, and the delimiter appears only between appended values; e.g.
	 * {"a", null, "b"} with "-" gives "a-b".
	 */
	public static String join(Object[] newValues, String delim) {
		StringBuffer sb = new StringBuffer();
		if (newValues != null) {
			for (Object newValue: newValues) {
				if (newValue != null) {
					if (sb.length() > 0) {
						sb.append(delim);
					}
					sb.append(newValue.toString());
				}
			}
		}
		return sb.toString();
	}
	
	public static String join(int[] newValues, String delim) {
		StringBuffer sb = new StringBuffer();
		if (newValues != null) {
			for (int newValue: newValues) {
				if (sb.length() > 0) {
					sb.append(delim);
				}
				sb.append(newValue);
			}
		}
		return sb.toString();
	}	
	
	public static boolean notEmpty(int[] array) {
		return (array != null && array.length != 0);
	}
	
	public static boolean notEmpty(byte[] array) {
		return (array != null && array.length != 0);
	}
	
	/**
	 * True only if the array has at least one non-zero value; {0, 0} gives false and {0, 3} gives
	 * true.
	 */
	public static boolean notEmptyNotZero(int[] array) {
		boolean ret = false;
		if (array != null && array.length != 0) {
			for (int i: array) {
				if (i != 0) { // Stop at the first non-zero element found
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public static boolean notEmpty(Object[] array) {
		return (array != null && array.length != 0);
	}
	
	public static boolean notEmpty(Set array) {
		return (array != null && array.size() > 0);
	}
	
	public static boolean notEmpty(Map array) {
		return (array != null && array.size() > 0);
	}
	
	public static boolean isEmpty(CharSequence str) {
		return (str == null || str.length() == 0);
	}
	
	public static boolean isEmptyTrimmed(String str) {
		return (str == null || str.trim().equals(""));
	}
	
	public static boolean isEmpty(int[] array) {
		return (array == null || array.length == 0);
	}
	
	public static boolean isEmpty(byte[] array) {
		return (array == null || array.length == 0);
	}
	
	public static boolean isEmpty(Object[] array) {
		return (array == null || array.length == 0);
	}
	
	public static boolean isNullOrZero(Long d) {
		return (d == null || d.longValue() == (long) 0);
	}
	
	public static boolean isEmpty(Collection array) {
		return (array == null || array.size() == 0);
	}

	/**
	 * The array must be non-null and i non-negative; an index at or past the length gives null
	 * instead of throwing.
	 */
	public static String get(String[] array, int i) {
		return (array.length > i ? array[i] : null);
	}
	
	/**
	 * Popping empties the caller's stack and fills the array from top to bottom; pushing 1, 2, 3
	 * gives {3, 2, 1}.
	 */
	public static int[] getIntArray(Stack stackOfIntegers) {
		int[] result = new int[stackOfIntegers.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = ((Integer) stackOfIntegers.pop()).intValue();
		}
		return result;
	}
	
	public static int[] getIntArray(Collection<Integer> arrayListOfIntegers) {
		int[] result = new int[arrayListOfIntegers.size()];
		int i = 0;
		for (int arrayListItem: arrayListOfIntegers) {
			result[i++] = arrayListItem;
		}
		return result;
	}
	
	/**
	 * Pops like getIntArray(Stack), so the stack ends empty and the last Long pushed comes first.
	 */
	public static long[] getLongArray(Stack stackOfLongs) {
		long[] result = new long[stackOfLongs.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = ((Long) stackOfLongs.pop()).longValue();
		}
		return result;
	}
	
	public static long[] getLongArray(Long[] longArray) {
		long[] result = new long[longArray.length];
		int i = 0;
		for (long arrayListItem: longArray) {
			result[i++] = arrayListItem;
		}
		return result;
	}
	
	public static long[] getLongArray(Collection<Long> arrayListOfLongs) {
		long[] result = new long[arrayListOfLongs.size()];
		int i = 0;
		for (long arrayListItem: arrayListOfLongs) {
			result[i++] = arrayListItem;
		}
		return result;
	}
	
	public static String getStringList(ArrayList arrayListOfIntegers) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<arrayListOfIntegers.size(); i++) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(arrayListOfIntegers.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Array order follows the set's iteration order, which for a HashSet is unspecified.
	 */
	public static int[] getIntArray(Set<Integer> setOfIntegers) {
		int[] result = new int[setOfIntegers.size()];
		int i = 0;
		for (Integer setItem : setOfIntegers) {
			result[i++] = setItem;
		}
		return result;
	}
	
	public static Long[] getLongArray(Set<Long> setOfLongs) {
		Long[] result = new Long[setOfLongs.size()];
		int i = 0;
		for (Long setItem : setOfLongs) {
			result[i++] = setItem.longValue();
		}
		return result;
	}
	
	/**
	 * Copying into a HashSet drops duplicates and loses the source order; the call below resolves
	 * to the Set overload because fromCollection is typed as Set.
	 */
	public static String[] getStringArray(Collection<String> ss) {
		if (ss != null) {
			Set<String> fromCollection = new HashSet<String>();
			for (String s : ss) {
				fromCollection.add(s);
			}
			return getStringArray(fromCollection);
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Removes any null entry from the passed set itself, so the caller's set changes; toArray with
	 * a zero-length array makes a new String array of the right size.
	 */
	public static String[] getStringArray(Set<String> ss) {
		String[] result;
		if (ss == null) {
			result = new String[0];
		} else {
			ss.remove(null); // Remove null entries before getting the string array
			result = new String[0];
			result = (String[]) ss.toArray(result);
		}
		return result;
	}

	public static boolean in(int c, int[] array) {
		boolean result = false;
		if (array != null) {
			for (int i=0; i<array.length; i++) {
				if (array[i] == c) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean in(long c, long[] array) {
		boolean result = false;
		if (array != null) {
			for (int i=0; i<array.length; i++) {
				if (array[i] == c) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean in(Long c, Long[] array) {
		boolean result = false;
		if (array != null) {
			for (int i=0; i<array.length; i++) {
				if (c.equals(array[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps the order of array and returns an empty array when array is null or empty; a null
	 * excluded removes nothing, since in returns false.
	 */
	public static int[] notIn(int[] excluded, int[] array) {
		ArrayList<Integer> n = new ArrayList<Integer>();
		if (notEmpty(array)) {
			for (int i=0; i<array.length; i++) {
				if (!in(array[i], excluded)) {
					n.add(array[i]);
				}
			}
		}
		return getIntArray(n);
	}
	
	/**
	 * Same result as notIn, except that array must be non-null here.
	 */
	public static int[] remove(int[] toBeRemoved, int[] array) {
		ArrayList<Integer> r = new ArrayList<Integer>();
		for (int i : array) {
			if (!in(i, toBeRemoved)) {
				r.add(i);
			}
		}
		return getIntArray(r);
	}
	
	public static long[] remove(long[] toBeRemoved, long[] array) {
		ArrayList<Long> r = new ArrayList<Long>();
		for (long i : array) {
			if (!in(i, toBeRemoved)) {
				r.add(i);
			}
		}
		return getLongArray(r);
	}
	
	/**
	 * Returns the text after the first occurrence of sub, or s unchanged if sub is absent; e.g.
	 * "a=b=c" with "=" gives "b=c".
	 */
	public static String right(String s, String sub) {
		int subPos = s.indexOf(sub);
		if (subPos >= 0) {
			s = s.substring(subPos+sub.length());
		}
		return s;
	}
	
	/**
	 * Cuts after the last occurrence instead; "a=b=c" with "=" gives "c".
	 */
	public static String rightBack(String s, String sub) {
		int subPos = s.lastIndexOf(sub);
		if (subPos >= 0) {
			s = s.substring(subPos+sub.length());
		}
		return s;
	}
	
	/**
	 * Returns the text before the first occurrence; "a=b=c" with "=" gives "a".
	 */
	public static String left(String s, String sub) {
		int subPos = s.indexOf(sub);
		if (subPos >= 0) {
			s = s.substring(0, subPos);
		}
		return s;
	}
	
	/**
	 * Returns the text before the last occurrence; "a=b=c" with "=" gives "a=b".
	 */
	public static String leftBack(String s, String sub) {
		int subPos = s.lastIndexOf(sub);
		if (subPos >= 0) {
			s = s.substring(0, subPos);
		}
		return s;
	}

	/**
	 * Only the first character is upper-cased, using the default locale; null and "" are returned
	 * as given.
	 */
	public static String capitalize(String s) {
	    return (s == null || s.length() == 0 ? s :
	    	s.substring(0, 1).toUpperCase() + s.substring(1));
	}
	
	public static boolean in(String c, String[] array) {
		boolean result = false;
		if (array != null) {
			for (String string: array) {
				if (string.equals(c)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static String getCommaSeparatedList(ArrayList<String> list) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		if (list != null) {
			for (String s : list) {
				if (!first) {
					sb.append(",");
				}
				sb.append(s);
				first = false;
			}
		}
		return sb.toString();
	}
	
	/**
	 * The result has no duplicates but its order comes from the HashSet, not from list.
	 */
	public static ArrayList<String> getUnique(ArrayList<String> list) {
		HashSet<String> set = new HashSet<String>(); // Eliminate duplicates
		for (String s : list) {
			set.add(s);
		}
		ArrayList<String> result = new ArrayList<String>();
		// Now convert back to ArrayList
		result.addAll(set);
		return result;
	}
	
	public static String[] getUnique(String[] array) {
		HashSet<String> set = new HashSet<String>(); // Eliminate duplicates
		for (String s : array) {
			set.add(s);
		}
		ArrayList<String> result = new ArrayList<String>();
		// Now convert back to ArrayList
		result.addAll(set);
		return result.toArray(new String[0]);
	}
	
	/**
	 * With allowed null, ids is returned unchanged; with ids null, the allowed list itself is
	 * returned, not a copy; otherwise ids keeps its order and duplicates but drops entries missing
	 * from allowed.
	 */
	public static ArrayList<String> filterIds(ArrayList<String> ids, ArrayList<String> allowed) {
		if (allowed != null) {
			if (ids != null) {
				ArrayList<String> filtered = new ArrayList<String>();
				for (int i = 0; i < ids.size(); i++) {
					if (allowed.contains(ids.get(i))) {
						filtered.add(ids.get(i));
					}
				}
				ids = filtered;
			} else {
				ids = allowed;
			}
		}
		return ids;
	}
	
	/**
	 * The index i continues from the end of first, so the collection's items follow the array's
	 * items in iteration order.
	 */
	public static String[] concat(String[] first, Collection<String> second) {
		// Copy the array and then the collection into one String array
		String[] result = new String[first.length+second.size()];
		int i;
		for (i=0; i<first.length; i++) {
			result[i] = first[i];
		}
		for (String s : second) {
			result[i++] = s;
		}
		return result;
	}
	
	/**
	 * Hashing b makes each lookup constant time; the result keeps a's order and repeats any
	 * duplicates a has.
	 */
	public static ArrayList<String> intersectionOf(ArrayList<String> a, ArrayList<String> b) {
		HashSet<String> bSet = new HashSet<String>();
		ArrayList<String> common = new ArrayList<String>();
		// Check which items match
		int i;
		for (i=0; i<b.size(); i++) {
			bSet.add(b.get(i));
		}
		for (i=0; i<a.size(); i++) {
			if (bSet.contains(a.get(i))) {
				common.add(a.get(i));
			}
		}
		return common;
	}
	
	/**
	 * Compares the lists as sets: after removing duplicates, equal sizes plus a full intersection
	 * means the same members; e.g. [x, y, y] and [y, x] give true.
	 */
	public static boolean matchingSets(ArrayList<String> a, ArrayList<String> b) {
		boolean result = false;
		// Strip duplicates
		ArrayList<String> aUnique = getUnique(a);
		ArrayList<String> bUnique = getUnique(b);
		
		if (aUnique.size() == bUnique.size()) {
			// Check which items match
			ArrayList<String> common = intersectionOf(aUnique, bUnique);
			if (common.size() == aUnique.size()) {
				// We have a complete matching set
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Array form of intersectionOf, with a's order and duplicates kept.
	 */
	public static String[] intersectionOf(String[] a, String[] b) {
		HashSet<String> bSet = new HashSet<String>();
		ArrayList<String> common = new ArrayList<String>();
		// Check which items match
		int i;
		for (i=0; i<b.length; i++) {
			bSet.add(b[i]);
		}
		for (i=0; i<a.length; i++) {
			if (bSet.contains(a[i])) {
				common.add(a[i]);
			}
		}
		return common.toArray(new String[0]);
	}

	/**
	 * Array form of matchingSets; {"a", "a"} and {"a"} match because both reduce to one element.
	 */
	public static boolean matchingSets(String[] a, String[] b) {
		boolean result = false;
		// Strip duplicates
		String[] aUnique = getUnique(a);
		String[] bUnique = getUnique(b);
		
		if (aUnique.length == bUnique.length) {
			// Check which items match
			String[] common = intersectionOf(aUnique, bUnique);
			if (common.length == aUnique.length) {
				// We have a complete matching set
				result = true;
			}
		}
		return result;
	}
	/**
	 * Null entries are skipped and a null array gives ""; e.g. {"a", null, "b"} with ',' gives
	 * "a,b".
	 */
	public static String join(String[] strings, char delimeter) {
		if (strings != null) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<strings.length; i++) {
				if (strings[i] != null) {
					if (sb.length() > 0) {
						sb.append(delimeter);
					}
					sb.append(strings[i]);
				}
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Removals run in array order, each on the already stripped text; e.g. "abcabc" with {"b",
	 * "c"} becomes "acabc" and then "aabc".
	 */
	public static String strip(String value, String[] strip) {
		// Remove the first occurrence of each given string
		String result = value;
		for (String s : strip) {
			int i = result.indexOf(s);
			if (i >= 0) {
				result = result.substring(0, i)+
						result.substring(i+s.length(), result.length());
			}
		}
		return result;
	}	
	
}
