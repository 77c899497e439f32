/*
 * Wraps an AIDA ITuple, a table of named and typed columns, as a framework Noun that can be
 * registered, filled column by column, read back as arrays and persisted. The int and double fill
 * overloads and addColumn do not edit the live tuple in place: they build a new tuple of the
 * wanted layout, copy each row across through fillRow, and then swap the field. The AIDA objects
 * are transient. beforeSave flattens the int and double columns into intData or doubleData with a
 * start offset per column, and afterLoad rebuilds the tuple from those arrays plus the saved names
 * and type names. Column readers and row copies share the tuple's single cursor, and each restarts
 * it with start.
 */
package snap.snoop.framework.visualize;

import hep.aida.IAnalysisFactory;
import hep.aida.ITree;
import hep.aida.ITuple;
import hep.aida.ITupleFactory;

import java.io.IOException;
import java.util.Vector;

import snap.snoop.framework.api.FrameworkException;
import snap.snoop.framework.api.LogUtil;
import snap.snoop.framework.api.Noun;
import snap.snoop.framework.api.SNOID;
import snap.snoop.framework.mdr.MDR;
import snap.snoop.framework.mdr.VersionInfo;

public class DataTuple extends Noun {

    /**
     * The factory, tree and tuple factory are recreated by the five- and three-argument
     * constructors, addColumn and afterLoad; the fill overloads create their replacement tuples
     * from tupleFactory.
     */
    private transient IAnalysisFactory analysisFactory;
    private transient ITree tree;
    private transient ITupleFactory tupleFactory;
    /**
     * The live table, replaced wholesale by the int and double fill overloads and by addColumn, so
     * a reference obtained earlier from getTuple keeps pointing at the old one.
     */
    private transient ITuple tuple;
    protected String path;
    protected String title;
    protected String columnNames [];
    /**
     * Class names from columnTypes, such as int or double, kept beside the transient columnTypes
     * so the layout is persisted; afterLoad turns them back into classes.
     */
    protected String columnTypesString [];
    /**
     * Flattened saved data: the values of each int column are concatenated in column order in
     * intData, and likewise the double columns in doubleData.
     */
    protected int [] intData = null;
    protected double [] doubleData = null;
    /**
     * One start index per column, indexed by column number, into intData or doubleData depending
     * on that column's type.
     */
    protected int [] intArrayOfOffsets = null;
    /**
     * Running totals used as the next offset: dblPos grows by each int column's length and gives
     * offsets into intData, while intPos grows by each double column's length and gives offsets
     * into doubleData.
     */
    protected int intPos = 0;
    protected int dblPos = 0;
    /**
     * Row count taken from the first saved column of each type; getIntData and getDoubleData copy
     * exactly this many values per column.
     */
    protected int columnLength = 0;

    /**
     * Offsets collected as Integer objects during beforeSave, then turned into intArrayOfOffsets
     * by fillOffsetArray.
     */
    protected transient Vector offset = new Vector();

    protected transient Class columnTypes [];

    /**
     * True while the tuple holds only the placeholder Index column from the three-argument
     * constructor; the next addColumn then replaces that column instead of appending.
     */
    private transient boolean defaultColumn = false;

    static {
        // Runs once when the class loads; a failure to register with the MDR is logged as severe
        // with its stack trace, and the class still loads.
        VersionInfo.addVersion(DataTuple.class);
        // Register the noun with the MDR
        try {
            MDR.addNoun(DataTuple.class);
        } catch (FrameworkException mde) {
            String stack = LogUtil.createExceptionStackString(mde);
            log.severe("Unable to add DataTuple to MDR!\n\n" + stack);
        }
    }

