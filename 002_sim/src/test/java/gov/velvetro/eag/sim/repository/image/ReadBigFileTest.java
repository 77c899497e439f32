/*
 * Writes a 250-row table of a Float xc and a Long id under the file name ReadBigFile reads, runs
 * its main in that folder and checks the printed size and row 200: an xc of 0.25*200 = 50.0 and an
 * id of 10000000000 + 200, a number beyond int range.
 */
package gov.velvetro.eag.sim.repository.image;

import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.RunMain;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

public class ReadBigFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readBigFileReadsIdAndXc() throws Exception {
		RowListStarTable table = new RowListStarTable(new ColumnInfo[] {
				new ColumnInfo("xc", Float.class, null), new ColumnInfo("id", Long.class, null)});
		for (int i = 0; i < 250; i++) {
			table.addRow(new Object[] {Float.valueOf(0.25f * i), Long.valueOf(10000000000L + i)});
		}
		new ImageRepository(folder.getRoot().getPath()).put("lightconeBOX_003_5.fit", table);
		String output = RunMain.run(folder.getRoot(), ReadBigFile.class);
		assertTrue(output, output.contains("st:  columns=2 rows=250"));
		assertTrue(output, output.contains("i=200/250 id=10000000200 xc=50.0"));
	}
}
