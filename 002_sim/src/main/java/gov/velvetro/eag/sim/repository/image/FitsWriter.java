package gov.velvetro.eag.sim.repository.image;

import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledMask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Data;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.fits.ImageData;
import nom.tam.fits.ImageHDU;
import nom.tam.util.BufferedFile;

import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.RowSequence;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.jdbc.JDBCStarTable;

/**
 * Appends HDUs to one FITS file in call order, and the first HDU written becomes the primary one.
 * For a ".gz" name the data is written uncompressed and compressed only in close().
 */
public class FitsWriter {

	private BufferedFile bf;
	/**
	 * Every put variant that writes clears this, so only one HDU is ever marked primary.
	 */
	private boolean isFirst = true;

	private String baseFileName;

	private String suffix = "";
	
	
	/** 
	 * write in Flexible Image Transfer System format 
	 * @param fileName the FITS  file to write
	 * @throws IOException 
	 */
	public FitsWriter(String fileName) throws IOException {
		this(fileName,true);
	}
	
	/**
	 * @param fileName
	 * @param overwrite set to true if it is OK to overwrite the fileName
	 * @throws IOException
	 */
	public FitsWriter(String fileName,boolean overwrite) throws IOException {
		// Without overwrite, an existing file is refused before anything is opened.
		if (!overwrite) {
			File file = new File(fileName);
			if (file.exists()) 
				throw new Error(fileName + " already exists");
		}
		init(fileName);
	}

	private void init(String fileName) throws IOException {
		// For example, "a.fits.gz" gives baseFileName "a.fits" and suffix ".gz".
		if (fileName.endsWith(".gz")) {
			suffix = ".gz";
			baseFileName = fileName.substring(0,fileName.length()-3);
		}
		else {
			baseFileName = fileName;
		}
		// "rw" keeps an existing file's bytes. close() cuts the length at the file pointer, so the
		// tail of an older, longer file is dropped.
		bf = new BufferedFile(baseFileName,"rw");
	}
	
	
	
	/** 
	 * write to the file which is in FITS format.
	 * No compression is done; the FITS data format is set to float.
	 * @param pixeledImage the PixeledImage to write to the file
	 */
	public void put(PixeledImage pixeledImage) {
		put(pixeledImage,FitsDataFormat.FLOAT);
	}
	
	/** write a mask file (which is a funny kind of PixeledImage) to a FITS file */
	public void put(PixeledMask pixeledMask) {
		// Each 16-bit slice of the mask values goes to its own USHORT HDU, lowest bits first.
		// PIXMASK records the shift needed to rebuild the full value.
		BigInteger twoSixteenth = BigInteger.ONE.shiftLeft(16);
		int minByteLength = pixeledMask.getMinByteLength();
		// For example, a minByteLength of 3 gives 1+1=2 HDUs, covering bits 0 to 31.
		int nHdu =  1 + minByteLength / 2;
		for (int iHdu=0;iHdu<nHdu;iHdu++) {
			PixeledImage pi = new PixeledImage(pixeledMask.getRowCount(),pixeledMask.getColumnCount());
			pi.setRow0Col0(pixeledMask.getRow0(), pixeledMask.getCol0());
			for (int row=pi.getRowMin();row<pi.getRowMax();row++) {
				for (int col=pi.getColumnMin();col<pi.getColumnMax();col++) {
					// The remainder keeps each slice in 0..65535, which is exactly the USHORT
					// range, so no clipping occurs.
					BigInteger value = pixeledMask.getByRowCol(row, col).shiftRight(16*iHdu).remainder(twoSixteenth);
					pi.setByRowCol(row, col, value.doubleValue());
				}
			}
			try {
				pi.header.addValue("PIXMASK", 16*iHdu, "these are mask bits, shift left this many bits");
			} catch (HeaderCardException e) {
				throw new Error(e);
			}
			this.put(pi,FitsDataFormat.USHORT);
		}
	}

