/*
 * Replaces hep.aida.ITupleFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.util.Map;

public class ITupleFactory {

    private static final Map<String, Class<?>> TYPES = Map.of("int", int.class, "double",
            double.class, "float", float.class, "boolean", boolean.class, "String", String.class);

    private final ITree tree;

    ITupleFactory(ITree tree) {
        this.tree = tree;
    }

    public ITuple create(String path, String title, String[] columnNames, Class[] columnTypes) {
        Object[] defaults = new Object[columnTypes.length];
        for (int i = 0; i < defaults.length; i++) {
            defaults[i] = value(columnTypes[i], null);
        }
        return add(new ITuple(path, title, columnNames, columnTypes, defaults));
    }

    /** columns: comma-separated "type name" or "type name=default", e.g. "int Index=0". */
    public ITuple create(String path, String title, String columns) {
        String[] parts = columns.split(",");
        String[] names = new String[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        Object[] defaults = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] typeAndName = parts[i].trim().split("\\s+", 2);
            String[] nameAndDefault = typeAndName[1].split("=", 2);
            types[i] = TYPES.get(typeAndName[0]);
            if (types[i] == null) {
                throw new IllegalArgumentException("unknown column type: " + typeAndName[0]);
            }
            names[i] = nameAndDefault[0].trim();
            defaults[i] = value(types[i], nameAndDefault.length > 1 ? nameAndDefault[1].trim() : null);
        }
        return add(new ITuple(path, title, names, types, defaults));
    }

    private ITuple add(ITuple tuple) {
        tree.add(tuple);
        return tuple;
    }

    /** The column default given as text; zero, false or null when none is given. */
    private static Object value(Class<?> type, String text) {
        if (type == String.class) return text;
        String t = text == null ? "0" : text;
        if (type == int.class) return Integer.valueOf(t);
        if (type == double.class) return Double.valueOf(t);
        if (type == float.class) return Float.valueOf(t);
        if (type == boolean.class) return Boolean.valueOf(t);
        return null;
    }
}
