/*
 * Stores FITS images, FITS binary tables and a bit-packed compressed pixel format as files in one
 * working directory, and converts between those files and in-memory PixeledImage and
 * RowListStarTable objects. Instance methods resolve a bare file name against the directory and
 * pass the full path to static readers and writers, which also work on any path. Reading walks the
 * HDUs of a FITS stream in order and turns image and binary-table HDUs into objects; writing goes
 * through FitsWriter. After destroy the directory name is null, and the methods that check it then
 * throw Error.
 */
package gov.velvetro.eag.sim.repository.image;

import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;
import gov.velvetro.eag.sim.jzlib.ZStreamException;
import gov.velvetro.eag.sim.pixel.LookupTable;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.util.misc.CommandLine;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.ImageData;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.TableHDU;
import nom.tam.image.ImageTiler;
import nom.tam.util.BufferedDataOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.freehep.util.io.BitInputStream;
import org.freehep.util.io.BitOutputStream;

import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.ValueInfo;

public class ImageRepository {

	/**
	 * Directory against which every relative file name is resolved. destroy sets it to null, which
	 * is how the checking methods detect a destroyed repository.
	 */
	protected String repositoryName;
	/**
	 * Keeps the old directory name after destroy so that errors raised by later calls can still
	 * name it.
	 */
	private String destroyedRepositoryName;
	
	/**
	 * Selects the lossless stage that writeCompressed applies after the lookup-table step; each
	 * constant starts with no Huffman tree.
	 */
	public enum LosslessCompressionType {
		NONE(null),
		GZIP(null),
		ZLIB(null),
		BZIP2(null),
		HUFFMAN(null);
		private static final String huffmanMagicString = "CSHU";
		private static int huffmanMagicNumber = 0;
		static {
			// Packs the four characters into one int, first character in the highest byte: each
			// pass shifts the earlier bytes up by 8 bits and adds the next character code.
			for(int i = 0; i < 4; i++) {
				huffmanMagicNumber <<= 8;
				char c = huffmanMagicString.charAt(i);
				huffmanMagicNumber += (int)c;
			}
		}
		/**
		 * Enum constants are single shared instances, so a tree set on HUFFMAN is seen by every
		 * user of that constant until it is replaced.
		 */
		private HuffmanTree huffmanTree = null;
		LosslessCompressionType(HuffmanTree huffmanTree) {
			this.huffmanTree = huffmanTree;
		}
		public HuffmanTree getHuffmanTree() {
			return huffmanTree;
		}
		public void setHuffman(HuffmanTree huffmanTree) {
			// compareTo is zero only for the same constant, so every constant other than HUFFMAN
			// is rejected.
			if(compareTo(HUFFMAN)!=0) {
				throw new IllegalArgumentException("can only call setHuffman on HUFFMAN but this="+this);
			}
			this.huffmanTree = huffmanTree;
		}
		public static int getHuffmanMagicNumber() {
			return huffmanMagicNumber;
		}
	};
	
	public ImageRepository() {
		this("default");
	}
	/**
	 * The name "default", in any letter case, maps to a per-user directory under /tmp named from
	 * the user.name property; any other name is kept as given, so a relative name stays relative
	 * to the working directory.
	 */
	public ImageRepository(String repositoryName) {
		File f;
		if(repositoryName==null) {
			throw new Error("repository name is null");
		}
		if(repositoryName.equalsIgnoreCase("default")) {
			f = new File("/tmp/", "ImageRepository."+System.getProperty("user.name"));
			this.repositoryName = f.getAbsolutePath();
		} else {
			f = new File(repositoryName);
			this.repositoryName = repositoryName;
		}
		// Missing directories, parents included, are created; failure to create, read or write
		// throws Error, so construction either yields a usable directory or fails.
		if(!f.isDirectory()) {
			if(!f.mkdirs()) {
				throw new Error("ImageRepository:  can not create directory "+repositoryName);
			}
		}
		if(!f.canRead()) {
			throw new Error("ImageRepository:  can not read directory "+repositoryName);
		}
		if(!f.canWrite()) {
			throw new Error("ImageRepository:  can not write in directory "+repositoryName);
		}
		
	}

