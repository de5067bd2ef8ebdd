// Stand-in for EasyCursor's EasyObjectCursor: only the members this app calls. A read-only cursor
// over a list of objects: one column per public no-arg getter (getX / isX gives "x"), read by
// reflection from the item at the cursor's position, and "_id" reading the alias column.
package uk.co.gardaza.easycursor.objectcursor;

import android.database.AbstractCursor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds its columns once from the class's public no-argument getters, sorted by name, with "_id"
 * first and reading the idAlias getter. Each read calls the getter on the item at the current
 * position. Numeric reads turn null into 0 and booleans into 1 or 0; text that does not parse
 * gives its hash code as an integer and 0 as a decimal.
 */
public class EasyObjectCursor<T> extends AbstractCursor {
    private static final String ID_COLUMN = "_id";

    private final List<T> items;
    private final String[] columnNames;
    private final Method[] getters;

    /**
     * The list is kept, not copied, so the cursor sees later changes to it. idAlias names the
     * column that "_id" reads (for example "mak").
     */
    public EasyObjectCursor(Class<T> clazz, List<T> items, String idAlias) {
        this.items = items;
        TreeMap<String, Method> byColumn = new TreeMap<>();
        for (Method m : clazz.getMethods()) {
            String column = columnOf(m);
            if (column != null && !byColumn.containsKey(column)) {
                byColumn.put(column, m);
            }
        }
        Method idGetter = byColumn.get(idAlias.toLowerCase(Locale.US));
        if (idGetter == null) {
            throw new IllegalArgumentException("No getter for the id alias '" + idAlias + "' in " + clazz.getName());
        }
        byColumn.remove(ID_COLUMN);
        columnNames = new String[byColumn.size() + 1];
        getters = new Method[byColumn.size() + 1];
        columnNames[0] = ID_COLUMN;
        getters[0] = idGetter;
        int i = 1;
        for (String column : byColumn.keySet()) {
            columnNames[i] = column;
            getters[i] = byColumn.get(column);
            i++;
        }
    }

    private static String columnOf(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || m.getName().equals("getClass")) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3).toLowerCase(Locale.US);
        }
        if (name.startsWith("is") && name.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return name.substring(2).toLowerCase(Locale.US);
        }
        return null;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames.clone();
    }

    private Object value(int column) {
        checkPosition();
        if (column < 0 || column >= getters.length) {
            throw new IllegalArgumentException("No column " + column);
        }
        try {
            return getters[column].invoke(items.get(getPosition()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    @Override
    public String getString(int column) {
        Object v = value(column);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    /** Numbers as they are, booleans as 1 or 0, other text as its number or else its hash code. */
    @Override
    public long getLong(int column) {
        Object v = value(column);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = String.valueOf(v).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s.hashCode();
        }
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object v = value(column);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }
}
