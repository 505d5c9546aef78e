/*
 * Checks that Clean.main deletes stale files from out/params and leaves each listed output folder
 * in place as a directory, including one removed beforehand.
 */
package beldeNix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

public class CleanTest {

	@Test
	public void emptiesAndCreatesTheOutputFolders() throws Exception {
		File params = new File("out/params");
		params.mkdirs();
		File stale = new File(params, "params_0_.txt");
		// A known leftover file, so its deletion can be observed.
		stale.createNewFile();
		// File.delete removes out/smt only if it is empty or missing, so re-creation is only
		// exercised in that case.
		new File("out/smt").delete();

		Clean.main(new String[0]);

		assertFalse(stale.exists());
		for (String dir : new String[] {"params", "paths", "ranges", "smt", "stats", "summaries"})
			assertTrue(new File("out/" + dir).isDirectory(), dir);
	}
}
