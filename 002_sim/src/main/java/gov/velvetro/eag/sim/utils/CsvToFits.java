package gov.velvetro.eag.sim.utils;

import gov.velvetro.eag.sim.repository.image.ImageRepository;

import uk.ac.starlink.table.formats.CsvStarTable;
import uk.ac.starlink.util.DataSource;

/**
 * This is a command that will read a file that is extension csv and convert it
 * to a corresponding fits file.
 */
public class CsvToFits {

    /**
     * The base file name without the extension csv or fit.  The class adds the extensions.
     * @param args
     * @throws Exception
     */
    public static void main(String [] args) throws Exception {
        // For args[0] = "cat", reads cat.csv and writes cat.fit.
        run(args[0]);
    }
    
    /**
     * 
     * @param baseFileName which is the root name of the file without the extension.
     * @throws Exception
     */
    public static void run(String baseFileName) throws Exception {
        // The caller passes the name without an extension; the ".csv" suffix is added here.
        String fileName = baseFileName +".csv";
        DataSource ds = DataSource.makeDataSource(fileName);
        CsvStarTable table = new CsvStarTable(ds);
        ImageRepository.write(baseFileName +".fit", table, true);
    }
}
