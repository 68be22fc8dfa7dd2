/*
 * Turns the public static final int constants of a subclass into a lookup table between names and
 * values. On first use for a class, getInfoForClass scans its declared fields once and caches four
 * views of the constants: a name list, name-to-value, lowercase-name-to-value and value-to-name,
 * plus the minimum, maximum and count. The static map methods use that cache, with spaces in
 * display names standing for underscores in field names. Instances hold one int and convert it
 * through the same cache, while mapInt reads fields directly without it.
 */
package com.selrero.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SelreRoEnum {
    /**
     * One entry per class, created on first lookup and never removed; only getInfoForClass reads
     * or writes it, under a lock on this map.
     */
    private static HashMap<Class, EnumInfo> hashes = new HashMap<Class, EnumInfo>();

    public static final int NULL = -1;
    protected static final int REQUIRED_FLAGS = Modifier.FINAL |Modifier.PUBLIC |Modifier.STATIC;
    /**
     * Modifier.PUBLIC is 1, so this mask equals REQUIRED_FLAGS.
     */
    private static final int MAP_INT_REQUIRED_FLAGS = REQUIRED_FLAGS | 1;
    private static final int ENUM_CLASS_REQUIRED_MODIFIERS = Modifier.STATIC | Modifier.FINAL;

    protected int value;

    public SelreRoEnum() {
        value = NULL;
    }
    /**
     * setValue looks the name up in the runtime subclass; if the name is unknown, value keeps the
     * int default 0 rather than NULL.
     */
    public SelreRoEnum(String name) {
        setValue(name);
    }
    
    public SelreRoEnum(int value) {
        this.value = value;
    }

    public static int getCount(Class enumClass) {
        return getMinMaxCount(enumClass)[2];
    }
    
    public static int getMaximum(Class enumClass) {
        return getMinMaxCount(enumClass)[1];
    }
    
    /**
     * A class with no enumerated fields yields {Integer.MAX_VALUE, Integer.MIN_VALUE, 0}, since
     * min and max start at those extremes.
     */
    public static int[] getMinMaxCount(Class enumClass) {
        EnumInfo einfo = getInfoForClass(enumClass);
        return new int[]{einfo.minValue, einfo.maxValue, einfo.count};
    }
    
    public static int getMinimum(Class enumClass) {
        return getMinMaxCount(enumClass)[0];
    }
    
    public static Enumeration getNames(Class enumClass) {
        return new OurEnumeration(enumClass);
    }
    
    public static int map(Class enumClass, String name) {
        return map(enumClass, name, NULL);
    }
    
    /**
     * For example, "Dark Red" becomes "Dark_Red" before lookup; a null or unknown name gives
     * defaultValue.
     */
    public static int map(Class enumClass, String name, int defaultValue) {
        int value = defaultValue;
        if (name != null) {
            name = unmapName(name);
            EnumInfo einfo = getInfoForClass(enumClass);
            Integer I = einfo.nameHash.get(name);
            if (I != null) value = I;
        }
        return value;
    }
    
    /**
     * An unknown value gives null. If two constants share a value, the one scanned later replaces
     * the earlier one in valueHash.
     */
    public static String map(Class enumClass, int value) {
        EnumInfo einfo = getInfoForClass(enumClass);
        String name = einfo.valueHash.get(value);
        return mapName(name);
    }
    
    /**
     * Unlike map, a null name throws here, because toLowerCase runs on the result of unmapName.
     */
    public static int mapIgnoreCase(Class enumClass, String name) {
        name = unmapName(name).toLowerCase();
        EnumInfo einfo = getInfoForClass(enumClass);
        Integer I = einfo.nameLowerCaseHash.get(name);
        return I == null ? NULL : I;
    }

    /**
     * Top-level classes cannot be static, so only nested static final subclasses pass.
     */
    public static boolean isEnumClass(Class c) {
        return c != null && SelreRoEnum.class.isAssignableFrom(c) && (c.getModifiers() & ENUM_CLASS_REQUIRED_MODIFIERS) == ENUM_CLASS_REQUIRED_MODIFIERS;
    }

    // Public static final int fields are enum values, except bit-field helpers (_Shift, _Width, _Mask).
    private static boolean isEnumeratedField(Field fld) {
        if ((fld.getModifiers() & REQUIRED_FLAGS) == REQUIRED_FLAGS && fld.getType().equals(int.class)) {
            String name = fld.getName();
            if (!name.endsWith("_Shift") && !name.endsWith("_Width") && !name.endsWith("_Mask")) return true;
        }
        return false;
    }

    /**
     * Unlike the cached lookups, this walks c and its superclasses, skips no suffixes and returns
     * the first matching field's name. If none match, it returns the decimal text, so 7 gives "7".
     */
    public static String mapInt(Class c, int value) {
        while (c != null) {
            Field[] flds = c.getDeclaredFields();
            for (Field fld : flds) {
                if ((fld.getModifiers() & MAP_INT_REQUIRED_FLAGS) == MAP_INT_REQUIRED_FLAGS && fld.getType().equals(int.class)) {
                    try {
                        if (value == fld.getInt(null)) return fld.getName();
                    } catch (IllegalAccessException e) { }
                }
            }
            c = c.getSuperclass();
        }
        return Integer.toString(value);
    }

    private static EnumInfo getInfoForClass(Class c) {
        synchronized (hashes) {
            EnumInfo einfo = hashes.get(c);
            if (einfo == null) {
                einfo = new EnumInfo();
                // The entry is stored before the scan, so a field that cannot be read is skipped
                // for good rather than retried later.
                hashes.put(c, einfo);
                // Only fields declared on c are scanned; constants inherited from superclasses are
                // not included.
                Field[] flds = c.getDeclaredFields();
                for (int i = 0; i < flds.length; ++i) {
                    if (isEnumeratedField(flds[i])) {
                        try {
                            String name = flds[i].getName();
                            int value = flds[i].getInt(null);
                            einfo.names.add(name);
                            einfo.nameHash.put(name, value);
                            einfo.nameLowerCaseHash.put(name.toLowerCase(), value);
                            einfo.valueHash.put(value, name);
                            if (value < einfo.minValue) einfo.minValue = value;
                            if (value > einfo.maxValue) einfo.maxValue = value;
                            ++einfo.count;
                        } catch (IllegalAccessException iae) {
                            System.out.println("Can't get enum field " + flds[i].getName() + " from class " + c.getName());
                        }
                    }
                }
            }
            return einfo;
        }
    }

    protected static String mapName(String name) {
        return name != null ? name.replaceAll("_", " ") : null;
    }

    protected static String unmapName(String name) {
        return name != null ? name.replaceAll(" ", "_") : null;
    }

    
    public int getValue() {
        return value;
    }

    public String getValueString() {
        return map(getClass(), value);
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean setValue(String name) {
        // Passing NULL as the default means a constant whose value is -1 cannot be told apart from
        // a miss, so it returns false.
        int i = map(getClass(), name, NULL);
        if (i != NULL) {
            value = i;
            return true;
        }
        return false;
    }

    
    private static class EnumInfo {
        ArrayList<String> names = new ArrayList<String>();
        HashMap<String, Integer> nameHash = new HashMap<String, Integer>();
        HashMap<String, Integer> nameLowerCaseHash = new HashMap<String, Integer>();
        HashMap<Integer, String> valueHash = new HashMap<Integer, String>();
        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;
        int count = 0;
    }
    
    /**
     * Yields names in scan order, with underscores turned into spaces.
     */
    private static class OurEnumeration implements Enumeration {
        private Iterator<String> iter;
        
        OurEnumeration(Class enumClass) {
            EnumInfo einfo = getInfoForClass(enumClass);
            iter = einfo.names.iterator();
        }
        
        public boolean hasMoreElements() {
            return iter.hasNext();
        }

        public Object nextElement() {
            String name = iter.next();
            return SelreRoEnum.mapName(name);
        }
    }
}
