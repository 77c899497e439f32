/*
 * Merges several images into one from the command line. JSAP parses a drizzle factor (default
 * 0.5), an output name, an image repository and a greedy list of input names. The first input is
 * loaded as the destination, and each later input is drizzled onto it in order with
 * PixeledImage.drizzle. The result is stored under the output name.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.UnflaggedOption;

import gov.velvetro.eag.sim.repository.image.ImageRepository;

public class Drizzle {

	public static void main(String[] args) throws Exception {
		JSAP jsap = new JSAP();

		FlaggedOption drizzleOpt = new FlaggedOption("drizzle")
				.setStringParser(JSAP.DOUBLE_PARSER).setDefault("0.5")
				.setRequired(true).setShortFlag('d').setLongFlag(
						"drizzle");
		jsap.registerParameter(drizzleOpt);
                
                FlaggedOption outputFileNameOpt = new FlaggedOption("outputFileName")
				.setStringParser(JSAP.STRING_PARSER).setDefault("drizzleOut.fit")
				.setRequired(true).setShortFlag('o').setLongFlag(
						"outputFileName");
		jsap.registerParameter(outputFileNameOpt);

                // Sentinel default for the repository option: when the parsed value still equals
                // it, the no-argument ImageRepository constructor is used; otherwise the value is
                // passed to the constructor.
                String imageRepositoryDefault = "imageRepositoryDefault";
                FlaggedOption imageRepositoryOpt = new FlaggedOption("imageRepository")
				.setStringParser(JSAP.STRING_PARSER).setDefault(imageRepositoryDefault)
				.setRequired(true).setShortFlag('i').setLongFlag(
						"imageRepository");
		jsap.registerParameter(imageRepositoryOpt);

		// Greedy, so it takes every remaining unflagged argument, kept in command-line order.
		UnflaggedOption inputFileNamesOpt = new UnflaggedOption("inputFileNames")
				.setStringParser(JSAP.STRING_PARSER).setDefault("none")
				.setRequired(true).setGreedy(true);
                jsap.registerParameter(inputFileNamesOpt);

		JSAPResult config = jsap.parse(args);
		// On a parse failure the usage text goes to standard error and the process exits with
		// status 1, so the reads below only run after a successful parse.
		if(!config.success()) {

			System.err.println();
			System.err.print( "Usage: " + "java " + Drizzle.class.getName());
			System.err.println(" " + jsap.getUsage());
			System.err.println();
			System.exit(1);
		}
                
                double drizzle = config.getDouble("drizzle");
                String outputFileName = config.getString("outputFileName");
                String[] inputFileNames = config.getStringArray("inputFileNames");
                String imageRepository = config.getString("imageRepository");
                
                ImageRepository ir;
                if(imageRepository.equals(imageRepositoryDefault)) {
                    ir = new ImageRepository();
                } else {
                    ir = new ImageRepository(imageRepository);
                }
                
                // Index 0 is the base image given as destination to every drizzle call, and only
                // it is written out. The loop starts at 1 so the base is not drizzled onto itself.
                PixeledImage destination = ir.getPixeledImage(inputFileNames[0]);
                for(int i=1; i<inputFileNames.length; i++) {
                    PixeledImage source = ir.getPixeledImage(inputFileNames[i]);
                    PixeledImage.drizzle(destination, source, drizzle);
                }
                
                ir.put(outputFileName, destination, true);
	}
}
