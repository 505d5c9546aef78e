/*
 * Prepares the output tree by creating out/ and, for each of six subdirectories, deleting the
 * files directly inside it and then making sure the directory exists. It can be run whether or not
 * earlier runs left anything behind.
 */
package beldeNix;

import java.io.File;

public class Clean {

	public static void main(String[] args) {
		new File("out/").mkdir();
		File f = new File("out/params/");
		File[] files = f.listFiles(); 
		// listFiles gives null when the directory does not exist yet, so the check skips deletion
		// and the mkdir after it creates the directory.
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
		f = new File("out/paths/");
		files = f.listFiles(); 
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
		f = new File("out/ranges/");
		files = f.listFiles(); 
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
		f = new File("out/smt/");
		files = f.listFiles(); 
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
		f = new File("out/stats/");
		files = f.listFiles(); 
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
		f = new File("out/summaries/");
		files = f.listFiles(); 
		if (files != null) for (File file : files) file.delete();
		f.mkdir();
	}

}
