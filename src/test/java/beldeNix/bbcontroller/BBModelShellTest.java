/*
 * Runs BBModelShell's incremental synthesis of T_ON and T_OFF and checks what it writes under
 * out/bbShort. The checks cover the counterexample lines, a performance file with a header plus
 * one row per step, and the minimum time bound.
 */
package beldeNix.bbcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

public class BBModelShellTest {

	@Test
	public void incrementalSynthesisOfTheHeaterPeriods() throws Exception {
		new BBModelShell(12, "bbShort", 3600).solve(true, List.of("T_ON", "T_OFF"), true, false, false, true, 590, 610);
		List<String> ces = Files.readAllLines(Paths.get("out/bbShort/ces.txt"));
		// the temperature first leaves 590..610 at the last step
		assertTrue(ces.stream().anyMatch(l -> l.matches("CE: T_OFF=[0-9]+, T_ON=[0-9]+, ")), ces.toString());
		List<String> perf = Files.readAllLines(Paths.get("out/bbShort/performance.csv"));
		// A header plus one row for each step 0..11.
		assertEquals(13, perf.size());
		// The last row is step 11, and its second field is not 0, as the counterexample found at
		// the last step requires.
		assertTrue(perf.get(12).startsWith("11,") && !perf.get(12).startsWith("11,0,"), perf.get(12));
		// The bound must be written as a plain integer.
		assertTrue(Files.readAllLines(Paths.get("out/bbShort/minTbound.txt")).get(0).matches("Min time bound: [0-9]+"));
	}
}
