/*
 * Runs the pacemaker experiments through their main entry points and checks the files they write.
 * It covers the fixed experiment, incremental shell runs, the all-unsafe stop, a plain solve, and
 * the usage text. It also exercises the simulator in both loop-checking modes and checks that the
 * refractory upper-bound functions stay at or above their explicit values.
 */
package beldeNix.heartpacemakermodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.Expr;

import beldeNix.Config;
import beldeNix.SolverWrapper;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;

public class HeartPacemakerTest {

	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(Paths.get(path));
	}

	@Test
	public void fixedExperimentWritesTheRegionFilesAndTheMinTimeBound() throws Exception {
		// With no arguments, the fixed experiment writes into the folder named below.
		HeartPacemakerModel.main(new String[0]);
		String dir = "out/SAFE_REGION_ND_[PM_TPVARP, PM_TAVI]params_length8/";
		for (String f : new String[] {"ces.txt", "matlab_plot.m", "feasible_reg.py", "stats.txt"})
			assertTrue(new File(dir + f).exists(), f);
		// header and one row for each of the 8 steps
		assertEquals(9, lines(dir + "performance.csv").size());
		// The exact minimum time bound this experiment must report.
		assertEquals("Min time bound: 51", lines(dir + "minTbound.txt").get(0));
	}

	@Test
	public void shellIncrementalListsBlocksAndGeneralizesCounterexamples() throws Exception {
		HeartPacemakerModelShell.main(new String[] {"--params=tavi,tlri", "--length=5", "--incremental", "--generalize",
				"--maxSafeHeartPeriod=300", "--experimentName=shellIncremental"});
		List<String> ces = lines("out/shellIncremental/ces.txt");
		// Keeps only the counterexample lines, which name PM_TLRI first.
		List<String> found = ces.stream().filter(l -> l.startsWith("CE: PM_TLRI=")).collect(Collectors.toList());
		assertFalse(found.isEmpty());
		// a blocked counterexample is never found again
		assertEquals(found.size(), new HashSet<>(found).size());
		assertTrue(ces.stream().anyMatch(l -> l.startsWith("Refine: ")));
		List<String> perf = lines("out/shellIncremental/performance.csv");
		// A header plus one row for each of the 5 steps.
		assertEquals(6, perf.size());
		// The second field of each data row, summed, equals the number of counterexample lines, so
		// that field counts the counterexamples found at each step.
		assertEquals(found.size(), perf.stream().skip(1).mapToInt(l -> Integer.parseInt(l.split(",")[1])).sum());
		assertTrue(new File("out/shellIncremental/stats.txt").exists());
	}

	@Test
	public void shellStopsWhenTheWholeParameterSpaceIsUnsafe() {
		// With only tlri synthesized, the run must stop with an exception whose message is checked
		// below.
		RuntimeException e = assertThrows(RuntimeException.class, () -> HeartPacemakerModelShell.main(new String[] {"--params=tlri",
				"--length=5", "--incremental", "--generalize", "--maxSafeHeartPeriod=300", "--experimentName=allUnsafe"}));
		assertTrue(e.getMessage().contains("the whole parameter space is unsafe"), e.getMessage());
	}

	@Test
	public void shellSolveWritesTheDecodedPath() throws Exception {
		HeartPacemakerModelShell.main(new String[] {"--params=tavi", "--length=5", "--experimentName=shellSolve"});
		String dir = "out/shellSolve/";
		// Stripping a trailing "digits,SAT" must leave only the experiment name, so a row such as
		// "shellSolve,123,SAT" passes.
		assertEquals("shellSolve,", lines(dir + "summaries.csv").get(1).replaceAll("[0-9]+,SAT$", ""));
		assertTrue(new File(dir + "smt_file.smt").length() > 0);
		assertTrue(new File(dir + "stats.txt").exists());
		String params = new String(Files.readAllBytes(Paths.get(dir + "params_0_.txt")));
		// Takes the number on the line that follows the "Name: PM_TAVI;" line.
		int tavi = Integer.parseInt(params.replaceAll("(?s).*Name: PM_TAVI;[^\n]*\n Synthesized value: ([0-9]+).*", "$1"));
		// the pacemaker constraints keep PM_TAVI at or below PM_TURI, fixed at 50
		assertTrue(tavi >= 1 && tavi <= 50, "PM_TAVI " + tavi);
		List<String> path = lines(dir + "paths_0_shellSolve.csv");
		// A header plus one row for each of the 5 positions.
		assertEquals(6, path.size());
		// global time at each position is the previous global time plus the delay spent there
		for (int i = 2; i < path.size(); i++) {
			String[] prev = path.get(i - 1).split(","), cur = path.get(i).split(",");
			// Column 1 is global time and column 2 the delay, so a row at time 10 with delay 4
			// must be followed by a row at time 14.
			assertEquals(Integer.parseInt(prev[1]) + Integer.parseInt(prev[2]), Integer.parseInt(cur[1]));
		}
		assertEquals(5, lines(dir + "paths_0_shellSolve_pretty.txt").size());
	}

	@Test
	public void shellPrintsTheUsageForAnUnknownArgument() throws Exception {
		// Runs the shell in a child JVM using the same java binary and classpath;
		// redirectErrorStream merges stderr into stdout, so the usage is captured on either
		// stream.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), HeartPacemakerModelShell.class.getName(), "--help").redirectErrorStream(true).start();
		// Reads all output before waitFor, so a full pipe buffer cannot block the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.startsWith("Arguments:"), out);
	}

	@Test
	public void simulatorGivesFiniteEnergyAndCardiacOutput() throws Exception {
		Config cfg = new Config(false, false, false, 1, false, true, true, false, null, false, "simParams", false, -1, false);
		Network net = new HeartPacemakerNetwork(false, 1, new SolverWrapper(cfg, 2, 1, 11, 7, 18, 10, 10));
		List<Parameter> toSynth = List.of(net.getParameter("PM_TLRI"), net.getParameter("PM_TURI"));
		// Runs once with loop checking and once without; the trace file checked later comes from
		// the second run.
		for (boolean loopChecking : new boolean[] {true, false}) {
			// Removes any old trace, so the existence check reflects this run only.
			new File("simulation_trace_noloopchecking.csv").delete();
			// Values 61 and 68 go to PM_TLRI and PM_TURI, in the order of toSynth.
			double[] results = new HeartPacemakerSimulator(false, true, true, 1, 1, false, loopChecking).simulate(400, toSynth, new Integer[] {61, 68});
			assertEquals(2, results.length);
			assertTrue(Double.isFinite(results[0]) && results[0] > 0, "energy " + results[0]);
			assertTrue(Double.isFinite(results[1]) && results[1] >= 0, "co " + results[1]);
			// The trace file appears only when loop checking is off.
			assertEquals(!loopChecking, new File("simulation_trace_noloopchecking.csv").exists());
		}
		// a sensed ventricular beat (VS, edge e_VRP_2) starts the ventricular refractory period
		List<String> trace = lines("simulation_trace_noloopchecking.csv");
		List<String> header = List.of(trace.get(0).split(","));
		// Column positions are looked up by header name, not by fixed index.
		int loc = header.indexOf("Location_VRP"), edge = header.indexOf("Edge_VRP"), sensed = 0;
		for (int i = 2; i < trace.size(); i++)
			if (trace.get(i - 1).split(",")[edge].equals("2")) {
				assertEquals("2", trace.get(i).split(",")[loc], "row " + i);
				sensed++;
			}
		assertTrue(sensed > 0);
	}

	@Test
	public void refractoryModulationUpperBoundsHoldPastTheTabulatedRange() throws Exception {
		Config cfg = new Config(false, false, false, 1, false, true, true, false, null, false, "refrBounds", false, -1, false);
		SolverWrapper z3 = new SolverWrapper(cfg, 2, 1, 11, 7, 18, 10, 10);
		Network net = new HeartPacemakerNetwork(false, 1, z3);
		for (String f : new String[] {"modulateRefrAnte_UB", "modulateRefrRetro_UB"}) {
			ExplicitFunction ub = net.getFunction(f);
			// t0 = 60 lies past the table's limit of 50; the value at t = 55 is ceil(5 * (55/60)^10) = 3
			int bits = z3.getClockValBVsort().getSize();
			// simplify folds the instantiated macro into a numeral, which the cast below relies
			// on.
			Expr bound = ub.macroDefinition(new Expr[] {z3.getCtx().mkBV(55, bits), z3.getCtx().mkBV(60, bits)}).simplify();
			// The symbolic upper bound must not fall below the explicit value at the same point.
			assertTrue(((BitVecNum) bound).getInt() >= ub.explicitIntepretation(new Integer[] {55, 60}), f + " " + bound);
		}
	}
}
