/*
 * Checks from the command line that a table query can be read. The arguments are joined into one
 * query string, and a JDBC driver is loaded when the query is a jdbc URL. StarTableFactory then
 * reads the table, which is copied into a RowListStarTable so that its row count can be printed.
 */
package gov.velvetro.eag.util.misc;

import gov.velvetro.eag.util.yanny.Table;

import java.io.IOException;

import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.table.TableFormatException;

public class JDBCUtil {
    public static void main(String[] args) {
        String query = "";
        for(String arg:args) {
            // Each argument is followed by a space, so the query keeps a trailing space.
            query += arg + " ";
        }
        System.out.println("begin JDBCUtil.main with query="+query);
        loadJdbcDriver(query);
        StarTableFactory starTableFactory = new StarTableFactory(true);
        try {
            RowListStarTable rlst = Table.makeRowListStarTable(starTableFactory.makeStarTable(query));
            System.out.println(" number of rows:  "+rlst.getRowCount());
        } catch (TableFormatException e) {
            throw new Error(e);
        } catch (IOException e) {
            throw new Error(e);
        }
    }
    
    public static void loadJdbcDriver(String url) {
        if(url.startsWith("jdbc")) {
            String urlWords[] = url.split(":");
            if(urlWords[1].equalsIgnoreCase("postgresql")) {
                try {
                    Class.forName("org.postgresql.Driver");
                } catch (ClassNotFoundException e) {
                    throw new Error(e);
                }
            } else if(urlWords[1].equalsIgnoreCase("mysql")) {
                try {
                    Class.forName("com.mysql.jdbc.Driver");
                } catch (ClassNotFoundException e) {
                    throw new Error(e);
                }
            } else {
                throw new Error(" can not load driver for "+url);
            }
        }
    }
}
