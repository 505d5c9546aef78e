/*
 * Tests RobustVerifier on integer boxes. isRobust(centre, r) holds only when the box of radius r
 * around the centre stays inside the bounds and avoids every blocked point. maxRobustRadius
 * returns the radius followed by a centre, and enumerateWitnesses lists the centres for a given
 * radius up to a limit. The last test adds pacemaker ordering constraints between synthesized and
 * fixed parameters.
 */
package beldeNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.heartpacemakermodel.HeartPacemakerNetwork;

public class RobustVerifierTest {

	/** Blocks the single point (5, 5), as the synthesis does with a counterexample. */
	private static void blockCenter(RobustVerifier rv) throws Exception {
		// Adds the same point equality both over the bound variables and over the free parameter
		// expressions, so checks on either set of variables exclude (5, 5).
		Context ctx = rv.getCtx();
		BoolExpr[] bound = new BoolExpr[2], free = new BoolExpr[2];
		for (int j = 0; j < 2; j++) {
			bound[j] = ctx.mkEq(rv.getBoundVariables()[j], rv.MkConst(5));
			free[j] = ctx.mkEq(rv.getParamExpressions()[j], rv.MkConst(5));
		}
		rv.updateUnsafeRegionForBoundVariables(ctx.mkAnd(bound));
		rv.updateUnsafeRegion(ctx.mkAnd(free));
	}

	@Test
	public void radiusMustStayInsideTheBoundsAndAwayFromUnsafePoints() throws Exception {
		RobustVerifier rv = new RobustVerifier(new int[] {0, 0}, new int[] {10, 10});
		// Radius 2 around (5, 5) spans 3..7 in each dimension, inside 0..10.
		assertTrue(rv.isRobust(new Integer[] {5, 5}, 2));
		// 1 - 2 = -1 falls below the lower bound 0.
		assertFalse(rv.isRobust(new Integer[] {1, 5}, 2));
		// 9 + 2 = 11 passes the upper bound 10.
		assertFalse(rv.isRobust(new Integer[] {5, 9}, 2));

		// Before any blocking, radius 5 around (5, 5) spans exactly 0..10.
		assertArrayEquals(new int[] {5, 5, 5}, rv.maxRobustRadius(1));
		blockCenter(rv);
		// a box of radius r around v avoids (5, 5) only if some |v_j - 5| > r, with r <= v_j <= 10 - r
		int[] shrunk = rv.maxRobustRadius(5);
		// For r = 3 the centres lie in 3..7, where no coordinate is more than 3 from 5; for r = 2,
		// a coordinate of 2 or 8 works.
		assertEquals(2, shrunk[0]);
		assertTrue(Math.abs(shrunk[1] - 5) > 2 || Math.abs(shrunk[2] - 5) > 2);
		// The box 4..6 x 3..5 contains (5, 5).
		assertFalse(rv.isRobust(new Integer[] {5, 4}, 1));
		// The box 2..4 x 2..4 excludes (5, 5).
		assertTrue(rv.isRobust(new Integer[] {3, 3}, 1));

		// By the rule above, every radius-2 witness has a coordinate at 2 or 8.
		List<Integer[]> witnesses = rv.enumerateWitnesses(2, 100);
		Set<List<Integer>> distinct = new HashSet<>();
		for (Integer[] w : witnesses) {
			assertTrue(w[0] == 2 || w[0] == 8 || w[1] == 2 || w[1] == 8, List.of(w).toString());
			distinct.add(List.of(w));
		}
		// 7 x 7 centres in 2..8, less the 5 x 5 in 3..7 whose box holds (5, 5)
		assertEquals(24, witnesses.size());
		// Equal sizes mean no centre is listed twice.
		assertEquals(24, distinct.size());
	}

	@Test
	public void enumerationPastTheLimitGivesNull() throws Exception {
		// Radius 0 allows 11 x 11 = 121 centres, more than the limit of 100.
		assertNull(new RobustVerifier(new int[] {0, 0}, new int[] {10, 10}).enumerateWitnesses(0, 100));
	}

	@Test
	public void pacemakerIntervalsMustBeOrdered() throws Exception {
		Config cfg = new Config(false, false, false, 1, false, true, true, false, null, false, "robustPM", false, -1, false);
		Network net = new HeartPacemakerNetwork(false, 1, new SolverWrapper(cfg, 2, 1, 11, 7, 18, 10, 10));
		// Fixed values that the ordering constraints compare the synthesized PM_TURI against.
		net.getParameter("PM_TLRI").setValue(100);
		net.getParameter("PM_TPVARP").setValue(25);
		net.getParameter("PM_TVRP").setValue(32);
		List<Parameter> toSynth = List.of(net.getParameter("PM_TURI"), net.getParameter("PM_TAVI"));
		// Bounds taken from PM_TURI and PM_TAVI, in that order.
		RobustVerifier rv = new RobustVerifier(Network.getParametersLBs(toSynth), Network.getParametersUBs(toSynth));
		rv.setPMParameterConstraints(net, toSynth);
		// With radius 1, PM_TURI ranges 49..51 and PM_TAVI 39..41, so PM_TURI stays above PM_TAVI,
		// above PM_TVRP = 32 and below PM_TLRI = 100.
		assertTrue(rv.isRobust(new Integer[] {50, 40}, 1));
		// PM_TURI below PM_TAVI, or below the fixed PM_TVRP, or above the fixed PM_TLRI
		assertFalse(rv.isRobust(new Integer[] {40, 50}, 1));
		// 30 is below PM_TVRP = 32.
		assertFalse(rv.isRobust(new Integer[] {30, 20}, 1));
		// 120 is above PM_TLRI = 100.
		assertFalse(rv.isRobust(new Integer[] {120, 20}, 1));
	}
}
