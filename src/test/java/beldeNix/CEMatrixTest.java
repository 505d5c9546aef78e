package beldeNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class CEMatrixTest {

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
		assertEquals(4 * 8 + 1, marked);
		assertThrows(RuntimeException.class, () -> m.setCEs(5, 4, 0, 1));
	}

	@Test
	public void generalizesTowardsTheDenserSide() {
		CEMatrix m = new CEMatrix(20, 20);
		// a dense block below and right of (10, 10)
		m.setCEs(0, 9, 12, 19);
		assertArrayEquals(new int[] {-1, 1}, m.bestRectangleToGeneralize(10, 10));
		m.setCEs(10, 19, 0, 9);
		assertArrayEquals(new int[] {1, -1}, m.bestRectangleToGeneralize(10, 10));
	}
}