    /**
     * Builds a fresh AIDA tree and an empty tuple with the given layout, and keeps its own copies
     * of the name and type arrays so later changes to the caller's arrays do not alter columnNames
     * or columnTypes.
     */
    public DataTuple(final String iName,
                     final String path, final String title,
                     String[] colNames, Class[] colTypes) {
        super(iName);

        analysisFactory = IAnalysisFactory.create();
        tree = analysisFactory.createTreeFactory().create();
        tupleFactory = analysisFactory.createTupleFactory(tree);

        tuple = tupleFactory.create(path, title, colNames, colTypes);

        this.path = path;
        this.title = title;

        columnNames = new String[colNames.length];
        columnTypes = new Class[colTypes.length];

        System.arraycopy(colNames, 0, columnNames, 0, colNames.length);
        System.arraycopy(colTypes, 0, columnTypes, 0, colTypes.length);

        // Allocated first because getColumnTypesString reads the length of the existing
        // columnTypesString.
        columnTypesString = new String[colTypes.length];
        columnTypesString = getColumnTypesString();

    }

    /**
     * Starts with one int column named Index with default 0; columnNames, columnTypes and
     * columnTypesString stay null until addColumn sets them.
     */
    public DataTuple(final String iName, final String path, final String title) {
        super(iName);

        analysisFactory = IAnalysisFactory.create();
        tree = analysisFactory.createTreeFactory().create();
        tupleFactory = analysisFactory.createTupleFactory(tree);
        String columns = "int Index=0";
        tuple = tupleFactory.create(path, title, columns);

        this.path = path;
        this.title = title;
        defaultColumn = true;

    }

    /**
     * This constructor and the name-only one leave tuple null; addColumn then does nothing, and
     * other tuple methods need afterLoad to build a tuple from the saved column fields first.
     */
    public DataTuple() {
    }

    public DataTuple(final String iName) {
        super(iName);
    }

