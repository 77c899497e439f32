package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.random.SimRandomExponential;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.RowListStarTable;

/** Charge transfer inefficiency: ClockCharge, its --doTest mode, ClockChargeRunner, PixelRegisterAnalytic. */
public class ClockChargeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 20000 electrons in a round gaussian of sigma 1.2 at (row 30, col 14), on a 40 x 20 image */
	private static PixeledImage star() {
		PixeledImage pi = new PixeledImage(40, 20);
		for (int r = 0; r < 40; r++) {
			for (int c = 0; c < 20; c++) {
				double rr = (r - 30)*(r - 30) + (c - 14)*(c - 14);
				pi.setByRowCol(r, c, 20000/(2*Math.PI*1.44)*Math.exp(-rr/2.88));
			}
		}
		return pi;
	}

	private String path(String name) {
		return folder.getRoot().getPath() + "/" + name;
	}

	@Test
	public void clockingTrailsChargeBehindTheStarAndKeepsIt() throws Exception {
		PixeledImage in = star();
		ImageRepository.write(path("in.fit"), in);
		ClockCharge.main(new String[] {"--outputFormat", "double", path("in.fit"), path("out.fit")});
		PixeledImage out = ImageRepository.readPixeledImage(path("out.fit"));
		// read out toward row 0: the star loses charge to a trail at higher rows
		double trail = 0;
		for (int r = 31; r < 40; r++) {
			trail += out.getByRowCol(r, 14) - in.getByRowCol(r, 14);
		}
		assertTrue(trail > 10);
		assertTrue(out.getByRowCol(30, 14) < in.getByRowCol(30, 14));
		// all but the few electrons still held in traps at the end are read out
		assertEquals(20000, out.getSum(), 20);
	}

	@Test
	public void doTestReadsOutTheChargeOfOnePixelAndItsTrail() throws Exception {
		ClockCharge cc = new ClockCharge(new String[] {"--testRow", "50", "--testNToDo", "10", "--testTag", path("t")});
		cc.doTestSerialParallel("parallel", true, 0.0);
		RowListStarTable rlst = ImageRepository.readRlst(path("t-clockChargeDoTest-parallel.fit"), 0);
		double readout = ((Number) rlst.getParameterByName("QINPIX0").getValue()).doubleValue();
		double trail = 0;
		for (int i = 0; i < rlst.getRowCount(); i++) {
			trail += (Double) rlst.getRow(i)[3];
		}
		assertTrue(readout < 1620 && trail > 0);
		assertEquals(1620, readout + trail, 1e-6);
		assertTrue((Double) rlst.getRow(0)[3] > (Double) rlst.getRow(10)[3]);
	}

	@Test
	public void runnerChunksGiveTheWholeImageResult() throws Exception {
		ImageRepository.write(path("star.fit"), star());
		for (String action : new String[] {"doParallel-0", "doParallel-1", "combineParallel", "doSerial-0", "doSerial-1",
				"doSerial-2", "doSerial-3", "combineSerial"}) {
			new ClockChargeRunner(new String[] {"--action", action, "--stride", "10", "--irIn", folder.getRoot().getPath(),
					"--irOut", path("out"), "--fnIn", "star.fit", "--quantizeTraps", "true", "--showStopwatch", "false"});
		}
		PixeledImage chunked = ImageRepository.readPixeledImage(path("out/star.fit-serial.fit"));
		ClockCharge.main(new String[] {path("star.fit"), path("whole.fit")});
		PixeledImage whole = ImageRepository.readPixeledImage(path("whole.fit"));
		for (int r = 0; r < 40; r++) {
			// a serial strip starts with empty traps, so its first row may lack the electron that
			// the whole run's serial traps carry over from the row before
			double tolerance = r % 10 == 0 ? 1.01 : 1e-2;
			for (int c = 0; c < 20; c++) {
				assertEquals(whole.getByRowCol(r, c), chunked.getByRowCol(r, c), tolerance);
			}
		}
	}

	@Test
	public void analyticTrailsKeepTheChargeThatLandsOnChargedPixels() throws Exception {
		PixeledImage in = star();
		in.addScalar(1);
		ImageRepository.write(path("in.fit"), in);
		String[] traps = {"--parallelTrapsPerPixel", "0.13,7.0", "--parallelLifetimes", "10.0,0.5",
				"--serialTrapsPerPixel", "0.7,0.3", "--serialLifetimes", "15.0,1.0"};
		String[] rest = {"--irIn", folder.getRoot().getPath(), "--fnIn", "in.fit", "--irOut", folder.getRoot().getPath(),
				"--fnOut", "out.fit", "--sky", "10", "--showStopwatch", "false", "--parallelNotchDepth", "0",
				"--parallelPower", "0.5", "--parallelFullWell", "150000", "--serialNotchDepth", "0", "--serialPower", "0.5",
				"--serialFullWell", "150000"};
		String[] args = new String[traps.length + rest.length];
		System.arraycopy(traps, 0, args, 0, traps.length);
		System.arraycopy(rest, 0, args, traps.length, rest.length);
		PixelRegisterAnalytic.main(args);
		PixeledImage out = ImageRepository.readPixeledImage(path("out.fit"));
		assertTrue(out.getByRowCol(33, 14) > in.getByRowCol(33, 14) + 5);
		assertTrue(out.getByRowCol(30, 14) < in.getByRowCol(30, 14) - 5);
		// only the parts of the tails that run past the last row or column are lost
		assertEquals(in.getSum(), out.getSum(), 0.003*in.getSum());
	}

	@Test
	public void meanTrapHoldsWhatItAbsorbedLessWhatItReleased() {
		ElectronTrapCB1Mean trap = new ElectronTrapCB1Mean(10, 2, 1000, 0.5, 0, 10);
		double held = trap.absorb(1000);
		held -= trap.decay(1, false, 0);
		// a smaller charge reaches half way into level 5, which the decay left part filled
		held += trap.absorb(302.5);
		assertEquals(held, trap.getContents(), 1e-9);
	}

	@Test
	public void pixelCopiesFillTrapsOfTheirOwn() {
		ArrayList<ElectronTrap> traps = new ArrayList<ElectronTrap>();
		traps.add(new ElectronTrapCB1(new SimRandomExponential(1), 0.1));
		traps.add(new ElectronTrapCB1Mean(10, 2, 1000, 0.5, 0, 10));
		PixelWithTraps empty = new PixelWithTraps(traps, 0, 1000);
		Pixel copy = empty.copy(500);
		assertEquals(0, empty.getNTrapped(), 0);
		assertTrue(copy.getNTrapped() > 1);
		assertEquals(500, copy.getCharge() + copy.getNTrapped(), 1e-9);
	}

	@Test
	public void unquantizedTrapsUseTheGivenSettingsAndTypes() throws Exception {
		// doTest's mean trail of one charge is the clocking of a one-column image holding it
		String[] traps = {"--quantizeTraps", "false", "--quantizeCharge", "false", "--parallelPower", "0.8",
				"--parallelNotchDepth", "10", "--parallelTrapsPerPixel", "20,5", "--parallelTrapLifetime", "3,1",
				"--nLevels", "10", "--serialTrapsPerPixel", "0,0", "--outputFormat", "double"};
		String[] test = {"--testRow", "5", "--testNToDo", "1", "--testTag", path("t"), "--testTruth", ""};
		String[] args = new String[traps.length + test.length];
		System.arraycopy(traps, 0, args, 0, traps.length);
		System.arraycopy(test, 0, args, traps.length, test.length);
		new ClockCharge(args).doTestSerialParallel("parallel", true, 0.0);
		RowListStarTable rlst = ImageRepository.readRlst(path("t-clockChargeDoTest-parallel.fit"), 0);
		PixeledImage column = new PixeledImage(50, 1);
		column.setByRowCol(5, 0, 1620);
		ImageRepository.write(path("col.fit"), column);
		args = new String[traps.length + 2];
		System.arraycopy(traps, 0, args, 0, traps.length);
		args[traps.length] = path("col.fit");
		args[traps.length + 1] = path("colOut.fit");
		ClockCharge.main(args);
		PixeledImage out = ImageRepository.readPixeledImage(path("colOut.fit"));
		assertEquals(out.getByRowCol(5, 0), ((Number) rlst.getParameterByName("QINPIX0").getValue()).doubleValue(), 1e-9);
		for (int i = 0; i < 3; i++) {
			assertEquals(out.getByRowCol(6 + i, 0), (Double) rlst.getRow(i)[3], 1e-9);
		}

		// a trap type of rate zero adds nothing: the same as giving only the other type
		ImageRepository.write(path("star.fit"), star());
		String[] common = {"--quantizeTraps", "false", "--quantizeCharge", "false", "--outputFormat", "double"};
		String[] both = {"--parallelTrapsPerPixel", "0,7.0", "--parallelTrapLifetime", "10.0,0.5", path("star.fit"), path("both.fit")};
		String[] one = {"--parallelTrapsPerPixel", "7.0", "--parallelTrapLifetime", "0.5", path("star.fit"), path("one.fit")};
		for (String[] tail : new String[][] {both, one}) {
			args = new String[common.length + tail.length];
			System.arraycopy(common, 0, args, 0, common.length);
			System.arraycopy(tail, 0, args, common.length, tail.length);
			ClockCharge.main(args);
		}
		PixeledImage withZero = ImageRepository.readPixeledImage(path("both.fit"));
		PixeledImage alone = ImageRepository.readPixeledImage(path("one.fit"));
		for (int r = 0; r < 40; r++) {
			for (int c = 0; c < 20; c++) {
				assertEquals(alone.getByRowCol(r, c), withZero.getByRowCol(r, c), 1e-9);
			}
		}
	}

	@Test
	public void analyticClockingBelowTheNotchDepthStaysFinite() {
		// notch depth 10 above a sky of 0, full well 100, power 0.5, one trap species rho 0.2, tau 1
		PixelRegisterAnalytic pra = new PixelRegisterAnalytic(new double[] {0.2}, new double[] {1.0}, 10, 0.5, 100);
		// a charge under the notch fills no traps and is left as it is
		assertArrayEquals(new double[] {0, 5, 0}, pra.clockV1(new double[] {0, 5, 0}, 0), 0);
		// 50 electrons at pixel 2 lose 2*0.2*sqrt(40/90) into a tail behind them
		double[] out = pra.clockV1(new double[] {0, 0, 50, 0, 0, 0}, 0);
		assertEquals(50 - 2*0.2*Math.sqrt(40.0/90), out[2], 1e-9);
		assertTrue(out[3] > out[4] && out[4] > out[5] && out[5] > 0);
	}
}