	/** 
	 * write to the file which is in FITS format.
	 * The compress will not be done.
	 * @param pixeledImage the PixeledImage to write to the file
	 * @param fitsDataFormat
	 */
	public void put(PixeledImage pixeledImage,FitsDataFormat fitsDataFormat) {
		try {
			Data data;
			int bitpix = fitsDataFormat.getBitpix();
			// Only these three BITPIX codes have pixel converters. Any other format throws Error.
			if (bitpix == -64) {
				data = Fits.makeHDU(pixeledImage.getPix()).getData();
			}
			else if (bitpix == -32) {
				final float herePix[][] = pixeledImage.getPixAsFloat();
				data = Fits.makeHDU(herePix).getData();
			}
			else if (bitpix == 16) {
				data = Fits.makeHDU(pixeledImage.getPixAsUShort()).getData();
			}
			else {
				throw new Error("need to implement getPixAs method for bitpix="+bitpix);
			}
			Header header = getHeader(pixeledImage,fitsDataFormat);
			ImageHDU imageHDU = new ImageHDU(header,(ImageData)data);
			if (isFirst) {
				setPrimaryHDU(imageHDU,true);
				isFirst = false;
			}
			else {
				setPrimaryHDU(imageHDU,false);
			}
			// A checksum failure is only printed, and the HDU is still written.
			try {
				Fits.setChecksum(imageHDU);
			} catch (FitsException e) {
				e.printStackTrace();
			}
			imageHDU.write(bf);
		} catch (FitsException e) {
			throw new Error(e);
		} 
	}
	
	/**
	 * nom-tam-fits 1.15 keeps BasicHDU.setPrimaryHDU from callers; Fits.addHDU sets it, primary
	 * as the first HDU and an extension behind another.
	 */
	private static void setPrimaryHDU(BasicHDU<?> hdu, boolean isPrimary) throws FitsException {
		Fits fits = new Fits();
		if (!isPrimary) {
			fits.addHDU(BasicHDU.getDummyHDU());
		}
		fits.addHDU(hdu);
	}

