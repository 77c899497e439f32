/*
 * Replaces hep.aida.ITuple of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of typed columns. fill sets a cell of the row being built, addRow appends that row and
 * starts a new one from the column defaults; start and next move the read cursor.
 */
public class ITuple {

    private final String path;
    private final String title;
    private final String[] names;
    private final Class[] types;
    private final Object[] defaults;
    private final List<Object[]> rows = new ArrayList<>();
    private Object[] current;
    private int cursor = -1;

    ITuple(String path, String title, String[] names, Class[] types, Object[] defaults) {
        this.path = path;
        this.title = title;
        this.names = names.clone();
        this.types = types.clone();
        this.defaults = defaults;
        current = defaults.clone();
    }

    public String title() {
        return title;
    }

    public int columns() {
        return names.length;
    }

    public String columnName(int column) {
        return names[column];
    }

    public String[] columnNames() {
        return names.clone();
    }

    public Class columnType(int column) {
        return types[column];
    }

    public Class[] columnTypes() {
        return types.clone();
    }

    public int findColumn(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        throw new IllegalArgumentException("no column " + name);
    }

    public int rows() {
        return rows.size();
    }

    /**
     * Only double, int and Object overloads exist here, while the AIDA interface also declares
     * fill for float, long, boolean and other types; such calls still compile by widening or
     * boxing, so a float or long is stored as a Double and a char as an Integer.
     */
    public void fill(int column, double value) {
        current[column] = value;
    }

    public void fill(int column, int value) {
        current[column] = value;
    }

    public void fill(int column, Object value) {
        current[column] = value;
    }

    public void addRow() {
        rows.add(current);
        current = defaults.clone();
    }

    public void start() {
        cursor = -1;
    }

    public boolean next() {
        if (cursor < rows.size()) cursor++;
        return cursor < rows.size();
    }

    public double getDouble(int column) {
        return ((Number) rows.get(cursor)[column]).doubleValue();
    }

    public int getInt(int column) {
        return ((Number) rows.get(cursor)[column]).intValue();
    }

    public float getFloat(int column) {
        return ((Number) rows.get(cursor)[column]).floatValue();
    }

    public boolean getBoolean(int column) {
        return (Boolean) rows.get(cursor)[column];
    }

    public String getString(int column) {
        return (String) rows.get(cursor)[column];
    }

    public Object getObject(int column) {
        return rows.get(cursor)[column];
    }

    void write(PrintWriter out) {
        out.println("  <tuple path=\"" + xml(path) + "\" title=\"" + xml(title) + "\">");
        for (int i = 0; i < names.length; i++) {
            out.println("    <column name=\"" + xml(names[i]) + "\" type=\"" + types[i].getSimpleName() + "\"/>");
        }
        for (Object[] row : rows) {
            out.print("    <row>");
            for (Object cell : row) {
                out.print("<entry value=\"" + xml(String.valueOf(cell)) + "\"/>");
            }
            out.println("</row>");
        }
        out.println("  </tuple>");
    }

    private static String xml(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
