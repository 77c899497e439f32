/*
 * Writes PixeledImages, compressed pixel arrays and star tables through ImageRepository and
 * FitsWriter into a temporary folder and reads them back. It checks that pixels, the row and
 * column origin, table parameters and column types survive, that 16-bit data is scaled by BSCALE
 * and BZERO, and that CRPIX is shifted by the image origin only in the written file.
 */
package gov.velvetro.eag.sim.repository.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixel.LookupTableNBits;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.repository.image.ImageRepository.LosslessCompressionType;

import java.io.File;
import java.util.LinkedList;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.BufferedFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;

public class ImageRepositoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Values of (r*7 + c*c) % 23 are whole numbers from 0 to 22, so they survive every FITS data
	 * format and fit within the 32 levels of the 5-bit lookup table.
	 */
	private static double[][] pixels(int nRow, int nCol) {
		double[][] pix = new double[nRow][nCol];
		for (int r = 0; r < nRow; r++) {
			for (int c = 0; c < nCol; c++) {
				pix[r][c] = (r*7 + c*c) % 23;
			}
		}
		return pix;
	}

	@Test
	public void pixeledImageWrittenAndReadBack() throws Exception {
		ImageRepository ir = new ImageRepository(folder.getRoot().getPath());
		PixeledImage pi = new PixeledImage(pixels(5, 8));
		// The origin, negative column included, must come back from every format.
		pi.setRow0Col0(3, -2);
		for (FitsDataFormat format : FitsDataFormat.values()) {
			ir.put(format + ".fit", pi, format, true);
			PixeledImage back = ir.getPixeledImage(format + ".fit");
			assertTrue(format.toString(), pi.equals(back, true, false, false));
			assertEquals(3, back.getRow0());
			assertEquals(-2, back.getCol0());
		}
		// A .gz name exercises the compressed path through the same put and get calls.
		ir.put("zipped.fit.gz", pi, FitsDataFormat.FLOAT, true);
		assertTrue(pi.equals(ir.getPixeledImage("zipped.fit.gz"), true, false, false));
	}

	@Test
	public void pixelsWrittenAndReadBackInEachCompressedForm() throws Exception {
		ImageRepository ir = new ImageRepository(folder.getRoot().getPath());
		double[][] pix = pixels(6, 9);
		LookupTableNBits lookupTable = new LookupTableNBits(5);
		// The Huffman tree is stored on the HUFFMAN enum constant, which every caller shares, so
		// it is set from these pixels before the loop reaches that type.
		LosslessCompressionType.HUFFMAN.setHuffman(new HuffmanTree(lookupTable, pix));
		for (LosslessCompressionType type : LosslessCompressionType.values()) {
			ir.writeCompressed(type + ".dat", lookupTable, type, pix);
			assertArrayEquals(type.toString(), pix, ir.readCompressed(type + ".dat", lookupTable));
		}
	}

	@Test
	public void starTableKeepsParametersAndColumnTypes() throws Exception {
		ImageRepository ir = new ImageRepository(folder.getRoot().getPath());
		RowListStarTable table = new RowListStarTable(new ColumnInfo[] {
			new ColumnInfo("wavelength", Double.class, "in Angstroms"),
			new ColumnInfo("n", Integer.class, null),
			new ColumnInfo("id", Long.class, null),
			new ColumnInfo("flux", Float.class, null),
		});
		// The id of 10000000000 is beyond int range, so the Long column type must be kept for it
		// to round-trip.
		table.addRow(new Object[] {3000.5, 1, 10000000000L, 0.25f});
		table.addRow(new Object[] {3100.0, 2, 7L, 0.5f});
		table.setParameter(new DescribedValue(new DefaultValueInfo("TRNSTYPE", Integer.class, "transmission type: 0 (energy), 1 (photons), 2 (D4000Bruzual 1983)"), 1));
		table.setParameter(new DescribedValue(new DefaultValueInfo("FDESCRIP", String.class, "filter description"), "Johnson U"));
		table.setParameter(new DescribedValue(new DefaultValueInfo("ZEROPT", Double.class, null), 25.5));
		ir.put("table.fit", table);

		RowListStarTable back = ir.getRlst("table.fit", 0);
		assertEquals(1, back.getParameterByName("TRNSTYPE").getValue());
		assertEquals("Johnson U", back.getParameterByName("FDESCRIP").getValue());
		assertEquals(25.5, back.getParameterByName("ZEROPT").getValue());
		assertEquals(2, back.getRowCount());
		Class<?>[] types = {Double.class, Integer.class, Long.class, Float.class};
		for (int col = 0; col < types.length; col++) {
			assertEquals(types[col], back.getColumnInfo(col).getContentClass());
			// Cells must come back with equal values and with the same boxed types.
			assertEquals(table.getCell(0, col), back.getCell(0, col));
			assertEquals(table.getCell(1, col), back.getCell(1, col));
		}
		assertEquals("wavelength", back.getColumnInfo(0).getName());

		// a blank card and a keyword without a value in the primary header are passed over
		File blank = new File(folder.getRoot(), "blank.fit");
		// Rewrites the table file with a blank card, a keyword with no value and an EXPTIME
		// keyword added to the primary header.
		try (Fits fits = new Fits(new File(folder.getRoot(), "table.fit"))) {
			fits.read();
			fits.getHDU(0).getHeader().insertCommentStyle("", "");
			fits.getHDU(0).getHeader().addLine(new HeaderCard("NOVALUE", (String) null, "no value"));
			fits.getHDU(0).getHeader().addValue("EXPTIME", 30.0, "");
			try (BufferedFile out = new BufferedFile(blank, "rw")) {
				fits.write(out);
			}
		}
		back = ir.getRlst("blank.fit", 0);
		assertEquals(2, back.getRowCount());
		// The primary header's EXPTIME comes back as a table parameter, and the cards that cannot
		// be used do not stop the read.
		assertEquals(30.0, back.getParameterByName("EXPTIME").getValue());
	}

	@Test
	public void cutoutOfA16BitImageIsOffsetPlusScaleTimesStored() throws Exception {
		File file = new File(folder.getRoot(), "scaled.fit");
		try (Fits fits = new Fits()) {
			// Stored shorts with BSCALE 2 and BZERO 10 hold the values 10 + 2*stored.
			BasicHDU<?> hdu = Fits.makeHDU(new short[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}});
			hdu.getHeader().addValue("BSCALE", 2.0, "");
			hdu.getHeader().addValue("BZERO", 10.0, "");
			fits.addHDU(hdu);
			try (BufferedFile out = new BufferedFile(file, "rw")) {
				fits.write(out);
			}
		}
		PixeledImage cutout = ImageRepository.getPixeledImage(file.getPath(), 2, 2, 1, 1);
		// The cutout is addressed in the full image's rows and columns: (1, 1) holds stored 5 and
		// (2, 2) holds stored 9.
		assertEquals(10 + 2 * 5, cutout.getByRowCol(1, 1), 0);
		assertEquals(10 + 2 * 9, cutout.getByRowCol(2, 2), 0);
	}

	@Test
	public void fitsWriterMainCopiesImagesAndTables() throws Exception {
		// main resolves names against the working directory
		String in = "target/FitsWriterTest-in.fit";
		String out = "target/FitsWriterTest-out.fit";
		new File(out).delete();
		PixeledImage pi = new PixeledImage(pixels(4, 3));
		RowListStarTable table = new RowListStarTable(new ColumnInfo[] {new ColumnInfo("x", Double.class, null)});
		table.addRow(new Object[] {1.5});
		table.setParameter(new DescribedValue(new DefaultValueInfo("CLBRTYPE", Integer.class, null), 2));
		LinkedList<Object> objects = new LinkedList<Object>();
		objects.add(pi);
		objects.add(table);
		// The image and the table go into one file, and read returns them in that same order.
		ImageRepository.write(in, objects, FitsDataFormat.DOUBLE, true);

		FitsWriter.main(new String[] {in, out});

		LinkedList<Object> copied = ImageRepository.read(ImageRepository.getInputStream(out));
		assertEquals(2, copied.size());
		assertTrue(pi.equals((PixeledImage) copied.get(0), true, false, false));
		RowListStarTable t = (RowListStarTable) copied.get(1);
		assertEquals(1.5, t.getCell(0, 0));
		assertEquals(2, t.getParameterByName("CLBRTYPE").getValue());
	}

	/**
	 * Reads only the first HDU's header.
	 */
	private static Header header(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			return fits.readHDU().getHeader();
		}
	}

	/** CRPIX is shifted by the origin once per write, not once more for each earlier write. */
	@Test
	public void writingAnImageTwiceShiftsCrpixOnceAndArraysKeepTheirFormat() throws Exception {
		ImageRepository ir = new ImageRepository(folder.getRoot().getPath());
		PixeledImage pi = new PixeledImage(new double[][] {{1, 2, 3}, {4, 5, 6}});
		pi.setRow0Col0(10, 100);
		pi.header.addValue("CRPIX1", 10.5, "");
		pi.header.addValue("CRPIX2", 20.5, "");
		ir.put("one.fit", pi, FitsDataFormat.FLOAT, true);
		ir.put("two.fit", pi, FitsDataFormat.FLOAT, true);
		Header two = header(new File(folder.getRoot(), "two.fit"));
		// The written CRPIX1 is 10.5 plus the column origin of 100, and CRPIX2 is 20.5 plus the
		// row origin of 10; the second write still adds the origin only once.
		assertEquals(110.5, two.getDoubleValue("CRPIX1"), 1e-9);
		assertEquals(30.5, two.getDoubleValue("CRPIX2"), 1e-9);
		// The shift goes only into the file: the header in memory keeps 10.5.
		assertEquals(10.5, pi.header.getDoubleValue("CRPIX1"), 1e-9);

		File arrays = new File(folder.getRoot(), "arrays.fit");
		FitsWriter fitsWriter = new FitsWriter(arrays.getPath());
		fitsWriter.put(new Object[] {pi}, FitsDataFormat.DOUBLE);
		fitsWriter.close();
		// A BITPIX of -64 means 64-bit floats, as FitsDataFormat.DOUBLE asks for.
		assertEquals(-64, header(arrays).getIntValue("BITPIX"));
	}
}
