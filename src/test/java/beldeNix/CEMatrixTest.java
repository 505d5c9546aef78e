/*
 * Checks CEMatrix by reading its printed grid back as numbers. One test marks a single cell and an
 * inclusive box, then counts the marked cells. Another checks that bestRectangleToGeneralize
 * returns, for each dimension, the sign of the side holding more marks. The last runs a 12-step
 * heater synthesis with density-based generalization and expects at least one counterexample in
 * the written file.
 */
package beldeNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.microsoft.z3.BoolExpr;

import beldeNix.automata.Network;
import beldeNix.bbcontroller.BBNetwork;
import beldeNix.bbcontroller.TempSafety;
import beldeNix.properties.AtomicProposition;

public class CEMatrixTest {

	/**
	 * Rebuilds the grid from m.toString(), taking each line as a row and each whitespace-separated
	 * token as a cell; the trim drops the final newline, so no empty last row is parsed.
	 */
	private static double[][] cells(CEMatrix m) {
		String[] rows = m.toString().trim().split("\n");
		double[][] ret = new double[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			String[] cols = rows[i].trim().split("\\s+");
			ret[i] = new double[cols.length];
			for (int j = 0; j < cols.length; j++) ret[i][j] = Double.parseDouble(cols[j]);
		}
		return ret;
	}

	@Test
	public void marksSingleCounterexamplesAndInclusiveBoxes() {
		CEMatrix m = new CEMatrix(20, 20);
		m.setCE(3, 4);
		// Both ends are inclusive, so this marks rows 15..18 and columns 0..7.
		m.setCEs(15, 18, 0, 7);
		double[][] c = cells(m);
		assertEquals(20, c.length);
		assertEquals(20, c[0].length);
		double marked = 0;
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 20; j++) {
				boolean inBox = i >= 15 && i <= 18 && j <= 7;
				assertEquals(inBox || (i == 3 && j == 4) ? 1.0 : 0.0, c[i][j], i + "," + j);
				marked += c[i][j];
			}
		// 4 rows times 8 columns is 32 box cells, plus the single mark at (3, 4), which lies
		// outside the box: 33 in all.
		assertEquals(4 * 8 + 1, marked);
		// A box whose low row (5) is above its high row (4) is rejected.
		assertThrows(RuntimeException.class, () -> m.setCEs(5, 4, 0, 1));
	}

	@Test
	public void generalizesTowardsTheDenserSide() {
		CEMatrix m = new CEMatrix(20, 20);
		// a dense block below and right of (10, 10)
		m.setCEs(0, 9, 12, 19);
		// The only marks lie at lower first and higher second indices than (10, 10), giving -1 and
		// +1.
		assertArrayEquals(new int[] {-1, 1}, m.bestRectangleToGeneralize(10, 10));
		m.setCEs(10, 19, 0, 9);
		// The new block has 10 x 10 = 100 marks against the first block's 10 x 8 = 80, so both
		// signs flip.
		assertArrayEquals(new int[] {1, -1}, m.bestRectangleToGeneralize(10, 10));
		// on the minimum of the first dimension the high side still wins when it holds the marks
		CEMatrix atMin = new CEMatrix(20, 20);
		atMin.setCEs(5, 19, 12, 19);
		// At first coordinate 0 there is no lower side, and every mark is above in both
		// dimensions.
		assertArrayEquals(new int[] {1, 1}, atMin.bestRectangleToGeneralize(0, 10));
	}

	@Test
	public void densityBasedGeneralizationOfTheHeaterSynthesis() throws Exception {
		Config cfg = new Config(false, false, false, 1, false, true, true, false, null, false, "bbDensity", false, 3600, false);
		cfg.addContextOption("MODEL", "true");
		SolverWrapper z3 = new SolverWrapper(cfg, 12, 1, 2, 1, 2, 16, 16);
		Network net = new BBNetwork(z3);
		// Fixed before z3.init receives the network, so the encoding sees this value.
		net.getParameter("T_POLL").setValue(10);
		z3.init(net, new AtomicProposition[0]);
		// Creates the folder that ces.txt is read from below; mkdirs leaves an existing folder
		// alone.
		new File("out/bbDensity").mkdirs();
		// the grid spans T_OFF and T_ON over 1..200, offset by their minimum
		z3.incrementalSynthesisFM_norestrict(new BoolExpr[] {z3.getCtx().mkTrue()}, new TempSafety(590, 610, net, z3),
				net.getParamsToSynthesize(), true, false, true, true, false, false, 1, false, true);
		// At least one counterexample, written as a line starting with "CE: ", must be logged.
		assertTrue(Files.readAllLines(Paths.get("out/bbDensity/ces.txt")).stream().anyMatch(l -> l.startsWith("CE: ")));
	}
}
