/*
 * Opens a FITS table file from the working directory and reads it row by row, printing the column
 * and row counts and then the id and xc values of every hundredth row. All the work happens in the
 * constructor, which main just invokes.
 */
package gov.velvetro.eag.sim.repository.image;

import gov.velvetro.eag.util.yanny.Table;

import java.io.IOException;

import uk.ac.starlink.fits.FitsTableBuilder;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StoragePolicy;
import uk.ac.starlink.util.DataSource;
import uk.ac.starlink.util.FileDataSource;

public class ReadBigFile {

    public ReadBigFile() throws IOException {
        String fileName =  "lightconeBOX_003_5.fit";
        FitsTableBuilder tb = new FitsTableBuilder();
        DataSource dataSource = new FileDataSource(fileName);
        // Rows are fetched in index order, so the table is built for sequential reading, and
        // PREFER_DISK lets the library keep any bulk data it stores on disk rather than in memory.
        boolean wantRandom = false;
        StoragePolicy sp = StoragePolicy.PREFER_DISK;
        StarTable st = tb.makeStarTable(dataSource, wantRandom, sp);
        System.out.println("st:  columns="+st.getColumnCount()+" rows="+st.getRowCount());
        int xcIndex = Table.getIndexByName(st, "xc");
        int idIndex = Table.getIndexByName(st, "id");
        for(int i = 0; i<st.getRowCount(); i++) {
            Object [] row = st.getRow(i);
            // The casts require the id column to hold Long values and xc to hold Float values; any
            // other column type throws ClassCastException, and the Float is widened to double.
            long id = (Long)row[idIndex];
            double xc = (Float)row[xcIndex];
            // Prints only rows 0, 100, 200 and so on.
            if(i%100 == 0)
                System.out.println("i="+i+"/"+st.getRowCount()+" id="+id+" xc="+xc);
        }
        
    }
    public static void main(String [] args) throws IOException {
        new ReadBigFile();
    }
}
