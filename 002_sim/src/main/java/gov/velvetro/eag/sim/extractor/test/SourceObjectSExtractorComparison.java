/*
 * Builds a 40x40 flat image at 100 with a bright 2x2 block near one corner and adds Poisson noise.
 * It detects the block with SExtractor using an absolute threshold, then checks that Extractor's
 * first source matches SExtractor's position minus half a pixel. It also pins SExtractor's
 * background value.
 */
package gov.velvetro.eag.sim.extractor.test;

import gov.velvetro.eag.sim.extractor.Extractor;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.sim.utils.Sexec;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.yanny.Table;

import junit.framework.TestCase;

import uk.ac.starlink.table.RowListStarTable;

public class SourceObjectSExtractorComparison extends TestCase {

	public void testBackGuessTestBacksize() {
		int nRow = 40;
		int nCol = 40;
		PixeledImage pi = new PixeledImage(nRow, nCol);

		double trueMean = 100;
		pi.setScalar(trueMean);
		
		//bright 2x2 source near the image edge
		pi.setByRowCol(nRow - 3, nCol - 3, trueMean*100);
		pi.setByRowCol(nRow - 3, nCol - 2, trueMean*100);
		pi.setByRowCol(nRow - 2, nCol - 3, trueMean*100);
		pi.setByRowCol(nRow - 2, nCol - 2, trueMean*100);

		SimRandomPoisson srp = new SimRandomPoisson(1);
		pi.poisson(srp);
		ImageRepository.write(StringUtil.getFileName("fit"), pi);

		// setup sex exec
		Sexec se = new Sexec();
		// A BACK_SIZE of 20 splits the 40x40 image into a 2x2 grid of background meshes.
		se.setSex("BACK_SIZE", "20");
		se.setSex("FILTER", "N");
		se.setSex("FILTER_NAME", "ThisFilterDoesNotExist");
		se.setSex("THRESH_TYPE", "ABSOLUTE");
		// An absolute threshold of 500 keeps the noisy flat level of about 100 undetected while
		// the block at about 10000 is found. The block's 4 pixels meet the DETECT_MINAREA of 3.
		se.setSex("DETECT_THRESH", "500.0");
		se.setSex("DETECT_MINAREA", "3");
		se.setSegRegion("region.reg");

		String[] params = new String[] { "X_IMAGE", "Y_IMAGE", "X2_IMAGE",
				"Y2_IMAGE", "XWIN_IMAGE", "YWIN_IMAGE", "X2WIN_IMAGE",
				"Y2WIN_IMAGE", "BACKGROUND" };
		for (String s : params) {
			se.setParam(s, true);
		}
		se.setCleanupWhenDone(false);

		String catalogName = se.exec(pi);
		RowListStarTable rlst = se.getRlst(catalogName);
		// Exactly one catalog row is required.
		assertEquals(1, rlst.getRowCount());
		Object[] row = rlst.getRow(0);
		double xImage = ((Number) row[Table.getIndexByName(rlst, "X_IMAGE")])
				.doubleValue();
		double yImage = ((Number) row[Table.getIndexByName(rlst, "Y_IMAGE")])
				.doubleValue();
		double background = ((Number) row[Table.getIndexByName(rlst, "BACKGROUND")]).doubleValue();
		System.out.println("X_IMAGE=" + xImage + "  Y_IMAGE=" + yImage
				+ "  BACKGROUND" + background);

		
		//this reproduces default sextractor
		Extractor extractor = new Extractor(pi);
		SourceObject so = extractor.getSource(0);
		assertEquals((xImage-0.5), so.getX(),0.0005);
		assertEquals((yImage-0.5), so.getY(),0.0005);
		
		
		// This value depends on the Poisson draws from srp, so changing the generator or its
		// argument changes it.
		assertEquals(97.9118042,background,0.0001);
		
	}

}