	/**
	 * Deletes each entry of the directory and then the directory itself, throwing Error at the
	 * first one that cannot be deleted; a second call throws because the name is already null.
	 */
	public void destroy() {
		if(repositoryName==null) {
			throw new Error("this repository has been destroyed:  "+destroyedRepositoryName);
		}
		File f = new File(repositoryName);
		// The name is cleared before any deletion, so the repository counts as destroyed even if a
		// delete fails partway.
		destroyedRepositoryName = repositoryName;
		repositoryName = null;
		File[] files = f.listFiles();
		for(int i = 0; i < files.length; i++) {
			if(!files[i].delete()) {
				throw new Error("can not delete "+files[i].getAbsolutePath());
			}
		}
		if(!f.delete()) {
			throw new Error("can not delete "+f.getAbsolutePath());
		}
	}

	/**
	 * Counts the directory entries and sums their lengths; the map holds exactly the keys nFiles
	 * and nBytes.
	 */
	public HashMap<String, Integer> inventory() {
		if(repositoryName==null) {
			throw new Error("this repository has been destroyed:  "+destroyedRepositoryName);
		}
		HashMap<String, Integer> retval = new HashMap<String,Integer>();
		File f = new File(repositoryName);
		int nFiles = 0;
		int nBytes = 0;
		File[] files = f.listFiles();
		for(int i = 0; i < files.length; i++) {
			nFiles++;
			nBytes += files[i].length();
		}
		retval.put("nFiles", new Integer(nFiles));
		retval.put("nBytes", new Integer(nBytes));
		return retval;
	}

	/**
	 * Returns bare entry names, not paths, in String sort order, so the list is stable between
	 * calls.
	 */
	public ArrayList<String> getFileNames() {
		ArrayList<String> retval = new ArrayList<String>();
		File f = new File(repositoryName);
		File[] files = f.listFiles();
		for(File file : files) {
			retval.add(file.getName());
		}
		Collections.sort(retval);
		return retval;
	}
	/*
	 * Return whether fileName exists in the repository
	 */
	public boolean exists(String fileName) {
		File file = new File(repositoryName, fileName);
		return file.exists();
	}
	
