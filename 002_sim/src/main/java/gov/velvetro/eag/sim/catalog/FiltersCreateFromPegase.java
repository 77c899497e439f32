/*
 * Splits a PEGASE filter resource into one FITS table per filter. Header lines with more than two
 * tokens open a new table carrying type, calibration and description parameters, and two-token
 * lines add wavelength/transmission rows. Each finished table is stored through ImageRepository.
 * The static fields hold the filter being built, so writeFile must run before the next header
 * overwrites them, and once more after the last line.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;

public class FiltersCreateFromPegase {
	private static Logger logger = Logger.getLogger("gov.velvetro.eag.sim");
	private static int transmissionType;
	private static int calibrationType;
	private static String name;
	private static String description;
	
	private static RowListStarTable rlst = null;
	private static ColumnInfo[] colInfo = {
		new ColumnInfo("wavelength",		Double.class, "wavelength in Angstroms"),
		new ColumnInfo("transmission",		Double.class, "transmission"),
    };
	
	public static void main(String[] args) throws Exception {
		String fileName = "data/filters/PEGASE2-filters.dat";
		
		InputStream inputStream;
		// The path has no leading slash, so it resolves relative to this class's package; if the
		// resource is absent, nothing is read or written.
		if ((inputStream = FiltersCreateFromPegase.class.getResourceAsStream(fileName)) != null) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					String line_ = (String) StringUtil.removeDuplicateWhitespace(line);
					StringTokenizer st = new StringTokenizer(line_);
					int nt = st.countTokens();
					// Lines with zero or one token are skipped. A data line needs an earlier
					// header, because rlst stays null until the first header sets it.
					if (nt > 2) {
						writeFile();  // finish the old and start a new one
						
						Integer.parseInt(st.nextToken());  // filter number, not used
						transmissionType = Integer.parseInt(st.nextToken());
						calibrationType = Integer.parseInt(st.nextToken());
						name = st.nextToken();
						description = "";
						while (st.hasMoreTokens()) {
							// For example, the header "12 0 1 U Johnson U" gives transmissionType
							// 0, calibrationType 1, name U and description "Johnson U".
							description += st.nextToken() + " ";
						}
						description = description.trim().replace("'", "_prime");
						
						rlst = new RowListStarTable(colInfo);
						rlst.setParameter(new DescribedValue(new DefaultValueInfo("TRNSTYPE", Integer.class, "transmission type: 0 (energy), 1 (photons), 2 (D4000Bruzual 1983)"),           new Integer(transmissionType)));
						rlst.setParameter(new DescribedValue(new DefaultValueInfo("CLBRTYPE", Integer.class, "calibration type: 0 (D4000), 1 (standard), 2 (AB), 3 (Thuan), 4 (WFPC), 5 (FOCA)"),           new Integer(calibrationType)));
						rlst.setParameter(new DescribedValue(new DefaultValueInfo("FDESCRIP", String.class, "filter description"),        description));

					} else if (nt == 2) {
						// data line: two numbers, wavelength, transmission
						Object[] row = {new Double(st.nextToken()), new Double(st.nextToken())};
						rlst.addRow(row);
					}
			    }
			} catch (IOException ioException) {
				throw new Error(ioException);
			}
			// Flushes the last filter, because no later header triggers its write.
			writeFile();
		}
	}

	private static void writeFile() throws Exception {
		if (rlst != null) {
			ImageRepository ir = new ImageRepository();
			// Apostrophes are stripped from the name so it fits in the file name; while rlst is
			// still null (before any header), nothing is written.
			String fileName = "filter-pegase-" + name.replaceAll("'", "") + ".fit";
			logger.log(Level.INFO, "now write fileName="+fileName);
			ir.put(fileName, rlst);
		}
	}
}
