/*
 * Command-line tool that reads a FITS pixeled image, applies inter-pixel capacitive coupling in
 * place with the given capacitance ratio and convergence threshold, and writes the result in FLOAT
 * format.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

public class NIR
{

    public static void main(String[] args)
    {
        // Exactly four arguments are required; otherwise usage is printed and nothing is read or
        // written.
        if (args.length != 4)
        {
            System.out.println("Apply NIR capacitive coupling");
            String name = NIR.class.getName();
            System.out.println("Usage:  " + name +
                               " ratio deltaQThreshold inputFileName outputFileName");
            System.out.println(" where ratio = inter-pixel/readout capacitance (e.g. 0.01)");
            System.out.println("   the algorithm iterates until the maximum change in Q in an iteration is less than deltaQThreshold (e.g. 1E-5)");
            return;
        }

        String inFileName = args[2];
        String outFileName = args[3];
        // Identical names are rejected so the write cannot replace the input under the same name.
        if (inFileName.equals(outFileName))
        {
            System.out.println("Error:  inFileName and outFileName are the same");
            return;
        }
        double ratio = Double.parseDouble(args[0]);
        double deltaQThreshold = Double.parseDouble(args[1]);
        PixeledImage pi = ImageRepository.readPixeledImage(inFileName);
        pi.ipcApply(ratio, deltaQThreshold);
        ImageRepository.write(outFileName, pi, FitsDataFormat.FLOAT, true);
    }
}