	/**
	 * Flushes before closing and turns any IOException into Error, so callers need no try block.
	 */
	public static void flushAndClose(BufferedDataOutputStream out) throws Error {
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Opens a raw stream on a repository file. With destructive false an existing file is refused;
	 * with true, FileOutputStream truncates it.
	 */
	public BufferedDataOutputStream getBufferedDataOutputStream(String fileName, boolean destructive) throws Error {
		if(repositoryName==null) {
			throw new Error("this repository has been destroyed:  "+destroyedRepositoryName);
		}
		File f = new File(repositoryName, fileName);
		String fullFileName = f.getAbsolutePath();
		if(f.exists() && !destructive) {
			throw new Error(fullFileName+" already exists");
		}
		// Checked separately so that an existing read-only file gives a clear message even when
		// overwriting is allowed.
		if(f.exists() && !f.canWrite()) {
			throw new Error(fullFileName+" can not write");
		}
		BufferedDataOutputStream retval;
		try {
			retval = new BufferedDataOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			throw new Error(e);
		}
		return retval;
	}
	
	/**
	 * A negative index asks read for every HDU.
	 */
	public LinkedList<Object> get(String databaseUrl) {
		return get(databaseUrl, -1);
	}
	/**
	 * Resolves the name in the repository, opens it with any .gz or .ZIP filter that its suffix
	 * selects, and reads it; any Exception along the way is rethrown wrapped in Error.
	 */
	public LinkedList<Object> get(String fileName, int iHdu) {
		try {
			if(repositoryName==null) {
				throw new Error("this repository has been destroyed:  "+destroyedRepositoryName);
			}
			String fullFileName = getFullFileName(fileName);
			InputStream is = getInputStream(fullFileName);
			LinkedList<Object> retval = read(is, iHdu);
			return retval;
		} catch(Exception e) {
			throw new Error(e);
		}
	}
	public String getFullFileName(String fileName) {
		File f = new File(repositoryName, fileName);
		String fullFileName = f.getAbsolutePath();
		return fullFileName;
	}
	
	/*
	 * Read the hdu-s of the FITS data in inputStream.
	 * Image hdu-s become PixeledImage objects, binary table hdu-s become
	 * RowListStarTable objects carrying the primary header values as parameters.
	 * A negative iHdu reads all hdu-s; otherwise only the hdu with that index is returned.
	 */
	public static LinkedList<Object> read(InputStream inputStream) {
		return read(inputStream, -1);
	}

	/**
	 * Counted HDUs are numbered from 0 in file order. When iHdu is 0 or more, only the counted HDU
	 * with that number is converted and the loop stops right after it, so the list holds at most
	 * one element. When iHdu is negative, every counted HDU is converted in order.
	 */
	public static LinkedList<Object> read(InputStream inputStream, int iHdu) {
		Header primaryHeader = null;
		Fits fits;
		LinkedList<Object> retVal = new LinkedList<Object>();
		try {
			fits = new Fits(inputStream);
		} catch (FitsException e1) {
			throw new IllegalArgumentException("trouble with inputStream="+inputStream, e1);
		}
		// Number of the current counted HDU; raised at the end of each pass unless the loop breaks
		// first.
		int iHduCurrent = 0;
		BasicHDU hdu = null;
		HDU_LOOP:while(true) {
			try {
				hdu = fits.readHDU();
			} catch (IOException e) {
				// The reader signals the end of the stream with IOException, so that exception
				// ends the loop instead of raising an error.
				break HDU_LOOP;  // we have read all the hdu-s
			} catch (FitsException e) {
				throw new Error(" In ImageRepository:  FitsException caught: ", e);
			}
			if(hdu==null) {
				break HDU_LOOP;
			}
			// The first HDU read, whatever its type, supplies the header whose cards are copied
			// onto every binary table as parameters.
			if(primaryHeader==null) {
				primaryHeader = hdu.getHeader();
			}
			if(hdu instanceof ImageHDU ) {
				Header headerHdu = hdu.getHeader();
				// An image HDU lacking NAXIS1 or NAXIS2 is skipped, and the decrement cancels the
				// increment at the end of the pass. Example: a primary HDU with no axes followed
				// by a table gives the table index 0.
				if(
					!headerHdu.containsKey("NAXIS1")
						||
					!headerHdu.containsKey("NAXIS2") 
				) {
					// an image hdu without two axes is not counted
					iHduCurrent--;  // decrement to account for no-op
				} else {
					// Not the requested HDU: nothing is converted, but the index still advances.
					if(iHdu>=0 && iHdu!=iHduCurrent) {
						// do nothing
					} else {
						int ndim1 = headerHdu.getIntValue("NAXIS1");
						int ndim2 = headerHdu.getIntValue("NAXIS2");
						// Every branch below replaces this array with one sized from the data
						// itself, so the header sizes only shape this first allocation.
						double[][] image = new double[ndim2][ndim1];
						ImageData imageData = new ImageData(hdu.getKernel());
						Object object = imageData.getData();
						if(object instanceof double[][]) {
							image = (double[][])object;
						} else if(object instanceof float[][]) {
							float[][] temp = (float[][])object;
							image = new double[temp.length][temp[0].length];
							for(int i = 0; i < temp.length; i++) {
								for(int j = 0; j < temp[0].length; j++) {
									image[i][j] = (double)temp[i][j];
								}
							}
						} else if(object instanceof short[][]) {
							// Signed 16-bit values are shifted up by 32768, so -32768 becomes 0
							// and 32767 becomes 65535; int, float and double data are copied
							// unchanged.
							short[][] temp = (short[][])object;
							image = new double[temp.length][temp[0].length];
							for(int i = 0; i < temp.length; i++) {
								for(int j = 0; j < temp[0].length; j++) {
									image[i][j] =
										(double)temp[i][j] + (double)Short.MAX_VALUE + 1;
								}
							}
						} else if(object instanceof int[][]) {
							int[][] temp = (int[][])object;
							image = new double[temp.length][temp[0].length];
							for(int i = 0; i < temp.length; i++) {
								for(int j = 0; j < temp[0].length; j++) {
									image[i][j] = (double)(temp[i][j]);
								}
							}
						} else {
							throw new Error("implement conversion for class="+object.getClass());
						}
						PixeledImage pi = new PixeledImage(image);
						// from the hdu, parse the header to get the parameters describing
						// the PixeledImage, and then delete them from the header.
						Iterator it = headerHdu.iterator();
						// PIROW0 and PICOL0 give the image origin; a missing card or one that is
						// not an integer leaves that coordinate at 0.
						int row0 = 0;
						int col0 = 0;
						while(it.hasNext()) {
							HeaderCard headerCard = (HeaderCard)it.next();
							// Every card except END is copied into the image's own header, so
							// keywords written with the image come back when it is read.
							if(!headerCard.toString().startsWith("END                                              ")) {
								pi.header.addLine(headerCard);
								if(headerCard.isKeyValuePair()) {
									if(headerCard.getKey().equalsIgnoreCase("PIROW0")) {
										try {
											row0 = Integer.parseInt(headerCard.getValue());
										} catch (NumberFormatException e) {
											// ignore
										}
									}
									if(headerCard.getKey().equalsIgnoreCase("PICOL0")) {
										try {
											col0 = Integer.parseInt(headerCard.getValue());
										} catch (NumberFormatException e) {
											// ignore
										}
									}
								}
							}
						}
						pi.setRow0Col0(row0, col0);
						// These structural keywords describe the FITS layout, not the image, so
						// they are removed after copying and the header keeps only descriptive
						// cards.
						String[] keys = {
							"SIMPLE", "BITPIX", "NAXIS"	, "NAXIS1", "NAXIS2", "EXTEND", "XTENSION", "PCOUNT",
							"GCOUNT", "END" 
						};
						for(String key: keys) {
							pi.header.deleteKey(key);
						}
						
						retVal.add(pi);
						// The single requested HDU has been converted, so reading stops here.
						if(iHdu>=0) {
							break HDU_LOOP;
						}
					}
				}
			} else if(hdu instanceof BinaryTableHDU) {
				if(iHdu>=0 && iHdu!=iHduCurrent) {
					// do nothing
				} else {
					// Copies every row into a RowListStarTable held in memory; an IOException on
					// any row becomes Error.
					FitsStarTableEag fst = new FitsStarTableEag((TableHDU)hdu);
					RowListStarTable rlst = new RowListStarTable(fst);
					for(long row = 0; row < fst.getRowCount(); row++) {
						try {
							rlst.addRow(fst.getRow(row));
						} catch (IOException e) {
							throw new Error(e);
						}
					}
					
					// Each key-value card of the primary header that doNotIgnore accepts becomes a
					// table parameter; string cards stay String.
					Iterator it = primaryHeader.iterator();
					while(it.hasNext()) {
						HeaderCard headerCard = (HeaderCard)it.next();
						String key = headerCard.getKey();
						if(!doNotIgnore(key) || !headerCard.isKeyValuePair()) continue;
						String v = headerCard.getValue();
						ValueInfo valueInfo;
						Object object;
						if(headerCard.isStringValue()) {
							valueInfo = new DefaultValueInfo(key, String.class);
							object = v;
						} else {
							if(v.equals("T") || v.equals("F")) {
								// Logical values become Integer: "FT".indexOf maps F to 0 and T to
								// 1.
								int vv = "FT".indexOf(v);
								valueInfo = new DefaultValueInfo(key, Integer.class);
								object = new Integer(vv);
							} else {
								valueInfo = new DefaultValueInfo(key, Double.class);
								// Any other value is parsed as a number, so a card holding 2.5
								// becomes the Double 2.5.
								object = new Double(v);
							}
						}
						DescribedValue describedValue = new DescribedValue(valueInfo, object);
						rlst.setParameter(describedValue);
						
					}
					retVal.add(rlst);
					if(iHdu>=0) {
						break HDU_LOOP;
					}
					
				}
			} else {
				// Only image and binary-table HDUs are handled; any other HDU type stops reading
				// with Error.
				throw new Error("can not convert from "+hdu.getClass());
			}
			// Reached for converted, skipped and unrequested HDUs alike, so every counted HDU
			// advances the index by one.
			iHduCurrent++;
		}
		return retVal;
	}
	
	/**
	 * Rejects keys that start with any of the listed words, ignoring case, so NAXIS1 and NAXIS2
	 * are also rejected through the NAXIS prefix.
	 */
	private static boolean doNotIgnore(String key) {
		String[] ignoreds = new String[]{"SIMPLE","BITPIX", "EXTEND", "COMMENT", "END", "NAXIS", "HISTORY"};
		for(String ignored:ignoreds) {
			if(key.toUpperCase().startsWith(ignored)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Return the RowListStarTable read from hdu number iRlst (starting at 0) of inputStream.
	 */
	public static RowListStarTable readRlst(InputStream is, int iRlst) {
		// iRlst is passed as the HDU index, so it counts image HDUs as well as tables; an empty
		// result throws Error.
		LinkedList<Object> list = read(is, iRlst);
		if(list.size()==0) {
			throw new Error("list size is zero");
		}
		RowListStarTable rlst = (RowListStarTable) list.get(0);
		return rlst;
	}

	/**
	 * Opens the file itself, with no decompression filter, reads the HDU and closes the stream
	 * afterwards.
	 */
	public static RowListStarTable readRlst(String inputFileName, int iRlst) {
		InputStream is;
		try {
			is = new FileInputStream(inputFileName);
		} catch (FileNotFoundException e) {
			throw new Error(e);
		}
		LinkedList<Object> list = read(is, iRlst);
		RowListStarTable rlst = (RowListStarTable) list.get(0);
		try {
			is.close();
		} catch (IOException e) {
			throw new Error(e);
		}
		return rlst;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/*
	 * Return the zeroth PixeledImage that can be decoded from inputStream
	 */
	public static PixeledImage readPixeledImage(InputStream is) {
		return readPixeledImage(is, 0);
	}

	public static PixeledImage readPixeledImage(InputStream is, int iHdu) {
		LinkedList<Object> list = read(is, iHdu);
		PixeledImage retval = null;
		// Returns null unless the list holds exactly one object, for example when no counted HDU
		// has the requested index.
		if(list.size()==1) {
			retval = (PixeledImage)list.get(0);
		}
		return retval;
	}

	public static PixeledImage readPixeledImage(String fullFileName) {
		return readPixeledImage(getInputStream(fullFileName));
	}
	public static PixeledImage readPixeledImage(String fullFileName, int iHdu) {
		return readPixeledImage(getInputStream(fullFileName), iHdu);
	}

	public PixeledImage getPixeledImage(String fileName) {
		return getPixeledImage(fileName, 0);
	}
	/**
	 * The shorter overload passes index 0, the first counted HDU.
	 */
	public PixeledImage getPixeledImage(String fileName, int iHdu) {
		String fullFileName = getFullFileName(fileName);
		InputStream is = getInputStream(fullFileName);
		return readPixeledImage(is, iHdu);
	}

	/**
	 * @return an inputStream -- possibly an inputstream with a gzip or zip filter
	 */
	public static InputStream getInputStream(String fullFileName) {
		InputStream retval;
		try {
			retval = new FileInputStream(new File(fullFileName));
			// The filter is chosen by suffix alone and case-sensitively: a name ending in ".gz" is
			// gunzipped, one ending in ".ZIP" is unzipped, and any other file is read raw.
			if(fullFileName.endsWith(".gz")) {
				try {
					// GZIPInputStream reads the gzip header at construction, so a file with the
					// suffix but no such header fails here with Error.
					retval = new GZIPInputStream(retval);
				} catch (IOException e) {
					throw new Error(e);
				}
			} else if(fullFileName.endsWith(".ZIP")) {
				retval = new ZipInputStream(retval);
			}
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException(
				" can not get FileInputStream for fullFileName="
					+fullFileName, e
			);
		}
		return retval;
	}

	/**
	 * Reads a repository file as text with no decompression; a missing file throws Error.
	 */
	public BufferedReader getBufferedReader(String fileName) {
		BufferedReader retval;
		File file = new File(repositoryName, fileName);
		try {
			retval = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new Error(e);
		}
		return retval;
	}

	/**
	 * Writes one image as DOUBLE data and overwrites any existing file.
	 */
	public static void write(String outputFileName, PixeledImage pixeledImage) {
		write(outputFileName, pixeledImage, FitsDataFormat.DOUBLE, true);
	}
	/**
	 * Opens a FitsWriter on the path, adds the image in the given data format and closes the
	 * writer, which completes the file.
	 */
	public static void write(String outputFileName, PixeledImage pixeledImage, FitsDataFormat fitsDataFormat, boolean destructive) {
		try {
			FitsWriter fitsWriter = new FitsWriter(outputFileName, destructive);
			fitsWriter.put(pixeledImage, fitsDataFormat);
			fitsWriter.close();
		} catch (IOException e) {
			throw new Error(e);
		}
		
	}

	public static void write(String outputFileName, Object object, boolean destructive) {
		try {
			FitsWriter fitsWriter = new FitsWriter(outputFileName, destructive);
			fitsWriter.put(object);
			fitsWriter.close();
		} catch (IOException e) {
			throw new Error(e);
		}
		
	}

	/**
	 * Each object becomes a further HDU of the same file, in iteration order, all with the same
	 * data format.
	 */
	public static void write(String outputFileName, Iterable<Object> objects, FitsDataFormat fitsDataFormat, boolean destructive) {
		try {
			FitsWriter fitsWriter = new FitsWriter(outputFileName, destructive);
			for(Object object: objects) {
				fitsWriter.put(object, fitsDataFormat);
			}
			fitsWriter.close();
		} catch (IOException e) {
			throw new Error(e);
		}
		
	}


	/**
	 * Each put resolves fileName inside the repository and calls the matching static write; the
	 * two-argument form always overwrites.
	 */
	public void put(String fileName, PixeledImage pixeledImage, FitsDataFormat fitsDataFormat, boolean destructive) {
		write(new File(repositoryName, fileName).getAbsolutePath(), pixeledImage, fitsDataFormat, destructive);
	}
	public void put(String fileName, Object object, boolean destructive) {
		write(new File(repositoryName, fileName).getAbsolutePath(), object, destructive);
	}
	public void put(String fileName, Object object) {
		write(new File(repositoryName, fileName).getAbsolutePath(), object, true);
	}

	public void put(String fileName, Iterable<Object> objects, FitsDataFormat fitsDataFormat, boolean destructive) {
		write(new File(repositoryName, fileName).getAbsolutePath(), objects, fitsDataFormat, destructive);
	}

	/**
	 * Returns an open writer; the caller adds HDUs and must close it to finish the file.
	 */
	public FitsWriter getFitsWriter(String fileName, boolean destructive) {
		FitsWriter retval;
		try {
			retval = new FitsWriter(new File(repositoryName, fileName).getAbsolutePath(), destructive);
		} catch (IOException e) {
			throw new Error(e);
		}
		return retval;
	}

	/**
	 * @return true iff verification returns 0
	 */
	public boolean fitsverify(String fileName) {
		String file = new File(repositoryName, fileName).getAbsolutePath();
		// Runs the external fitsverify program on the full path and reports true only when its
		// exit status is 0.
		int iretval = CommandLine.run("fitsverify "+file);
		boolean retval = iretval==0;
		return retval;
	}

	/**
	 * iRlst counts HDUs in the same way as read.
	 */
	public RowListStarTable getRlst(String fileName, int iRlst) {
		String fullFileName = getFullFileName(fileName);
		InputStream is = getInputStream(fullFileName);
		return readRlst(is, iRlst);
	}

	/**
	 * Writes the image as PNG to the path exactly as given, outside the repository; an IOException
	 * becomes Error.
	 */
	public static void toPng(String outputFileName, BufferedImage bufferedImage) {
		File file = new File(outputFileName);
		try {
			ImageIO.write(bufferedImage, "png", file);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * @return sub-set of the image in fileName according to the cutout parameters
	 */
	public static PixeledImage getPixeledImage(String fileName, int nRow, int nCol, int row0, int col0) {
		Fits fits;
		try {
			// Only the first HDU of the file is read, and it is cast to an image HDU.
			fits = new Fits(fileName);
		} catch (FitsException e) {
			throw new Error("trouble opening fileName="+fileName, e);
		}
		ImageHDU hdu;
		Object img;
		try {
			hdu = (ImageHDU)fits.readHDU();
			ImageTiler tiler = hdu.getTiler();
			int nAxis1 = hdu.getHeader().getIntValue("NAXIS1");
			int nAxis2 = hdu.getHeader().getIntValue("NAXIS2");
			// The tile size is capped at the axis lengths, so asking for 500 columns of a
			// 400-column image yields 400.
			nCol = Math.min(nCol, nAxis1);
			nRow = Math.min(nRow, nAxis2);
			// Corner and size are given row first, and the tiler returns one flat array in
			// row-major order.
			img = tiler.getTile(new int[]{row0, col0}, new int[]{nRow, nCol});
		} catch (FitsException e) {
			throw new Error(e);
		} catch (IOException e) {
			throw new Error(e);
		}
		double pix[][] = new double[nRow][nCol];
		if(img instanceof double[]) {
			double[] array = (double[])img;
			for(int r = 0; r < nRow; r++) {
				for(int c = 0; c < nCol; c++) {
					// Element (r, c) sits at r*nCol+c: with nCol 5, row 2 column 3 is element 13.
					double value = array[r*nCol+c];
					pix[r][c] = value;
				}
			}
		} else if(img instanceof float[]) {
			float[] array = (float[])img;
			for(int r = 0; r < nRow; r++) {
				for(int c = 0; c < nCol; c++) {
					double value = array[r*nCol+c];
					pix[r][c] = value;
				}
			}
		} else if(img instanceof short[]) {
			// Only short data is scaled, giving bzero + bscale*value; double and float values are
			// copied as stored.
			double bzero = hdu.getBZero();
			double bscale = hdu.getBScale();
			short[] array = (short[])img;
			for(int r = 0; r < nRow; r++) {
				for(int c = 0; c < nCol; c++) {
					double value = array[r*nCol+c];
					pix[r][c] = bzero + bscale*value;
				}
			}
		} else {
			throw new Error("can not deal with img="+img);
		}
		PixeledImage pi = new PixeledImage(pix);
		// The origin records where the cutout lies within the full image.
		pi.setRow0Col0(row0, col0);
		return pi;
	}

	/**
	 * Same cutout read, with fileName resolved inside the repository.
	 */
	public PixeledImage readPixeledImage(String fileName, int nRow, int nCol, int row0, int col0) {
		return getPixeledImage(getFullFileName(fileName), nRow, nCol, row0, col0);
	}

	/**
	 * Writes the row and column counts as two unsigned 16-bit numbers, then each pixel in row
	 * order as its lookup-table code. Except for HUFFMAN, codes are packed at getNBits bits each
	 * into a bit stream, passed through GZIP, ZLIB at level 9 or BZIP2 as chosen; HUFFMAN sends
	 * the counts and codes to a HuffmanOutputStream. readCompressed reverses this and needs a
	 * lookup table with the same bit count.
	 */
	public void writeCompressed(
		String fileName, 
		LookupTable lookupTable,
		LosslessCompressionType losslessCompressionType,
		double[][] pixels
	) throws IOException {
		FileOutputStream fos = new FileOutputStream(getFullFileName(fileName));
		OutputStream os = fos;
		// For NONE the bit stream writes straight to the file; each compressing case replaces both
		// streams.
		BitOutputStream bos = new BitOutputStream(os);
		switch(losslessCompressionType) {
			case GZIP:
				os = new GZIPOutputStream(fos);
				bos = new BitOutputStream(os);
				break;
			case ZLIB:
				os = new ZOutputStream(fos, 9);
				bos = new BitOutputStream(os);
				break;
			case BZIP2:
				os = new CBZip2OutputStream(fos);
				bos = new BitOutputStream(os);
				break;
			case HUFFMAN:
				os = new HuffmanOutputStream(fos, losslessCompressionType);
				break;
			default:
				break;
		}
		int[] nrcs = new int[]{pixels.length, pixels[0].length};
		for(int nrc: nrcs) {
			switch(losslessCompressionType) {
				case HUFFMAN:
					((HuffmanOutputStream)os).writeInteger(nrc);
					break;
				default:
					// Writes the low 16 bits, most significant first, so 5 becomes
					// 0000000000000101; a count above 65535 keeps only its low 16 bits.
					for(int ibit = 16; ibit > 0; ibit--) {
						boolean bit = ((nrc & (1<<(ibit-1))) != 0);
						bos.writeBitFlag(bit);
					}
					break;
			}
		}
		for(int i = 0; i < pixels.length; i++) {
			for(int j = 0; j < pixels[0].length; j++) {
				// The column count comes from row 0, so every row is expected to have that length.
				long value = lookupTable.compress(pixels[i][j]);
				switch(losslessCompressionType) {
					case HUFFMAN:
						((HuffmanOutputStream)os).encode(value);
						break;
					default:
						bos.writeUBits(value, lookupTable.getNBits());
						break;
				}
			}
		}
		// Closing the outermost stream of the chain finishes both the compressor and the file.
		switch(losslessCompressionType) {
			case HUFFMAN:
				os.close();
				break;
			default:
				bos.close();
				break;
		}
	}

	/**
	 * Finds the compression type from the file contents, reads the two 16-bit counts, then
	 * nrow*ncol codes in row order, mapping each back to a pixel value through the lookup table.
	 */
	public double[][] readCompressed(
		String fileName, 
		LookupTable lookupTable
	) throws IOException {
		String fullFileName = getFullFileName(fileName);
		FileInputStream fis = new FileInputStream(getFullFileName(fileName));
		InputStream is = fis;
		BitInputStream bis = new BitInputStream(is);
		// The type probe opens the file on its own streams, so the streams set up below still read
		// from the start through fis.
		LosslessCompressionType losslessCompressionType = detectLosslessCompressionType(fullFileName);
		switch(losslessCompressionType) {
			case GZIP:
				is = new GZIPInputStream(fis);
				bis = new BitInputStream(is);
				break;
			case ZLIB:
				is = new ZInputStream(fis);
				bis = new BitInputStream(is);
				break;
			case BZIP2:
				is = new CBZip2InputStream(fis);
				bis = new BitInputStream(is);
				break;
			case HUFFMAN:
				is = new HuffmanInputStream(fis);
				break;
			default:
				break;
		}
		int[] temp = new int[2];
		for(int irc = 0; irc < 2; irc++) {
			switch(losslessCompressionType) {
				case HUFFMAN:
					temp[irc] = ((HuffmanInputStream)is).readInteger();
					break;
				default:
					temp[irc] = 0;
					// Rebuilds each count by shifting left and adding each bit, so bits ending in
					// 1, 0, 1 give 5.
					for(int ibit = 16; ibit > 0; ibit--) {
						temp[irc] = (temp[irc]<<1);
						boolean bit = bis.readBitFlag();
						if(bit) {
							temp[irc]++;
						}
					}
					break;
			}
		}
		int nrow = temp[0];
		int ncol = temp[1];
		// Counts above 10000 are refused before allocation, which bounds the array at 10000 by
		// 10000 doubles.
		if(nrow > 10000 || ncol > 10000) {
			throw new IllegalArgumentException("nrow="+nrow+" ncol="+ncol);
		}
		double[][] pixels = new double[nrow][ncol];
		for(int i = 0; i < pixels.length; i++) {
			for(int j = 0; j < pixels[0].length; j++) {
				long compressed;
				double value;
				switch(losslessCompressionType) {
					case HUFFMAN:
						compressed = ((HuffmanInputStream)is).read();
						break;
					default:
						compressed = bis.readUBits(lookupTable.getNBits());
						break;
				}
				// The code is narrowed to int before restore maps it back to a pixel value.
				value = lookupTable.restore((int)compressed);
				pixels[i][j] = value;
			}
		}
		return pixels;
	}
	/**
	 * Probes in the order GZIP, ZLIB, BZIP2, HUFFMAN, each on its own FileInputStream opened at
	 * the start of the file, and returns the first type whose probe succeeds, or NONE when all
	 * four fail.
	 */
	private LosslessCompressionType detectLosslessCompressionType(String fullFileName) throws FileNotFoundException {
		try {
			FileInputStream fis = new FileInputStream(fullFileName);
			// The GZIP constructor reads and checks the header and throws IOException when it is
			// absent.
			new GZIPInputStream(fis);
			return LosslessCompressionType.GZIP;
		} catch (IOException e) {
			// not GZIP
		}
		try {
			FileInputStream fis = new FileInputStream(fullFileName);
			InputStream is = new ZInputStream(fis);
			BitInputStream bis = new BitInputStream(is);
			// zlib stream does not contain a magic string.
			// we will attempt to decode the first 16 bits,
			// and if we fail an exception will be thrown.
			bis.readUBits(16);
			return LosslessCompressionType.ZLIB;
		} catch (ZStreamException e) {
			// not ZLIB
		} catch (IOException e) {
			// not ZLIB
		}
		try {
			FileInputStream fis = new FileInputStream(fullFileName);
			// Opening a BZIP2 stream reads its header; both IOException and NullPointerException
			// count as not BZIP2.
			new CBZip2InputStream(fis);
			return LosslessCompressionType.BZIP2;
		} catch (NullPointerException | IOException e) {
			// not BZIP2
		}
		try {
			FileInputStream fis = new FileInputStream(fullFileName);
			// Other content is recognised as not HUFFMAN only by the HuffmanInputStream
			// constructor throwing IOException.
			new HuffmanInputStream(fis);
			return LosslessCompressionType.HUFFMAN;
		} catch (StreamCorruptedException e) {
			// not HUFFMAN
		} catch (IOException e) {
			// not HUFFMAN
		}
		// A file that no probe accepts is read as raw bit-packed codes.
		return LosslessCompressionType.NONE;
	}
	
}
