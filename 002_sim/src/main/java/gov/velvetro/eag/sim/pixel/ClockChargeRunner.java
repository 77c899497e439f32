/*
 * Runs one step of a chunked charge-clocking job, chosen by --action, so the steps can run as
 * separate processes. "doParallel-N" clocks column strip N of the input image with serial traps
 * zeroed and stores it in the output repository. combineParallel stitches those strips into
 * "-parallel.fit", which "doSerial-N" then reads to clock row strip N with parallel traps zeroed.
 * combineSerial stitches the row strips into "-serial.fit". The steps must run in that order, and
 * each one skips its work when a file named like its output already exists, so a rerun picks up
 * where it left off.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.stopwatch.StopwatchCollection;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;

public class ClockChargeRunner {
	String[] args;
	String[] clockChargeArgs;
	String action;
	ImageRepository irIn;
	ImageRepository irOut;
	String fnIn;

	int stride;
	boolean quantizeTraps;
	boolean showStopwatch;

	public static void main(String[] args) throws JSAPException {
		new ClockChargeRunner(args);
	}

	public ClockChargeRunner(String[] args) throws JSAPException {
		this.args = args;
		makeClockChargeArgs();
		parseArgs(args);
		// An action that is not one of the two combine names and does not start with "do" does
		// nothing here.
		if (action.equals("combineParallel")) {
			combineParallel();
		} else if (action.equals("combineSerial")) {
			combineSerial();
		} else if (action.startsWith("do")) {
			doOneSegment();
		}
		if (showStopwatch) {
			StopwatchCollection.report(System.out);
		}
	}

	private void makeClockChargeArgs() {
		ArrayList<String> al = new ArrayList<String>();
		// Walks args as flag/value pairs, so only flags at even positions are checked. The
		// runner's own flags are dropped and the rest are handed to ClockCharge, e.g.
		// "--quantizeTraps true" is passed on even though parseArgs also reads it.
		for (int i = 0; i < args.length; i += 2) {
			String arg = args[i];
			if (argIsGood(arg)) {
				al.add(arg);
				al.add(args[i + 1]); // tag and value are added
			}
		}
		clockChargeArgs = new String[al.size()];
		for (int i = 0; i < al.size(); i++) {
			clockChargeArgs[i] = al.get(i);
			System.out.println("i=" + i + " clockChargeArgs[i]=" + clockChargeArgs[i]);
		}
	}

	/**
	 * True only for "--" flags that this runner does not keep for itself. quantizeTraps and
	 * showStopwatch are not excluded.
	 */
	private boolean argIsGood(String arg) {
		if (!arg.startsWith("--")) {
			return false;
		}
		if (arg.equals("--stride")) {
			return false;
		}
		if (arg.equals("--irIn")) {
			return false;
		}
		if (arg.equals("--irOut")) {
			return false;
		}
		if (arg.equals("--action")) {
			return false;
		}
		if (arg.equals("--fnIn")) {
			return false;
		}
		return true;
	}

	private void combineSerial() {
		String fnOut = fnIn + "-serial.fit";
		File fileOut = new File(fnOut);
		if (fileOut.exists()) {
			System.out.println("serial output already exists:  fnOut=" + fnOut);
		} else {
			System.out.println("making fnOut=" + fnOut);
			PixeledImage pi = irIn.getPixeledImage(fnIn);
			// Rows are split into stride-sized chunks, rounding up. For example, 100 rows with
			// stride 30 give 4 chunks, and the row bound below limits the last chunk to 10 rows.
			int nChunk = (int) Math.ceil(pi.getRowCount() / (double) stride);
			for (int iChunk = 0; iChunk < nChunk; iChunk++) {
				String tempName = fnIn + "-serial-" + iChunk;
				// Chunk iChunk was written by a doSerial step under this name, and only its own
				// rows are copied into pi.
				PixeledImage tempPi = irOut.getPixeledImage(tempName);
				for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
					for (int iRow = 0; iRow < stride && iChunk * stride + iRow < pi.getRowCount(); iRow++) {
						int row = pi.getRowMin() + iChunk * stride + iRow;
						double value = tempPi.getByRowCol(row, col);
						pi.setByRowCol(row, col, value);
					}
				}
			}
			irOut.put(fnOut, pi);
		}
	}

	private void combineParallel() {
		String fnOut = fnIn + "-parallel.fit";
		File fileOut = new File(fnOut);
		if (fileOut.exists()) {
			System.out.println("parallel output already exists:  fnOut=" + fnOut);
		} else {
			System.out.println("making fnOut=" + fnOut);
			PixeledImage pi = irIn.getPixeledImage(fnIn);
			// Columns are chunked the same way as rows in combineSerial, e.g. 100 columns with
			// stride 30 give 4 chunks.
			int nChunk = (int) Math.ceil(pi.getColumnCount() / (double) stride);
			for (int iChunk = 0; iChunk < nChunk; iChunk++) {
				String tempName = fnIn + "-parallel-" + iChunk;
				System.out.println("iChunk=" + iChunk + " nChunk=" + nChunk);
				PixeledImage tempPi = irOut.getPixeledImage(tempName);
				for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
					for (int iCol = 0; iCol < stride && iChunk * stride + iCol < pi.getColumnCount(); iCol++) {
						int col = pi.getColumnMin() + iChunk * stride + iCol;
						double value = tempPi.getByRowCol(row, col);
						pi.setByRowCol(row, col, value);
					}
				}
			}
			irOut.put(fnOut, pi);
		}
	}

	private void doOneSegment() throws JSAPException {
		// Built only from the pass-through flags, so trap and clock settings come from the command
		// line.
		ClockCharge clockCharge = new ClockCharge(clockChargeArgs);
		int iChunk = getIchunk(action);
		final PixeledImage piIn;
		final int y;
		final int height;
		final int x;
		final int width;
		final Rectangle range;
		final String fnOut;
		// The serial pass starts from the combined parallel result in irOut. Its strip covers the
		// full width and stride rows starting at row iChunk*stride.
		if (action.startsWith("doSerial")) {
			String temp = fnIn + "-parallel.fit";
			System.out.println("ClockChargeRunner:  read " + temp);
			System.out.flush();
			piIn = irOut.getPixeledImage(temp);
			clockCharge.setParallelTrapsPerPixelZero();
			y = iChunk * stride;
			height = stride;
			x = 0;
			width = piIn.getColumnCount();
			range = new Rectangle(x, y, width, height);
			fnOut = fnIn + "-serial-" + iChunk;
		} else if (action.startsWith("doParallel")) {
			System.out.println("ClockChargeRunner:  read " + fnIn);
			System.out.flush();
			piIn = irIn.getPixeledImage(fnIn);
			clockCharge.setSerialTrapsPerPixelZero();
			// The last column strip is clipped to the image. For example, with 100 columns, stride
			// 30 and chunk 3, x is 90 and width is 10.
			x = iChunk * stride;
			width = Math.min(stride, piIn.getColumnCount() - x);
			y = 0;
			height = piIn.getRowCount();
			range = new Rectangle(x, y, width, height);
			fnOut = fnIn + "-parallel-" + iChunk;
		} else {
			throw new IllegalArgumentException("can not deal with action=" + action);
		}
		File fileOut = new File(fnOut);
		if (fileOut.exists()) {
			System.out.println("output file already exists:  fnOut=" + fnOut);
		} else {
			System.out.println("making  fnOut=" + fnOut);
			clockCharge.doClock2(piIn, range);
			System.out.println("after doClock2:  height=" + height + " width=" + width + " y=" + y + " x=" + x);
			// Only the strip's height, width, y and x are passed to the new image, which is what
			// the matching combine step copies back.
			final PixeledImage piOut = new PixeledImage(piIn, height, width, y, x);
			irOut.put(fnOut, piOut);
		}
	}

	/**
	 * The chunk number is the second "-" separated token of the action name.
	 */
	private int getIchunk(String actionName) {
		// For example, "doParallel-3" splits into "doParallel" and "3", giving chunk 3. A name
		// without a dash leaves no second token to parse.
		String[] tokens = StringUtil.tokenize(actionName, "-");
		int retval = Integer.parseInt(tokens[1]);
		return retval;
	}

	/**
	 * All seven flags are required, so each step, including the combine steps, must be given
	 * stride, both repositories and the two boolean flags.
	 */
	private void parseArgs(String[] args) throws JSAPException {
		JSAP jsap = new JSAP();
		jsap.registerParameter(new FlaggedOption("action").setStringParser(JSAP.STRING_PARSER).setRequired(true).setLongFlag("action"));
		jsap.registerParameter(new FlaggedOption("stride").setStringParser(JSAP.INTEGER_PARSER).setRequired(true).setLongFlag("stride"));

		jsap.registerParameter(new FlaggedOption("irIn").setStringParser(JSAP.STRING_PARSER).setRequired(true).setLongFlag("irIn"));
		jsap.registerParameter(new FlaggedOption("irOut").setStringParser(JSAP.STRING_PARSER).setRequired(true).setLongFlag("irOut"));
		jsap.registerParameter(new FlaggedOption("fnIn").setStringParser(JSAP.STRING_PARSER).setRequired(true).setLongFlag("fnIn"));
		jsap.registerParameter(new FlaggedOption("quantizeTraps").setStringParser(JSAP.BOOLEAN_PARSER).setRequired(true).setLongFlag("quantizeTraps"));
		jsap.registerParameter(new FlaggedOption("showStopwatch").setStringParser(JSAP.BOOLEAN_PARSER).setRequired(true).setLongFlag("showStopwatch"));

		JSAPResult result = jsap.parse(args);
		action = result.getString("action");
		stride = result.getInt("stride");
		irIn = new ImageRepository(result.getString("irIn"));
		irOut = new ImageRepository(result.getString("irOut"));
		fnIn = result.getString("fnIn");
		quantizeTraps = result.getBoolean("quantizeTraps");
		showStopwatch = result.getBoolean("showStopwatch");
	}

}
