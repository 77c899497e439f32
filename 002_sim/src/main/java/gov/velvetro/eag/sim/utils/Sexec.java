/*
 * Runs the external SExtractor program (`sex`) on a PixeledImage and reads back its catalog. The
 * constructor checks that `sex` is on the path, creates a `sexTest` working directory under the
 * image repository, and writes `default.sex`, `default.param`, `default.conv` and `default.nnw`
 * there from bundled resources. The `sex` map and `param` list mirror `default.sex` and
 * `default.param`: every setter edits the in-memory copy and then rewrites the file, so the files
 * on disk always match memory. `exec` writes the image, runs `sex` with `-c default.sex`, can turn
 * the segmentation check image into a region file, can then delete the working directory, and
 * returns the catalog name that `getRlst` parses. After `cleanup` the directory is gone, so later
 * setters or `exec` fail with an Error when they try to write into it.
 */
package gov.velvetro.eag.sim.utils;

import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.CommandLineStderrStdout;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

/**
 * This object provides a method to run SExtractor.
 * <P>
 * Basic usage is:
 * <P>
 * PixeledImage pi = new PixeledImage();
 * Sexec sexec = new Sexec();
 * sexec.exec(pi)
 *
 */

public class Sexec {
	
   /**
    * Column type lookup for `getRlst`, shared by all instances and filled on first use by
    * `getColumnClass`: `NUMBER` and `FLAGS` map to Integer, and any other name falls back to
    * Double.
    */
   private static HashMap<String,Class<?>> stringClass = null;

   /**
    * Config keyword to value. Parsed values keep every token after the keyword, each prefixed by
    * two spaces, so "DETECT_THRESH 1.5" is stored as "  1.5". Values set through `setSex(name,
    * value)` are stored exactly as given.
    */
   private HashMap<String,String> sex;
   /**
    * Output column lines, kept verbatim and in order. The size of this list is the number of
    * columns `getRlst` expects in a catalog.
    */
   private ArrayList<String> param;

   private String workingDir;
   
   private PixeledImage conv;

   private boolean cleanupWhenDone = true;

   /**
    * Path of the region file `exec` writes from the segmentation image; null skips that step.
    */
   private String segRegion = null;