    /**
     * Writes a copy to an XML AIDA store named fileName plus .aida: a tuple with the same layout
     * is created in that store, each row is copied through fillRow, and commit writes the store.
     * Only int and double values are copied, and an IOException is printed, not rethrown.
     */
    public void save(String fileName) {
        try {

            ITree saveTree =
                    analysisFactory.createTreeFactory().create(fileName +
                                                               ".aida",
                                                               "xml", false,
                                                               true);

            ITupleFactory saveTupleFactory =
                    analysisFactory.createTupleFactory(saveTree);

            ITuple saveTuple =
                    saveTupleFactory.create(getPath(), tuple.title(),
                                            tuple.columnNames(), tuple.
                            columnTypes());

            tuple.start();
            while (tuple.next()) {
                for (int loop = 0; loop < tuple.columns(); loop++) {
                    fillRow(loop, saveTuple);
                }
                saveTuple.addRow();
            }

            saveTree.commit();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The Object, float, boolean and String overloads hand the array unchanged to the tuple's own
     * fill, with no rebuild and no row added, unlike the int and double overloads.
     */
    public void fill(int column, Object [] value) {
        tuple.fill(column, value);
    }

    public void fill(String columnName, Object [] value) {
        tuple.fill(getColumnIndex(columnName), value);
    }

    /**
     * Rebuilds the tuple with the same layout. On an empty tuple one row is added per value,
     * into the given column. Otherwise each existing row is copied with value[i] put into the given
     * column, so value needs at least as many entries as there are rows; extra entries are
     * ignored.
     */
    public void fill(int column, double[] value) {
        // Example: on an empty tuple, value {1.5, 2.5} gives two new rows with only that column
        // filled before each addRow; on a three-row tuple, row k takes value[k] in that column and
        // its other columns are copied.
        ITuple newTuple =
                tupleFactory.create(getPath(), tuple.title(),
                                    tuple.columnNames(), tuple.columnTypes());

        if (tuple.rows() == 0) {
            int col = column;
            for (int i = 0; i < value.length; i++) {
                newTuple.fill(col, value[i]);
                newTuple.addRow();
            }
        } else {
            int i = 0;
            int col = 0;
            // skip the default "Index" column when copying rows
            if (newTuple.columnName(0).compareTo("Index") == 0) { col++; }
            // Restarts the shared cursor; each next below makes the current row readable by
            // fillRow.
            tuple.start();
            while (tuple.next()) {
                for (int loop = col; loop < newTuple.columns(); loop++) {
                    if (loop == column) {
                        newTuple.fill(loop, value[i]);
                    } else {
                        fillRow(loop, newTuple);
                    }
                }
                newTuple.addRow();
                i++;
            }
        }

        // The swap happens only after all rows are built, so a too-short value array stops with an
        // exception and leaves the old tuple in place.
        tuple = newTuple;

    }

    public void fill(String columnName, double[] value) {
        fill(getColumnIndex(columnName), value);
    }

    /**
     * Same rebuild as the double overload, but copying starts at column 0 even when the first
     * column is Index, and value needs at least as many entries as there are rows.
     */
    public void fill(int column, int[] value) {
        ITuple newTuple =
                tupleFactory.create(getPath(), tuple.title(),
                                    tuple.columnNames(), tuple.columnTypes());

        if (tuple.rows() == 0) {
            int col = column;
            for (int i = 0; i < value.length; i++) {
                newTuple.fill(col, value[i]);
                newTuple.addRow();
            }
        } else {
            int i = 0;
            int col = 0;
            tuple.start();
            while (tuple.next()) {
                for (int loop = col; loop < newTuple.columns(); loop++) {
                    if (loop == column) {
                        newTuple.fill(loop, value[i]);
                    } else {
                        fillRow(loop, newTuple);
                    }
                }
                newTuple.addRow();
                i++;
            }
        }

        tuple = newTuple;
    }

    public void fill(String columnName, int[] value) {
        fill(getColumnIndex(columnName), value);
    }

    public void fill(int column, float[] value) {
        tuple.fill(column, value);
    }

    public void fill(String columnName, float[] value) {
        tuple.fill(getColumnIndex(columnName), value);
    }

    public void fill(int column, boolean[] value) {
        tuple.fill(column, value);
    }

    public void fill(String columnName, boolean[] value) {
        tuple.fill(getColumnIndex(columnName), value);
    }

    public void fill(int column, String[] value) {
        tuple.fill(column, value);
    }

    public void fill(String columnName, String[] value) {
        tuple.fill(getColumnIndex(columnName), value);
    }

    /**
     * Appends a column, or replaces the placeholder Index column when defaultColumn is set, by
     * building new name and type arrays, a fresh AIDA tree and factory, and a new tuple; existing
     * rows are copied with the new column set to zero. Nothing happens when tuple is null.
     */
    public void addColumn(String columnName, Class columnType) {

        // only add the column if a tuple exists.

        if (tuple != null) {

            String tmpColumnNames[] = tuple.columnNames();
            Class tmpColumnTypes[] = tuple.columnTypes();
            String newColumnNames[] = null;
            Class newColumnTypes[] = null;

            // The placeholder layout has one column, so the arrays keep that length and the new
            // column takes slot 0. Example: [Index] plus x of type double becomes [x].
            if (defaultColumn) {
                newColumnNames = new String[tmpColumnNames.length];
                newColumnTypes = new Class[tmpColumnTypes.length];

                newColumnNames[0] = columnName;
                newColumnTypes[0] = columnType;

                defaultColumn = false;
            }

            else {
                // Example: [a int, b double] plus c of type double becomes [a, b, c].
                newColumnNames = new String[tmpColumnNames.length + 1];
                newColumnTypes = new Class[tmpColumnTypes.length + 1];

                System.arraycopy(tmpColumnNames, 0, newColumnNames, 0,
                                 tmpColumnNames.length);

                newColumnNames[newColumnNames.length - 1] = columnName;

                System.arraycopy(tmpColumnTypes, 0, newColumnTypes, 0,
                                 tmpColumnTypes.length);

                newColumnTypes[newColumnTypes.length - 1] = columnType;

            }

            if (columnName == null){
                columnNames = new String[newColumnNames.length];
            }

            if (columnTypes == null){
                columnTypes = new Class[newColumnTypes.length];
            }

            // Gives getColumnTypesString below an array to read, since the field is null after
            // afterSave or the three-argument constructor.
            if (columnTypesString == null){
                columnTypesString = new String[columnTypes.length];
            }

            columnNames = newColumnNames;
            columnTypes = newColumnTypes;

            columnTypesString = getColumnTypesString();

            // Replacing the factory here means the tuples built by later fill calls also come from
            // this new tree.
            analysisFactory = IAnalysisFactory.create();
            tree = analysisFactory.createTreeFactory().create();
            tupleFactory = analysisFactory.createTupleFactory(tree);

            ITuple newTuple =
                    tupleFactory.create(getPath(), tuple.title(), newColumnNames,
                                        newColumnTypes);

            // Rows are read from the old tuple by column index, so each copied column has to sit
            // at the same index in both layouts; appending at the end keeps that.
            if (tuple.rows() > 0) {

                tuple.start();
                int col = 0;
                while (tuple.next()) {
                    for (int loop = col; loop < newTuple.columns(); loop++) {
                        // The new column gets 0 or 0.0 in every copied row; every other column is
                        // copied from the same index of the old row.
                        if (loop == newTuple.findColumn(columnName)) {
                            fillRowWithDefault(loop, columnName, newTuple);
                        } else {
                            fillRow(loop, newTuple);
                        }
                    }
                    newTuple.addRow();
                }

            }

            tuple = newTuple;

        }

    }

    /**
     * Copies the value at col of the old tuple's current row into newTuple, choosing the getter by
     * newTuple's column type; a column that is neither double nor int is left unfilled. The old
     * tuple's cursor must already be on a row through next.
     */
    private void fillRow(int col, ITuple newTuple) {
        Class type = newTuple.columnType(col);
        if (type.getName().compareTo("double") == 0) {
            newTuple.fill(col, tuple.getDouble(col));
        } else if (type.getName().compareTo("int") == 0) {
            newTuple.fill(col, tuple.getInt(col));
        }
    }

    /**
     * Fills col with 0.0 or 0 according to the type of the column named columnName; any other type
     * is left unfilled.
     */
    private void fillRowWithDefault(int col, String columnName,
                                    ITuple newTuple) {
        Class type = newTuple.columnType(newTuple.findColumn(columnName));
        if (type.getName().compareTo("double") == 0) {
            newTuple.fill(col, 0.0);
        } else if (type.getName().compareTo("int") == 0) {
            newTuple.fill(col, 0);
        }

    }

    public ITuple getTuple() {
        return tuple;
    }

    /**
     * Each column reader restarts the shared cursor and leaves it past the last row, so an
     * iteration a caller began with start and next is lost. This one sizes its array by
     * tuple.rows().
     */
    public Object [] getColumnAsObject(String columnName) {

        int i = 0;
        Object [] column = new Object[tuple.rows()];
        tuple.start();
        int columnIndex = getColumnIndex(columnName);

        while (tuple.next()) {
            column[i] = tuple.getObject(columnIndex);
            i++;
        }

        return column;
    }

    /**
     * Sizes the array by counting rows with getTupleSize, which walks the cursor itself, then
     * restarts it for the read.
     */
    public double[] getColumnAsDouble(String columnName) {

        int i = 0;

        int columnIndex = tuple.findColumn(columnName);

        double column[] = new double[getTupleSize()];

        tuple.start();

        while (tuple.next()) {
            column[i] = tuple.getDouble(columnIndex);
            i++;
        }

        return column;
    }

    /**
     * Counts rows by walking the cursor from start to end, leaving it past the last row.
     */
    int getTupleSize() {
        int i = 0;
        tuple.start();
        while (tuple.next()) {
            i++;
        }
        return i;

    }

    public int[] getColumnAsInteger(String columnName) {

        int i = 0;

        int column[] = new int[tuple.rows()];

        int columnIndex = getColumnIndex(columnName);

        tuple.start();

        while (tuple.next()) {
            column[i] = tuple.getInt(columnIndex);
            i++;
        }

        return column;

    }

    public float[] getColumnAsFloat(String columnName) {

        int i = 0;

        float column[] = new float[tuple.rows()];

        tuple.start();

        while (tuple.next()) {
            // The column index is looked up again on every row.
            column[i] = tuple.getFloat(getColumnIndex(columnName));
            i++;
        }

        return column;

    }

    public boolean[] getColumnAsBoolean(String columnName) {

        int i = 0;

        boolean column[] = new boolean[tuple.rows()];

        tuple.start();

        while (tuple.next()) {
            column[i] = tuple.getBoolean(getColumnIndex(columnName));
            i++;
        }

        return column;

    }

    public String[] getColumnAsString(String columnName) {

        int i = 0;

        String column[] = new String[tuple.rows()];

        tuple.start();

        while (tuple.next()) {
            column[i] = tuple.getString(getColumnIndex(columnName));
            i++;
        }

        return column;
    }

    /**
     * start and next expose the shared cursor; a column reader, save or a rebuilding fill moves
     * it.
     */
    public void start() {
        tuple.start();
    }

    public boolean next() {
        return tuple.next();
    }

    private int getColumnIndex(String columnName) {
        return tuple.findColumn(columnName);
    }

    private String getPath() {
        return path;
    }

    private ITuple copyTuple(ITuple newTuple, String columnName) {

        return null;
    }

    private double defaultValue(Class type) {

        double value = 0;

        return value;
    }

    public static String getClassDescription() {
        return "Noun";
    }

    public static String getClassVersion() {
        return "$Id: DataTuple.java,v 1.8 2005/10/05 18:47:03 devuser Exp $";
    }

    /**
     * Returns a fixed class id as a new SNOID on each call.
     */
    public static SNOID getClassClassId() {
        return new SNOID(5393361777168384L);
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public Class[] getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(Class[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Flattens the tuple into the persisted arrays: buffers and offsets are cleared, each column
     * is appended in order by fillIntData or fillDoubleData, and fillOffsetArray records the
     * offsets. Returns false as soon as a column is neither int nor double, with the buffers
     * partly filled; returns true otherwise, including when columnTypes is null.
     */
    public boolean beforeSave(Noun containingNoun) throws FrameworkException {
        super.beforeSave(containingNoun);

        int [] offsetAsInt = null;

        if (offset.size() != 0){
            offsetAsInt = new int [offset.size()];
        }

        for (int i = 0; i < offset.size(); i++){
            Integer o = (Integer) offset.get(i);
            offsetAsInt[i] = o.intValue();
        }

        // Clearing first matters because fillIntData and fillDoubleData treat a null buffer as the
        // first column of that type and start its offset at 0.
        intData = null;
        doubleData = null;
        offset.clear();
        intPos = 0;
        dblPos = 0;

        // afterSave released the names and type names; take them again so a later save loads.
        if (columnNames == null && columnTypes != null) {
            columnNames = getTuple().columnNames();
            columnTypesString = new String[columnTypes.length];
            columnTypesString = getColumnTypesString();
        }

        // Example: columns int, double, int of three rows each give six values in intData, three
        // in doubleData, and offsets [0, 0, 3].
        if (columnTypes != null) {

            for (int i = 0; i < columnTypes.length; i++) {

                if (columnTypes[i].getName().compareTo("int") == 0) {
                    int [] tmp = getColumnAsInteger(getTuple().columnName(i));
                    fillIntData(tmp);

                } else if (columnTypes[i].getName().compareTo("double") == 0) {
                    double [] tmp = getColumnAsDouble(getTuple().columnName(i));
                    fillDoubleData(tmp);

                } else {
                    return false;
                }
            }

        }

        fillOffsetArray();

        return true;

    }

    /**
     * Copies the Integer offsets into the int array that is persisted, one entry per saved column.
     */
    private void fillOffsetArray() {
        intArrayOfOffsets = new int[offset.size()];

        for (int i = 0; i < offset.size(); i++){
            intArrayOfOffsets[i] = ((Integer)offset.get(i)).intValue();
        }

    }

    /**
     * Rebuilds the transient AIDA objects and the tuple from path, title, columnNames and
     * columnTypesString, then refills each int or double column from its slice of the saved
     * arrays; other types are skipped. Throws if the names or type names are missing.
     */
    public void afterLoad(Noun containingNoun)
            throws FrameworkException {
        super.afterLoad(containingNoun);

        if (columnNames != null && columnTypesString != null){
            analysisFactory = IAnalysisFactory.create();
            tree = analysisFactory.createTreeFactory().create();
            tupleFactory = analysisFactory.createTupleFactory(tree);
            columnTypes = getColumnTypesClass(columnTypesString);
            tuple =
                   tupleFactory.create(path, title, columnNames,
                                       columnTypes);

            // The first fill on the empty tuple adds one row per value; each later fill rebuilds
            // the tuple and sets its column row by row. Example: offsets [0, 0, 3] read
            // intData[0..2], doubleData[0..2], then intData[3..5].
            for (int i = 0; i < columnTypesString.length; i++){

                if (columnTypesString[i].compareTo("int") == 0){

                    fill(i, getIntData(intArrayOfOffsets[i]));

                } else if (columnTypesString[i].compareTo("double") == 0){

                    fill(i, getDoubleData(intArrayOfOffsets[i]));

                }
            }

        } else {
            throw new FrameworkException("Attempting to unwrap DataTuple "
                                         + "that has not been saved correctly!");
        }


    }

    /**
     * After this, getColumnNames returns null and the offsets list is emptied.
     */
    public void afterSave(Noun containingNoun) throws FrameworkException {
        super.afterSave(containingNoun);

        // Release the saved column data.

        columnNames = null;
        // columnTypes is kept, so beforeSave can rebuild the names and type names from it and the
        // live tuple.
        columnTypesString = null;
        intData = null;
        doubleData = null;
        offset = new Vector();
    }

    /**
     * Appends one int column to intData and records where it starts: the first column after a
     * reset starts at 0 and sets columnLength, later ones start at the running dblPos. The buffer
     * is reallocated and copied on each call.
     */
    private void fillIntData(int[] tmp) {

        if (intData == null){

            offset.add(new Integer(0));

            columnLength = tmp.length;

            int [] tmpArray = new int[tmp.length];
            System.arraycopy(tmp, 0, tmpArray, 0, tmp.length);
            intData = tmpArray;
            dblPos += tmp.length;

        }  else {

            offset.add(new Integer(dblPos));

            int [] tmpIntData = new int[intData.length + tmp.length];
            System.arraycopy(intData, 0, tmpIntData, 0, intData.length);
            System.arraycopy(tmp, 0, tmpIntData, intData.length, tmp.length);
            intData = tmpIntData;
            dblPos += tmp.length;

        }
    }

    /**
     * Mirror of fillIntData for doubles, with intPos as the running offset.
     */
    private void fillDoubleData(double [] tmp) {

        if (doubleData == null){

            offset.add(new Integer(0));

            columnLength = tmp.length;

            double [] tmpArray = new double[tmp.length];
            System.arraycopy(tmp, 0, tmpArray, 0, tmp.length);
            doubleData = tmpArray;
            intPos += tmp.length;

        }  else {

            offset.add(new Integer(intPos));

            double [] tmpDoubleData = new double[doubleData.length + tmp.length];
            System.arraycopy(doubleData, 0, tmpDoubleData, 0, doubleData.length);
            System.arraycopy(tmp, 0, tmpDoubleData, doubleData.length, tmp.length);
            doubleData = tmpDoubleData;
            intPos += tmp.length;

        }

    }

    /**
     * Returns a copy of columnLength values starting at position; position plus columnLength must
     * fit inside the buffer.
     */
    private double [] getDoubleData(int position){

        double [] tmp = new double[columnLength];
        System.arraycopy(doubleData, position, tmp, 0, columnLength);
        return tmp;
    }

    private int [] getIntData(int position){

        int [] tmp = new int[columnLength];
        System.arraycopy(intData, position, tmp, 0, columnLength);
        return tmp;
    }

    /**
     * Rewrites columnTypesString from columnTypes by class name, reallocating only when the
     * lengths differ, and returns that same array; columnTypesString must not be null.
     */
    private String [] getColumnTypesString(){

        if (columnTypesString.length != columnTypes.length){
            columnTypesString = new String[columnTypes.length];
        }

        for (int i = 0; i < columnTypes.length; i++){
            columnTypesString[i] = columnTypes[i].getName();
        }

        return columnTypesString;
    }

    /**
     * Maps the names double and int to the primitive classes; any other name leaves a null entry.
     */
    private Class [] getColumnTypesClass(String [] columnString){

        Class [] columnTypesClass = new Class[columnString.length];

        for (int i = 0; i < columnString.length; i++){
            if (columnString[i].compareTo("double") == 0){
                columnTypesClass[i] = Double.TYPE;
            } else if (columnString[i].compareTo("int") == 0) {
                columnTypesClass[i] = Integer.TYPE;
            }
        }

        return columnTypesClass;
    }
}
