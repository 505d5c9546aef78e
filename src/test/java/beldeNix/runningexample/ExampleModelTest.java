package beldeNix.runningexample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import beldeNix.Config;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;

public class ExampleModelTest {

	@Test
	public void robustSynthesisThenTheOptimalValuationExactlyAndByEvolution() throws Exception {
		// Optimal solutions only reach stdout, so it is captured; the finally restores it even if
		// solve throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			new ExampleModel(false, true, true, 6, 1, 1, "exampleShort", false, -1).solve(false);
		} finally {
			System.setOut(stdout);
		}
		List<String> optimal = captured.toString().lines().filter(l -> l.startsWith("Optimal solution: ")).collect(Collectors.toList());
		// The first line comes from exact enumeration, the second from evolution.
		assertEquals(2, optimal.size(), captured.toString());
		Pattern p = Pattern.compile("Optimal solution: param_P = (\\d+); param_J = (\\d+); Obj value: ([0-9.]+) Radius: (\\d+)");
		Matcher exact = p.matcher(optimal.get(0)), evo = p.matcher(optimal.get(1));
		assertTrue(exact.matches() && evo.matches(), optimal.toString());
		int radius = Integer.parseInt(exact.group(4));
		assertTrue(radius > 0);
		// the valuation's whole radius lies inside the parameter ranges (param_P 11..51, param_J 1..41)
		int paramP = Integer.parseInt(exact.group(1)), paramJ = Integer.parseInt(exact.group(2));
		assertTrue(paramP - radius >= 11 && paramP + radius <= 51 && paramJ - radius >= 1 && paramJ + radius <= 41, optimal.get(0));
		// enumeration finds the best robust valuation, so evolution cannot do better
		assertTrue(Double.parseDouble(evo.group(3)) >= Double.parseDouble(exact.group(3)), optimal.toString());
		// ces.txt is read from the working directory, not from an out folder.
		assertTrue(Files.readAllLines(Paths.get("ces.txt")).stream().anyMatch(l -> l.startsWith("CE: ")));
		// Header plus one row for each of the 6 steps.
		assertEquals(7, Files.readAllLines(Paths.get("synth_performance_exampleShort_len6_generalize_norestrictSpace.csv")).size());
	}

	@Test
	public void simulatorCountsTheASFiringsOfA2() throws Exception {
		Config cfg = new Config(false, false, false, 1, false, true, true, false, null, false, "simParams", false, -1, false);
		Network net = new ExampleNetwork(false, 1, new SolverWrapper(cfg, 2, 1, 3, 2, 5, 10, 10));
		// Values follow this order: param_J = 14, param_P = 42.
		List<Parameter> params = List.of(net.getParameter("param_J"), net.getParameter("param_P"));
		ExampleSimulator sim = new ExampleSimulator(false, true, true, 1, 1, false);
		// A2 sends AS at param_P; A1 answers by setting alpha to 10, so the next ones follow every
		// param_P - 10: 42, 74, then 106, after the bound of 100
		assertEquals(2.0, sim.simulate(100, params, new Integer[] {14, 42})[0]);
		// 42 + 32k up to 490; the state repeats, so the loop is replayed
		assertEquals(15.0, sim.simulate(500, params, new Integer[] {14, 42})[0]);
	}
}
