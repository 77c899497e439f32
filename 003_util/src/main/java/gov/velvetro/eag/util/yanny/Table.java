/*
 * Reads and writes tables in a plain-text format and converts them to and from in-memory StarTable
 * row lists. A file has header lines of "name value" parameters, then a "typedef struct { ... }
 * name" block that declares the columns, then one line per row that starts with that struct name.
 * Two static maps, filled once at class load, translate between java.lang wrapper class names and
 * the format's type keywords; reading and writing both depend on them. Helpers also look up
 * columns by name, build empty tables from a type string, and plot two numeric columns as a
 * scatter chart.
 */
package gov.velvetro.eag.util.yanny;

import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.RowSequence;
import uk.ac.starlink.table.StarTable;

public class Table {
	/**
	 * Maps a java.lang simple class name to its keyword in the format; write uses this map, and
	 * only these five content classes have a keyword.
	 */
	private static HashMap<String, String> tableToYanny = new HashMap<String, String>();
	/**
	 * Reverse of tableToYanny, built in the static block so that each keyword resolves to an
	 * actual Class, for example "double" to Double.class.
	 */
	private static HashMap<String, Class<?>> yannyToTable = new HashMap<String, Class<?>>();
	static {
	tableToYanny.put("Double", "double");
	tableToYanny.put("Float", "float");
	tableToYanny.put("Integer", "int");
	tableToYanny.put("Long", "long");
	tableToYanny.put("String", "char");
	Iterator<String> keysIt = tableToYanny.keySet().iterator();
	while (keysIt.hasNext()) {
	   String key = keysIt.next();
	   String value = tableToYanny.get(key);
	   Class<?> tableClass = getClassForName(key);
	   yannyToTable.put(value, tableClass);
	}
	}
	/**
	 * Resolves a simple name inside java.lang and turns a ClassNotFoundException into an Error, so
	 * a bad key fails while the class loads.
	 */
	public static Class<?> getClassForName(String key) {
	    try {
			Class<?> retval = Class.forName("java.lang."+key);
			return retval;
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		}
	}
	public static void write(RowListStarTable rlst, String fileName) throws IOException {
		OutputStream outputStream = new FileOutputStream(fileName);
		try {
			write(rlst, outputStream);
		} finally {
			outputStream.close();
		}
	}
	/**
	 * Writes parameters first, then the struct block, then the rows, which is the same order that
	 * read expects to find them in.
	 */
	public static void write(RowListStarTable rlst, OutputStream outputStream) throws IOException {
		PrintStream ps = new PrintStream(outputStream);
		List<?> list = Table.get(rlst);
		Iterator<?> it = list.iterator();
		while (it.hasNext()) {
			DescribedValue dv = (DescribedValue) it.next();
		    ps.println(dv.getInfo().getName()+" "+dv.getValue());
		}
		ps.println ("typedef struct {");
		for (int icol=0; icol<rlst.getColumnCount(); icol++) {
			ColumnInfo ci = rlst.getColumnInfo(icol);
			String tableName = ci.getName();
			String tableClassName = DefaultValueInfo.formatClass (ci.getContentClass());
			String yannyClass = tableToYanny.get(tableClassName);
			ps.print("   "+yannyClass+" "+tableName);
			// String columns are written as char arrays with a fixed width so the declaration
			// matches the usual C-style form; read ignores the width.
			if (yannyClass.equals("char")) {
				ps.print("[100]");
			}
			ps.println(";");
		}
		String schemaName = rlst.getName();
		ps.println("} "+schemaName);
		ps.println();
		for (int irow=0; irow<rlst.getRowCount(); irow++) {
			// Each row line starts with the table name because read only accepts lines whose first
			// token matches the struct name.
			ps.print(schemaName+" ");
			for (int icol=0; icol<rlst.getColumnCount(); icol++) {

				// Cells are joined with spaces using their toString form, so a String cell that
				// contains a space will read back as extra tokens.
				ps.print(rlst.getCell(irow,icol)+" ");
			}
			ps.print("\n");
		}
		outputStream.close();
	}
	public static RowListStarTable read(String fileName) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));
		try {
			return read(bufferedReader);
		} finally {
			bufferedReader.close();
		}
	}
	/**
	 * A line-driven state machine. While header is true, lines are parameters. Inside the typedef,
	 * lines are column declarations. After the closing brace, lines are rows. Comment lines
	 * starting with '#' are skipped in every state. If no typedef is found, the result is a
	 * zero-column table and the collected parameters are dropped.
	 */
	public static RowListStarTable read(BufferedReader bufferedReader) {
		boolean typedef = false;
		boolean header = true;
		String line = null;
		String schemaName="unknown";
		LinkedList<ColumnInfo> columnInfoList = new LinkedList<ColumnInfo>();
		LinkedList<DescribedValue> parameterList = new LinkedList<DescribedValue>();
		RowListStarTable rlst = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				line = line.trim();
				if (isComment(line)) {
				// comment lines are skipped
			} else if (typedef) {
				if (isEndOfTypedefStruct(line)) {
					typedef = false;
					schemaName = getSchemaName (line);
					ColumnInfo[] columnInfo = getColumnInfo(columnInfoList);
					rlst = new RowListStarTable(columnInfo);
					// Parameters are attached here because the table object only exists once the
					// column list is complete.
					setAllParameters(parameterList, rlst);
				} else {
					ColumnInfo ci = getColumnInfo(line);
					if (ci != null) {
						columnInfoList.add(ci);
					}
				}
			} else if (isTypedefStruct (line)) {
				typedef = true;
				// Turning header off here means that non-comment lines after the struct are
				// treated as rows, not parameters.
				header = false;
			}  else {
				putParameterOrAddLine (line, header, schemaName, parameterList, rlst);
			}

		}

		} catch (IOException e) {
			throw new Error(e);
		}
		// The name is applied after the loop so the schema name taken from the closing brace line
		// is the one that is kept.
		if (rlst != null) {
		    rlst.setName(schemaName);
		} else {
			ColumnInfo[] columnInfo = new ColumnInfo [0];
			rlst = new RowListStarTable(columnInfo);
		}

		return rlst;
	}
	private static void putParameterOrAddLine(String line, boolean header, String schemaName, LinkedList<DescribedValue> parameterList, RowListStarTable rlst) {
		if (header) {
			putParameter (line, parameterList);
		} else {
			add (line, schemaName, rlst);
		}
	}
	private static void setAllParameters(LinkedList<DescribedValue> parameterList, RowListStarTable rlst) {
		Iterator<DescribedValue> pit = parameterList.iterator();
		while(pit.hasNext()) {
			rlst.setParameter(pit.next());
		}
	}
	private static ColumnInfo[] getColumnInfo(LinkedList<ColumnInfo> columnInfoList) {
		ColumnInfo[] columnInfo = new ColumnInfo[columnInfoList.size()];
		for (int i=0; i< columnInfoList.size(); i++) {
		    columnInfo[i] = columnInfoList.get(i);
		}
		return columnInfo;
	}
	/**
	 * Splits on spaces and joins every token after the first back together, so "title my run 3"
	 * stores name "title" with value "my run 3". Lines with fewer than two tokens are ignored.
	 */
	private static void putParameter(String line, LinkedList<DescribedValue> parameterList) {
		DescribedValue dv;
		StringTokenizer st = new StringTokenizer(line, " ");
		if (st.countTokens() < 2) {
			return;
		}
		String name = st.nextToken();
		String value = st.nextToken();
		while (st.hasMoreTokens()) {
			value = value +" "+st.nextToken();
		}
		DefaultValueInfo dvi = new DefaultValueInfo (name, String.class);
		dv = new DescribedValue (dvi, value);
		parameterList.add(dv);
	}

	/**
	 * The line must hold exactly one token per column plus the leading struct name, or it is
	 * silently skipped. The struct name is matched case-insensitively. Each cell is built by
	 * calling the column class's String constructor, so "2.5" in a Double column becomes new
	 * Double("2.5"). A failure while constructing a cell becomes an Error.
	 */
	private static void add(String line, String schemaName, RowListStarTable rlst) {
		StringTokenizer st = new StringTokenizer(line, " \t");
		if (st.countTokens() != rlst.getColumnCount()+1) {
			return;
		}
		Class[] classDeclaration = new Class[]{String.class};
		String firstToken = st.nextToken();
		if (firstToken.equalsIgnoreCase(schemaName)) {
			Object[] row = new Object[rlst.getColumnCount()];
			for (int icol=0; icol<rlst.getColumnCount(); icol++) {

				String value[] = new String[] { st.nextToken()};
				try {
					Constructor<?> constructor = rlst.getColumnInfo(icol).getContentClass().getDeclaredConstructor(classDeclaration);
					row[icol] = constructor.newInstance((Object[]) value);
				} catch (SecurityException e) {
				    throw new Error(e);
				} catch (NoSuchMethodException e) {
					throw new Error(e);
				} catch (IllegalArgumentException e) {
				    throw new Error(e);
				} catch (InstantiationException e) {
					throw new Error(e);
				} catch (IllegalAccessException e) {
					throw new Error(e);
				} catch (InvocationTargetException e) {
					throw new Error(e);
				}
			}
			rlst.addRow(row);
		}
	}
	/**
	 * Parameters are always stored with a String value type, which is what lets get cast the value
	 * back to String.
	 */
	public static void put(String name, String value, RowListStarTable rlst) {
		DefaultValueInfo dvi = new DefaultValueInfo (name, String.class);
	    DescribedValue dv = new DescribedValue (dvi, value);

	    rlst.setParameter(dv);
	}
	public static String get(String name, RowListStarTable rlst) {
		DescribedValue dv = rlst.getParameterByName(name);
		if (dv == null) {
			return null;
		}
		return (String) dv.getValue();
	}
	public static List get (RowListStarTable rlst) {
		return rlst.getParameters();
	}
	/**
	 * Splitting on space, ';', '[' and ']' turns "char name[100];" into char, name and 100. Only
	 * the first two tokens are used, so any array width is dropped.
	 */
	private static ColumnInfo getColumnInfo(String line) {
		StringTokenizer st = new StringTokenizer(line, " ;[]");
		if (st.countTokens() < 2) {
			return null;
		}
		String yannyType = st.nextToken().trim();
		String name = st.nextToken().trim();
		Class<?> tableClass = yannyToTable.get(yannyType);
		return new ColumnInfo (name, tableClass, name);
	}
	/**
	 * For "} mytable;" the tokens are "}" and "mytable". A line such as "}mytable;" gives only one
	 * token and falls back to "unknown".
	 */
	private static String getSchemaName(String line) {
		StringTokenizer st = new StringTokenizer(line, " ;");
		if (st.countTokens() < 2) {
			return "unknown";
		}
		st.nextToken();
		return st.nextToken();
	}
	private static boolean isEndOfTypedefStruct(String line) {
		if (line.startsWith("}")) {
			return true;
		}
		return false;
	}
	/**
	 * Needs "typedef", then "struct" after it, then "{" after that, all on one line. A bare
	 * "typedef struct" line without the brace fails this test and is handled as an ordinary line
	 * instead.
	 */
	private static boolean isTypedefStruct(String line) {
		int indexTypedef;
		int indexStruct;
		if ((indexTypedef = line.indexOf("typedef")) == -1) {
			return false;
		}
		if ((indexStruct = line.indexOf("struct", indexTypedef+1)) == -1) {
			return false;
		}
		if (line.indexOf("{", indexStruct) == -1) {
			return false;
		}
		return true;
	}
	private static boolean isComment(String line) {
		if (line.startsWith("#")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first column whose name matches regardless of case. If none matches it throws an
	 * Error that lists every column name it checked.
	 */
	public static int getIndexByName(StarTable rlst, String name) {
		String colNames = "";
		int col;
		for(col=0; col < rlst.getColumnCount(); col++) {
			ColumnInfo columnInfo = rlst.getColumnInfo(col);
			if (name.equalsIgnoreCase(columnInfo.getName())) {
				return col;
			}
			colNames = colNames + columnInfo.getName()+" ";
		}
		throw new Error ("can not find name="+name+" in colNames="+colNames);
	}
	/**
	 * When set, startableEquals prints the two row counts whenever they differ.
	 */
	public static boolean equalsVerbose = false;
	/**
	 * Compares only the row counts of the two tables; the cell contents are not examined.
	 */
	public static boolean startableEquals(RowListStarTable starTable1, RowListStarTable starTable2) {
		long nr1 = starTable1.getRowCount();
		long nr2 = starTable2.getRowCount();
		if (nr1 !=  nr2) {
			if (equalsVerbose)
			    System.out.println (" in startableEquals:  nr1="+nr1+" nr2="+nr2);
			return false;
		}
		return true;
	}
	/**
	 * The template constructor copies the column metadata, and the loop then copies every row,
	 * wrapping any read failure in an Error that names the row index.
	 */
	public static RowListStarTable makeRowListStarTable(StarTable table) {
		System.out.println (" in makeRowListStarTable:  size="+table.getRowCount());
		RowListStarTable rlst = new RowListStarTable(table);
		for (long i=0; i<table.getRowCount(); i++) {
			try {
				rlst.addRow(table.getRow(i));
			} catch (IOException e) {
				throw new Error ("i="+i, e);
			}
		}
		return rlst;
	}
	/**
	 * Expects entries separated by ';', each of the form "type name". For example, "double ra; int
	 * n" gives a Double column ra and an Integer column n. The first word is looked up in
	 * yannyToTable.
	 */
	public static RowListStarTable makeBlankTable(String tableDef) {
		String[] typeNames = tableDef.split(";");
		ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
		for (String typeName : typeNames) {
			String[] tn = StringUtil.removeDuplicateWhitespace(typeName).toString().split(" ");
			Class<?> tableClass = yannyToTable.get(tn[0]);
			String name = tn[1];
			ColumnInfo columnInfo = new ColumnInfo (name, tableClass, name);
			columnInfos.add(columnInfo);
		}
		ColumnInfo[] columnInfoArray = new ColumnInfo[typeNames.length];
		RowListStarTable rlst = new RowListStarTable(columnInfos.toArray(columnInfoArray));
		return rlst;
	}
	public static void toPng(String fileName, StarTable starTable, String x, String y) {
		JFreeChart chart = getChart(fileName, starTable, x, y);
		JFreeChartUtil.toPng(chart, fileName);
	}
	public static JFreeChart getChart(String fileName, StarTable starTable, String x, String y) {
		XYSeries xy = getXYSeries(fileName, starTable, x, y);
		XYSeriesCollection xysc = new XYSeriesCollection(xy);
		JFreeChart chart = ChartFactory.createScatterPlot(fileName, x, y, xysc,  PlotOrientation.VERTICAL, true, true, true);
		return chart;
	}
	/**
	 * Both columns are located before any row is read, and every cell in them is cast to Number.
	 * The row sequence is closed in a finally block even if a cast or read fails.
	 */
	public static XYSeries getXYSeries(String name, StarTable starTable, String xName, String yName) {
		XYSeries xy = new XYSeries(name);
		try {
			int xi = Table.getIndexByName(starTable, xName);
			int yi = Table.getIndexByName(starTable, yName);
			RowSequence rs = starTable.getRowSequence();
			try {
				while (rs.next()) {
					Object[] row = rs.getRow();
					double x = ((Number) row[xi]).doubleValue();
					double y = ((Number) row[yi]).doubleValue();
					xy.add(x, y);
				}
			} finally {
				rs.close();
			}
			return xy;
		} catch (IOException e) {
			throw new Error(e);
		}
	}
	/**
	 * Wraps the stream in a reader using the platform default charset and then applies the same
	 * parsing rules as read(BufferedReader).
	 */
	public static RowListStarTable read(InputStream inputStream) {
		return read(new BufferedReader(new InputStreamReader(inputStream)));
	}



}