	/** 
	 * write to a FITS file that is a Binary Table
	 * @param rlst RowList version of StarTable
	 */	
	public void put(StarTable rlst) {
		// FITS does not allow a binary table as the primary HDU, so an empty dummy primary is
		// written first when a table is the first thing put.
		if (isFirst) {
			BasicHDU dummyHDU = BasicHDU.getDummyHDU();
			try {
				setPrimaryHDU(dummyHDU,isFirst);
			} catch (FitsException e) {
				throw new Error(e);
			}
			try {
				dummyHDU.write(bf);
			} catch (FitsException e) {
				throw new Error(e);
			}
			isFirst = false;
			
		}
		FitsTableSerializerEag fts; 
		try {
			fts = new FitsTableSerializerEag(rlst);
		} catch (IOException e) {
			throw new Error(e);
		}
		try {
			fts.writeHeader(bf);
		} catch (IOException e) {
			throw new Error(e);
		}
		try {
			fts.writeData(bf);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Rereads every HDU of baseFileName, sets its checksum and writes it through bf, then closes
	 * bf itself. Call it instead of close(), not after it.
	 */
	public void makeCheckSum() throws IOException, FitsException {
		bf.flush();
		bf.setLength(bf.getFilePointer());
		bf.close();
		bf = new BufferedFile(baseFileName+".tmp","rw");
		File ff = new File(baseFileName);
		FileInputStream fis = new FileInputStream(ff);
		Fits ftf = new Fits(fis);
		int i=0;
		boolean inp=true;
		while (inp) {
			System.out.println(" read HDIU "+i); i++;
			BasicHDU hdui = ftf.readHDU();
			// readHDU returns null at the end of the stream.
			if (hdui==null)
				{ inp=false; break;}
			Fits.setChecksum(hdui);
			hdui.write(bf);
			System.gc();
		}
		System.out.println("number of HDUs="+i);
		fis.close();
		ff.delete();
		System.out.println(" replacing original file "+baseFileName);
		bf.flush();
		// Truncates at the last byte written, dropping any older content beyond it.
		bf.setLength(bf.getFilePointer());
		bf.close();
		File resF=new File(baseFileName+".tmp");
		File ff2=new File(baseFileName);
		resF.renameTo(ff2);
		
	}
	/**
	 * Actually write the file to disk.  Don't do anything in the FITS format that
	 * requires the file to not be closed yet until it's appended to the file,
	 * which is called from this method.
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Flush first so the file pointer reflects all buffered data. Then truncate so nothing
		// from an earlier, longer file remains.
		bf.flush();
		bf.setLength(bf.getFilePointer());
		bf.close();

		// Compression runs only after bf is closed, so the complete file is compressed.
		if (suffix.equals(".gz")) {
			gzip(baseFileName);
		}

	}
	
	
	/**
	 * Writes fileName+".gz" and deletes fileName once the compressed file is complete. Every I/O failure is
	 * rethrown as Error.
	 */
	public static void gzip(String fileName) {
	    FileInputStream in;
	    File inFile;
		try {
			in = new FileInputStream(fileName);
		    inFile = new File(fileName);
		} catch (FileNotFoundException e1) {
			throw new Error(e1);
		}
	    GZIPOutputStream out;
		try {
			out = new GZIPOutputStream(new FileOutputStream(fileName+".gz"));
		}  catch (FileNotFoundException e) {
			throw new Error(e);
		} catch (IOException e) {
			throw new Error(e);
		}
	    byte[] buffer = new byte[1024];
	    int len;
	    try {
			// read returns -1 at the end of the file, which stops the loop.
			while((len=in.read(buffer)) >= 0) {
			    out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			throw new Error(e);
		}
	    try {
			in.close();
		} catch (IOException e) {
			throw new Error(e);
		}
	    try {
			out.finish();
			out.close();
			inFile.delete();
		} catch (IOException e) {
			throw new Error(e);
		}

	}

	/**
	 * Copies repository objects from the input to the output file, starting with a primary header
	 * whose NEXTEND is the size of the first get result.
	 */
	public static void  main(String args[]) throws Exception {
	 	if (args.length != 2) {
			System.out.println("Usage:  gov.velvetro.eag.sim.repository.image.FitsWrite inputFileName outputFileName");
		}
	 	ImageRepository ir = new ImageRepository(".");
		String inputFileName = args[0];
		String outputFileName = args[1];
	 	FitsWriter fitsWriter = new FitsWriter(outputFileName);
	 	Header phdr = new Header();
	 	LinkedList<Object> objInRep = ir.get(inputFileName,0);
	 	int nToDo = objInRep.size();
	 	System.out.println("n to do ="+nToDo);
		try {
			phdr.addValue("SIMPLE", true, " confirm to FITS standard");
			phdr.addValue("BITPIX",(long) 8, "Bits per Pixel");
			phdr.addValue("EXTEND", true, " Fits dataset may contain extensions");
			phdr.addValue("NEXTEND", nToDo," Number of extentions");
		} catch (HeaderCardException e) {
			e.printStackTrace();
		}
	 	// Written first so it becomes the primary HDU, because put(Header) writes only when
	 	// nothing has been written yet.
	 	fitsWriter.put(phdr);
	 	int hduToKeep = 0;
	 	LinkedList<Object> objects;
	 	// Index 0 is fetched again here. The loop stops at the first empty result, and only
	 	// results holding exactly one object are written.
	 	do {
	 		objects = ir.get(inputFileName,hduToKeep);
	 		if (objects.size()== 1) {
	 			fitsWriter.put(objects.get(0));
	 		}
	 		hduToKeep +=1;
	 	} while (objects.size()>0);
	 	fitsWriter.close();
	 }

	public void put(Object object) {
		put(object,FitsDataFormat.FLOAT);
	}


	public void put(Object object,FitsDataFormat fitsDataFormat) {
		// PixeledMask is tested before PixeledImage, so an object of both types takes the
		// multi-HDU mask path.
		if (object instanceof Header) {
			put((Header)object);
		}
		else if (object instanceof PixeledMask) {
			put((PixeledMask)object);
		}
		else if (object instanceof PixeledImage) {
			put((PixeledImage)object,fitsDataFormat);
		}
		else if (object instanceof StarTable) {
			put((StarTable)object);
		}
		else if (object instanceof JDBCStarTable) {
			JDBCStarTable jdbcStarTable = (JDBCStarTable)object;
			RowListStarTable rlst = new RowListStarTable((JDBCStarTable)object);
			try {
				RowSequence rowSequence = jdbcStarTable.getRowSequence();
				while (rowSequence.next()) {
					rlst.addRow(rowSequence.getRow());
				}
			} catch (IOException e) {
				throw new Error(e);
			}
			put(rlst);
		}
		else if (object instanceof Iterable<?>) {
			for (Object thisOne : (Iterable<?>)object) {
				put(thisOne,fitsDataFormat);
			}
		}
		else if (object instanceof Object[]) {
			for (Object thisOne : (Object[])object) {
				put(thisOne,fitsDataFormat);
			}
		}
		else {
			// A null object fails here with NullPointerException from getClass().
			throw new Error("can only put PixeledImage or RowListStarTable or Iterable but this is "+object.getClass());
		}
	}



	/**
	 * Get nom.tam.fits.Header object compatible with this PixeledImage
	 * @param pi PixeledImage to Header 
	 * @param fitsDataFormat
	 * @return nom.tam.fits.Header
	 */
	public static Header getHeader(PixeledImage pi,FitsDataFormat fitsDataFormat) {
				// The structural cards come first, then the image's own cards, then PIROW0 and
				// PICOL0.
				Header retval = new Header();
				try {
					retval.addValue("BITPIX", fitsDataFormat.getBitpix(), "");
					retval.addValue("NAXIS", 2L, "Dimensionality");
					retval.addValue("NAXIS1", pi.getColumnCount(), "number of columns");
					retval.addValue("NAXIS2", pi.getRowCount(), "number of rows");
					retval.addValue("BZERO", fitsDataFormat.getBzero(), "");
					retval.addValue("BSCALE", fitsDataFormat.getBscale(), "");
				} catch (HeaderCardException e) {
					throw new Error(e);
				}
		HeaderCard headerCard;
		for (Iterator<?> iterator = pi.getHeader().iterator();iterator.hasNext();) {
			headerCard = (HeaderCard) iterator.next();
			if (headerCard == null)   // i don't know why this happens
				continue;
			if (headerCard.getKey() == null)  // this should never happen
				continue;
			// The reference pixel is shifted by the image origin: CRPIX1 10.5 with col0 100
			// becomes 110.5. A copy of the card is changed, so pi's header keeps its value.
			if (headerCard.getKey().equalsIgnoreCase("CRPIX1")) {
				double crpix1 = Double.parseDouble(headerCard.getValue());
				crpix1 += pi.getCol0();
				headerCard = shiftedCard(headerCard, crpix1);
			}
			if (headerCard.getKey().equalsIgnoreCase("CRPIX2")) {
				double crpix2 = Double.parseDouble(headerCard.getValue());
				crpix2 += pi.getRow0();
				headerCard = shiftedCard(headerCard, crpix2);
			}
			retval.addLine(headerCard);
		}
		try {
			retval.addValue("PIROW0", pi.getRow0(), "row0 for gov.velvetro.eag.sim.image.PixeledImage");
			retval.addValue("PICOL0", pi.getCol0(), "col0 for gov.velvetro.eag.sim.image.PixeledImage");
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
		return retval;
	}

	private static HeaderCard shiftedCard(HeaderCard card, double value) {
		try {
			HeaderCard copy = new HeaderCard(card.getKey(), value, card.getComment());
			copy.setValue(String.format("%f", (Double)value));
			return copy;
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
	}



	/**
	 * This takes effect only as the first HDU, when the cards are copied into an empty dummy
	 * primary. Later calls do nothing.
	 */
	public void put(Header header) {
		if (isFirst) {

			BasicHDU dummyHDU = BasicHDU.getDummyHDU();
			try {
				setPrimaryHDU(dummyHDU,isFirst);
			} catch (FitsException e) {
				throw new Error(e);
			}
			Iterator<?> it = header.iterator();
			Header phdr = dummyHDU.getHeader();
			HeaderCard line;
			while (it.hasNext()) {
				line = (HeaderCard) it.next();
				System.out.println("card: "+line.toString());
				phdr.addLine(line);
			}
			try {
				dummyHDU.write(bf);
			} catch (FitsException e) {
				throw new Error(e);
			}
			isFirst=false;
		}
	}


}