   /**
    * The checks and writes run in a fixed order: the working directory must exist before
    * `createDefSex` and the other steps write into it, and `sex` must be initialised before any
    * `setSex(name, value)` call.
    */
   public Sexec() {
      String command = "which sex";
      String line = null;
      Process p;

      try {
         p = Runtime.getRuntime().exec(command);
      } catch (IOException e) {
         throw new Error(e);
      }
      BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));

      try {
         // Only the first line of `which` output is checked. If that line is missing or lacks
         // "sex", the whole JVM exits with -1 rather than throwing.
         if((line = is.readLine()) != null) {
            if(line.indexOf("sex") == -1) {
               System.out.println("sex command is not found -- exiting");
               System.exit(-1);
            }
         } else {
            System.out.println("command '"+command+"' return null");
            System.exit(-1);
         }
      }
      catch(IOException e) {
         throw new Error(e);
      }

      ImageRepository ir = new ImageRepository();
      // The directory name is fixed, so every instance shares the same `sexTest` directory and
      // overwrites its files.
      File tmpF = new File(ir.getRepositoryName(),"sexTest");
      this.workingDir = tmpF.getAbsolutePath();
      if(!tmpF.exists()) {
    	  if(!tmpF.mkdirs()) {
    		  throw new Error("can not create workingDir="+workingDir);
    	  }
      }
      // This is a relative resource name, so it resolves against this class's package.
      InputStream defaultSexStream = this.getClass().getResourceAsStream("sextractor/config/default.sex");
      this.createDefSex(defaultSexStream);
      
      InputStream defaultParamStream = this.getClass().getResourceAsStream("sextractor/config/default.param");
      this.createDefParam(defaultParamStream);

      this.setDefConv("default.conv");
      this.setNNW("default.nnw");
   }
   
   /**
    * Parses a config stream into `sex`. Lines starting with "#" are skipped, and so are lines with
    * fewer than two tokens. Because only a space separates tokens, a keyword followed by a tab
    * counts as one token and is dropped. Five file keywords are redirected into the working
    * directory, so `sex` reads the copies staged there; for example, "FILTER_NAME gauss.conv"
    * becomes workingDir + "/default.conv".
    */
   private void createDefSex(InputStream is) {
      String line = null;
      String parString = null;
      String key = null;
      this.sex = new HashMap<String,String>();
      
      BufferedReader is1 = new BufferedReader(new InputStreamReader(is));
      try {
         while((line = is1.readLine()) != null) {
            if(!line.startsWith("#")) {
               StringTokenizer st = new StringTokenizer(line," ");
               if(st.countTokens() >= 2) {
                  key = st.nextToken();
                  parString = "";
                  while(st.hasMoreTokens()) {
                     parString += ("  "+st.nextToken());
                  }
                  if(key.equalsIgnoreCase("PARAMETERS_NAME")) {
                     parString = this.workingDir + "/default.param";
                  }
                  if(key.equalsIgnoreCase("FILTER_NAME")) {
                     parString = this.workingDir + "/default.conv";
                  }
                  if(key.equalsIgnoreCase("FLAG_IMAGE")) {
                     parString = this.workingDir + "/flag.fits";
                  }
                  if(key.equalsIgnoreCase("STARNNW_NAME")) {
                     parString = this.workingDir + "/default.nnw";
                  }
                  if(key.equalsIgnoreCase("CHECKIMAGE_NAME")) {
                     parString = this.workingDir + "/check.fits";
                  }
                  this.sex.put(key,parString);
               }
            }
         }
      }
      catch(IOException e) {
    	  throw new Error(e);
      }
      this.writeConfFile("default.sex");
   }

   /**
    * Always writes workingDir/default.sex whatever `fn` holds, truncating the old file. Each line
    * is the keyword, a space, then the stored value, in HashMap order rather than input order.
    */
   private void writeConfFile(String fn) {
      String outline = null;
      PrintWriter os;
      try {
         os = new PrintWriter(new FileOutputStream(this.workingDir + "/default.sex"));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      Collection<String> keys = this.sex.keySet();
      Iterator<String> it = keys.iterator();
      while(it.hasNext()) {
         String nextKey = it.next();
         outline = nextKey + " " + this.sex.get(nextKey);
         os.println(outline);
      }
      os.close();
   }

   /**
    * Keeps each non-comment line that has at least one space-separated token, exactly as written,
    * trailing text included. Exact text matters because `setParam(name, boolean)` and `getParam`
    * compare whole lines.
    */
   private void createDefParam(InputStream is) {
      String line = null;

      this.param = new ArrayList<String>();

      BufferedReader is1 = new BufferedReader(new InputStreamReader(is));
      try {
         while((line = is1.readLine()) != null) {
            if(!line.startsWith("#")) {
               StringTokenizer st = new StringTokenizer(line," ");
               if(st.countTokens() >= 1) {
                  this.param.add(line);
               }
            }
         }
      }
      catch(IOException e) {
    	  throw new Error(e);
      }
      this.writeParFile("default.param");
   }

   /**
    * Always writes workingDir/default.param, one stored line per line, in list order.
    */
   private void writeParFile(String fn) {
      PrintWriter os;
      try {
         os = new PrintWriter(new FileOutputStream(this.workingDir + "/default.param"));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      Iterator<String> it = this.param.iterator();
      while(it.hasNext()) {
         String nextPar = it.next();
         os.println(nextPar);
      }
      os.close();
   }

   public void setCleanupWhenDone(boolean cleanupWhenDone) {
      this.cleanupWhenDone = cleanupWhenDone;
   }

   /**
    * 
    * @param inputstream An input stream pointing to a sextractor config file
    * @throws IOException
    */
   public void setSex(InputStream inputstream) throws IOException {
      String line = null;
      String parString = null;
      String key = null;
      this.sex = new HashMap<String,String>();
      String fn = this.workingDir + "default.sex";
      BufferedReader is = new BufferedReader(new InputStreamReader(inputstream));
      while((line = is.readLine()) != null) {
         if(!line.startsWith("#")) {
            StringTokenizer st = new StringTokenizer(line," ");
            if(st.countTokens() >= 2) {
               key = st.nextToken();
               parString = "";
               while(st.hasMoreTokens()) {
                  parString += ("  "+st.nextToken());
               }
               if(key.equalsIgnoreCase("PARAMETERS_NAME")) {
                  parString = this.workingDir + "/default.param";
               }
               if(key.equalsIgnoreCase("FILTER_NAME")) {
                  parString = this.workingDir + "/default.conv";
               }
               if(key.equalsIgnoreCase("FLAG_IMAGE")) {
                  parString = this.workingDir + "/flag.fits";
               }
               if(key.equalsIgnoreCase("STARNNW_NAME")) {
                  parString = this.workingDir + "/default.nnw";
               }
               if(key.equalsIgnoreCase("CHECKIMAGE_NAME")) {
                  parString = this.workingDir + "/check.fits";
               }
               this.sex.put(key,parString);
            }
         }
      }
      // `writeConfFile` always targets workingDir/default.sex, so the composed name does not
      // change where the file goes.
      this.writeConfFile(fn);
   }


   /**
    * Same parsing as the stream version, but it reads a file path. A missing file becomes an
    * Error, as does a read failure.
    */
   public void setSex(String fn) {
      String line = null;
      String parString = null;
      String key = null;
      this.sex = new HashMap<String,String>();
      String outF = this.workingDir + "default.sex";
      BufferedReader is;
      try {
         is = new BufferedReader(new InputStreamReader(new FileInputStream(fn)));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      try {
         while((line = is.readLine()) != null) {
            if(!line.startsWith("#")) {
               StringTokenizer st = new StringTokenizer(line," ");
               if(st.countTokens() >= 2) {
                  key = st.nextToken();
                  parString = "";
                  while(st.hasMoreTokens()) {
                     parString += ("  "+st.nextToken());
                  }
                  if(key.equalsIgnoreCase("PARAMETERS_NAME")) {
                     parString = this.workingDir + "/default.param";
                  }
                  if(key.equalsIgnoreCase("FILTER_NAME")) {
                     parString = this.workingDir + "/default.conv";
                  }
                  if(key.equalsIgnoreCase("FLAG_IMAGE")) {
                     parString = this.workingDir + "/flag.fits";
                  }
                  if(key.equalsIgnoreCase("STARNNW_NAME")) {
                     parString = this.workingDir + "/default.nnw";
                  }
                  if(key.equalsIgnoreCase("CHECKIMAGE_NAME")) {
                     parString = this.workingDir + "/check.fits";
                  }
                  this.sex.put(key,parString);
               }
            }
         }
         is.close();
      }
      catch(IOException e) {
    	  throw new Error(e);
      }
      this.writeConfFile(outF);
   }

   /**
    * The value is stored verbatim, with no leading spaces added and no path redirection. For
    * example, giving PARAMETERS_NAME here points `sex` away from the staged `default.param`.
    */
   public void setSex(String name, String value) {
      String outF = this.workingDir + "default.sex";
      if(this.sex.containsKey(name)) {
         this.sex.remove(name);
      }
      this.sex.put(name,value);
      this.writeConfFile(outF);
   }

   /**
    * Returns null for an absent keyword. Parsed values come back with their leading spaces, so
    * callers split or trim them, as `getSegmentation` does.
    */
   public String getSex(String name) {
      String res = this.sex.get(name);
      return res;
   }

   /**
    * 
    * @param is an InputStream pointing to a configuration stream.
    * @throws IOException
    */
   public void setParam(InputStream is) throws IOException {
      String line = null;
      this.param = new ArrayList<String>();
      String outF = this.workingDir + "default.param";
      BufferedReader is1 = new BufferedReader(new InputStreamReader(is));
      while((line = is1.readLine()) != null) {
         if(!line.startsWith("#")) {
            StringTokenizer st = new StringTokenizer(line," ");
            if(st.countTokens() >= 1) {
               this.param.add(line);
            }
         }
      }
      this.writeParFile(outF);
   }

   public void setParam(String fn) {
      String line = null;
      this.param = new ArrayList<String>();
      String outF = this.workingDir + "default.param";
      BufferedReader is;
      try {
         is = new BufferedReader(new InputStreamReader(new FileInputStream(fn)));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      try {
         while((line = is.readLine()) != null) {
            if(!line.startsWith("#")) {
               StringTokenizer st = new StringTokenizer(line," ");
               if(st.countTokens() >= 1) {
                  this.param.add(line);
               }
            }
         }
         is.close();
      }
      catch(IOException e) {
    	  throw new Error(e);
      }
      this.writeParFile(outF);
   }

   /**
    * Adds or removes one column line by exact string match. A new line is appended at the end, so
    * it becomes the last catalog column. Removal drops only the first equal line.
    */
   public void setParam(String name, boolean s) {
      if(this.param.contains(name)) {
         if(!s) {
            this.param.remove(name);
         }
      } else {
         if(s) {
            this.param.add(name);
         }
      }
      String outF = this.workingDir + "default.param";
      this.writeParFile(outF);
   }

   public boolean getParam(String name) {
      return this.param.contains(name);
   }

   /**
    * A missing resource gives a null stream, which `copyFile` turns into an Error after the output
    * file has already been created.
    */
   public void setNNW(String defaultNNW) {
      // Copies the named bundled network into the working directory as default.nnw, where STARNNW_NAME points.
      String fn = "sextractor/config/" + defaultNNW;
      InputStream is = this.getClass().getResourceAsStream(fn);
      OutputStream os;
      try {
         os = new FileOutputStream(this.workingDir + "/default.nnw");
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      copyFile(is,os,true);
   }

   /**
    * 
    * @param checkFile Name of the file to copy into the working directory as the check image.
    * @throws IOException
    */
   public void setCheckImage(String checkFile) throws IOException {
      InputStream is = new FileInputStream(checkFile);
      OutputStream os = new FileOutputStream(this.workingDir + "/check.fits");
      copyFile(is,os,true);
   }

   /**
    * 
    * @param defaultName Name of the file to use as the resource for the default conv.
    */
   public void setDefConv(String defaultName) {
      String line = null;
      ArrayList<String> convLine = new ArrayList<String>();
      String baseFileName = "sextractor/config/" + defaultName;
      InputStream is = Sexec.class.getResourceAsStream(baseFileName);
      if(is == null) {
    	  throw new Error("InputStream is null for baseFileName="+baseFileName);
      }
      OutputStream os;
      try {
         os = new FileOutputStream(this.workingDir + "/default.conv");
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      copyFile(is,os,true);

      // The resource is opened a second time because `copyFile` has already read the first stream
      // to its end and closed it.
      InputStream is2 = Sexec.class.getResourceAsStream(baseFileName);

      BufferedReader inR = new BufferedReader(new InputStreamReader(is2)); 
      try {
         while((line = inR.readLine()) != null) {
            convLine.add(line);
         }
      } catch (IOException e) {
    	  throw new Error(e);
      }

      // nrows counts the kernel rows, every line of the file after the two header lines.
      int nrows = convLine.size() - 2;
      StringTokenizer st = new StringTokenizer(convLine.get(2)," ");
      int ncols = st.countTokens();

      double[][] pixels = new double[nrows][ncols];
      int i = 0;
      int j = 0;
      Iterator<String> it = convLine.iterator();
      // skip the two header lines
      it.next();
      it.next();
      while(it.hasNext()) {
         st = new StringTokenizer(it.next()," ");
         j = 0;
         while(st.hasMoreTokens()) {
            pixels[i][j] = Double.parseDouble(st.nextToken());
            j++;
         }
         i++;
      }
      this.conv = new PixeledImage(pixels);
   }

   /**
    * Copies the input stream to the output stream and closes the input stream.
    * 
    * @param is InputStream
    * @param os OutputStream
    * @param closeOutputStreamWhenDone whether to close the output stream after copying
    */
   private static void copyFile(InputStream is, OutputStream os, boolean closeOutputStreamWhenDone) {
      int b;
      try {
         while((b = is.read()) != -1) {
            os.write(b);
         }
         is.close();
         if(closeOutputStreamWhenDone) {
            os.close();
         }
      } catch(Exception e) {
    	  throw new Error(e);
      }
   }

   /**
    * Writes the kernel in the layout `setDefConv` reads: "CONV NORM", then a "#  RxC" line such as
    * "#  3x3", then one row per line, each starting and ending with a space.
    */
   public void setConv(PixeledImage conv) {
      int nrow = conv.getRowCount();
      int ncol = conv.getColumnCount();
      this.conv = conv;

      String line = null;
      PrintWriter os;
      try {
         os = new PrintWriter(new FileOutputStream(this.workingDir + "/default.conv"));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }
      line = "CONV NORM";
      os.println(line);
      line = "#  " + nrow + "x" + ncol;
      os.println(line);
      for(int i = 0; i < nrow; i++) {
         line = " ";
         for(int j = 0; j < ncol; j++) {
            line += (Double.toString(conv.getPix()[i][j]) + " ");
         }
         os.println(line);
      }
      os.close();
   }

   public PixeledImage getConv() {
      return this.conv;
   }

   public String getSegRegion() {
      return this.segRegion;
   }

   public void setSegRegion(String segRegion) {
      this.segRegion = segRegion;
   }

   /**
    * Returns the name of the segmentation file.  Assumes a well formatted CHECKIMAGE_NAME value.
    */
   public String getSegmentation(int index) {
      String line = this.getSex("CHECKIMAGE_NAME");
      String[] tokens = line.trim().split(" +");
      return tokens[index];
   }
   
   /**
    * Writes the image into the working directory and runs sex on it. If segRegion is set, a region file
    * with a cross for each segmented pixel is written to it. The working directory is removed based on
    * the value of cleanupWhenDone -- run with sexec.setCleanupWhenDone(false) to keep it.
    * 
    * @param pi the image to run sex on
    * @return the name of the catalog
    */
   public String exec(PixeledImage pi) {
      String tempFitsImage = this.workingDir + "/defaultImg.fits";
      ImageRepository ir = new ImageRepository(this.workingDir);
      ir.put("defaultImg.fits",pi, true);
      CommandLineStderrStdout.run(new String[] {"which","sex"});
      // The command is passed as an argument array, so each path reaches `sex` as a single
      // argument with no shell parsing.
      String[] command = {"sex",tempFitsImage, "-c", this.workingDir + "/default.sex"};
      System.out.println("command");
      CommandLineStderrStdout.run(command);
      
      // When `segRegion` is set, CHECKIMAGE_TYPE must be present, or `getSex` returns null and
      // `trim` throws. If SEGMENTATION appears more than once, the last one picks the file.
      if(segRegion != null) {
         String line = this.getSex("CHECKIMAGE_TYPE");
         String[] tokens = line.trim().split(" +");
         String file = null;
         for(int i = 0; i < tokens.length; i++) {
            if(tokens[i].compareTo("SEGMENTATION") == 0) {
               file = this.getSegmentation(i);
            }
         }
         if(file != null) {
            // read in seg image.
            PixeledImage piSeg = ImageRepository.readPixeledImage(file);
            double[][] pixels = piSeg.getPix();
            File fileOut = new File(segRegion);
            FileWriter fwOut;
            try {
               fwOut = new FileWriter(fileOut);
            } catch (IOException e) {
               throw new Error(e);
            }
            // Each nonzero segmentation pixel becomes one cross, with the column written first.
            // For example, the pixel at row 4, column 9 is written as "cross point 10 5".
            for(int i=0; i<piSeg.getRowCount(); i++) {
               for(int j=0; j<piSeg.getColumnCount(); j++) {
                  if(pixels[i][j]!=0) {
                     PrintWriter pwOut = new PrintWriter(fwOut);
                     // add one to pixel offsets to get coords to start at .5
                     pwOut.println("cross point "+(j+1)+" "+(i+1));
                  }
               }
            }
            // A failure to close the region file is only printed; `exec` still carries on.
            try {
               fwOut.close();
            }
            catch(IOException e) {
            	e.printStackTrace();
            }
         }
      }

      // Cleanup runs after the segmentation image has been read, because it deletes the working
      // directory and every file `sex` wrote into it.
      if(this.cleanupWhenDone) {
         this.cleanup();
      }

      // The name comes from the in-memory map, so it reflects `setSex` calls rather than anything
      // `sex` reported. The key must exist.
      return  StringUtil.removeDuplicateWhitespace(this.sex.get("CATALOG_NAME")).toString().split(" ")[0];
   }

   /**
    * Removes the workingDir working directory.
    */
   public void cleanup() {
      String command = "rm -rf "+this.workingDir;
      try {
         Process p = Runtime.getRuntime().exec(command);
         p.waitFor();
      } catch(Exception e) {
         System.out.println("Error cleaning workDir");
         e.printStackTrace();
      }
   }
   
   /**
    * getParameters
    * 
    */
   public ArrayList<String> getParameters() {
      return this.param;
   }

   public boolean getCleanupWhenDone() {
      return this.cleanupWhenDone;
   }


   /**
    * Reads either format. If any line starts with SIMPLE, the file is treated as FITS and the
    * table comes from extension 1. Otherwise, each "#" line supplies one column: the third token
    * is the name and the remaining tokens form the description. The table is built once
    * `param.size()` header lines have been read, and every other line is a data row with one value
    * per column.
    */
   public RowListStarTable getRlst(String catalogName) {
      RowListStarTable rlst = null;
      String line = null;
      BufferedReader bufferedReader;
      try {
         bufferedReader = new BufferedReader(new FileReader(catalogName));
      } catch (FileNotFoundException e) {
    	  throw new Error(e);
      }

      // get column types
      ColumnInfo[] columnInfo = new ColumnInfo[this.param.size()];
      Class<?>[] dataType = new Class[this.param.size()];
      int column = 0;
      try {
         while((line = bufferedReader.readLine()) != null) {
            // Checked on every line, so reading stops at the first line beginning with SIMPLE.
            if(line.toUpperCase().startsWith("SIMPLE")) {
               bufferedReader.close();
               rlst = ImageRepository.readRlst(catalogName, 1);
               return rlst;
            }
            String[] lineTokens = StringUtil.removeDuplicateWhitespace(line).toString().split(" ");
            if(lineTokens[0].equals("#")) {
               String name = lineTokens[2];
               
               Class<?> columnClass = this.getColumnClass(name);
               String description = "";
               for(int i=3; i<lineTokens.length; i++) {
                  description += (lineTokens[i]+" ");
               }
               dataType[column] = columnClass;
               columnInfo[column++] = new ColumnInfo(name, columnClass, description);
               if(column == this.param.size()) {
                  rlst = new RowListStarTable(columnInfo);
               }
            } else {
               // fill the table
               Object[] row = new Object[this.param.size()];
               for(int i=0; i<row.length; i++) {
                  row[i] = this.getNewNumber(lineTokens[i],dataType[i]);
               }
               if(rlst == null) {
            	  throw new Error("poorly formatted catalogName="+catalogName);
               }
               rlst.addRow(row);
            }
         }
         bufferedReader.close();
      } catch (IOException e) {
    	  throw new Error(e);
      }
      return rlst;
   }

   /**
    * A value that does not parse as the column's type throws NumberFormatException; any type other
    * than Double or Integer is an Error.
    */
   private Object getNewNumber(String string, Class<?> type) {
      if(type.equals(Double.class)) {
         return new Double(string);
      } else if(type.equals(Integer.class)) {
         return new Integer(string);
      } else {
    	  throw new Error("teach me how to getNewNumber for string="+string+" type="+type);
      }
   }

   /**
    * Builds the shared map on the first call and returns Double for any name it does not list.
    */
   private Class<?> getColumnClass(String name) {
      if(Sexec.stringClass == null) {
         Sexec.stringClass = new HashMap<String,Class<?>>();
         stringClass.put("NUMBER",java.lang.Integer.class);
         stringClass.put("FLAGS",java.lang.Integer.class);
      }

      Class<?> retval = Sexec.stringClass.get(name);

      if(retval == null) {
         retval = java.lang.Double.class;
      }

      return retval;

   }

	public String getWorkingDir() {
		return workingDir;
	}
}
