/*
 * Sets up and runs one solving or parameter-synthesis experiment on the heater-controller network.
 * main turns command-line flags into settings and passes them to solve. solve builds a solver
 * configuration, creates a SolverWrapper sized for the network, builds a BBNetwork, and pins any
 * of T_OFF, T_ON and T_POLL not named for synthesis. It then runs either incremental synthesis
 * against a temperature safety formula or a single solve, with out/<experimentName> created first.
 */
package beldeNix.bbcontroller;

import com.microsoft.z3.BoolExpr;

import beldeNix.Config;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.properties.AtomicProposition;
import beldeNix.properties.Formula;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BBModelShell {

	private int pathLen;
	private String experimentName;
	/**
	 * net and z3 are assigned only inside solve and stay null before it runs.
	 */
	private Network net;
	private int timeout;

	private SolverWrapper z3;

	
	public BBModelShell(int pathLen, String experimentName, int timeout) {
		this.pathLen = pathLen;
		this.experimentName = experimentName;
		this.timeout = timeout;
		
	}

	/**
	 * paramsToSynth must spell names as the network does (T_OFF, T_ON, T_POLL) because contains
	 * compares exact strings; main uppercases its input for this. minTemp and maxTemp go straight
	 * into TempSafety, and the method returns null on every path.
	 */
	public Map<String, String> solve(boolean incremental, List<String> paramsToSynth, boolean generalizationStep, boolean simpleGeneralization, boolean checkConsistency, boolean computeMinTimeBound, int minTemp, int maxTemp) throws Exception {
		boolean cycleDetect = false;
		boolean fpacompliant = false;
		boolean uf_over_bv = false;
		boolean verification = false;
		int parallelInstances = 1;
		boolean urgency = true;
		boolean priority = true;
		boolean realVars = false;
		boolean posOverState = false;
		
		String solverPath = null;

		
		boolean energy = false;
		
		int varPrecision = 16;
		int simTimeBits = 16;
		
		boolean overApproximation = false;
		
		// Every feature flag is fixed here; only experimentName and timeout come from the caller.
		Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances, posOverState, urgency, priority, realVars, solverPath, verification, experimentName, energy, timeout, overApproximation);
		
		cfg.addContextOption("MODEL", "true");
		int npaths = 1;

		int nActions = 2;
		int nVariables = 1;
		int nClocks = 2;
		
		// These counts agree with BBNetwork: 2 actions (void, tau), 1 variable (temp) and 2 clocks
		// (t_heater, t_controller).
		z3 = new SolverWrapper(cfg, pathLen, npaths, nClocks, nVariables, nActions, varPrecision, simTimeBits);

		net = new BBNetwork(z3);
		
		// A parameter that is not being synthesized is pinned to a concrete value: T_OFF 20, T_ON
		// 40, T_POLL 10. For example, with --params=T_on,t_off only T_POLL is pinned, at 10.
		if (!paramsToSynth.contains("T_OFF"))
			net.getParameter("T_OFF").setValue(20);
		if (!paramsToSynth.contains("T_ON"))
			net.getParameter("T_ON").setValue(40);
		if (!paramsToSynth.contains("T_POLL"))
			net.getParameter("T_POLL").setValue(10);
		
		// Runs after the network exists and the pinned values are set, so init sees them; no
		// atomic propositions are passed.
		z3.init(net, new AtomicProposition[0]);
		
		// A single true constraint adds no restriction beyond the safety formula.
		BoolExpr[] additionalConstrs = new BoolExpr[] {z3.getCtx().mkTrue()};
		Formula tempSafe = new TempSafety(minTemp, maxTemp, net, z3);
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check keeps a rerun with the same name from aborting.
        if (!new File("out/" + experimentName).mkdirs() && !new File("out/" + experimentName).exists())
        	throw new RuntimeException("Couldn't create experiment directory");
        if (incremental) {
        	FileWriter incrementalStatFile = new FileWriter("out/"+experimentName+"/stats.txt");
        	List<Parameter> parametersToSynthesize = net.getParamsToSynthesize();
        	boolean plot = true;
        	boolean exportToPython = true;
        	
    		// The timer covers only the synthesis call, and its elapsed milliseconds become the
    		// one line written to stats.txt.
    		long time = System.currentTimeMillis();
        	int paramFactor = 1;
        	boolean randomGeneralization = true;
        	boolean densityBasedGeneralization = false;

        	z3.incrementalSynthesisFM_norestrict(additionalConstrs, tempSafe, parametersToSynthesize, generalizationStep, simpleGeneralization, plot, exportToPython, checkConsistency, computeMinTimeBound, paramFactor, randomGeneralization, densityBasedGeneralization);
        	
    		incrementalStatFile.write("Inner problem solving time: "+(System.currentTimeMillis() - time)+"\n");
    		incrementalStatFile.close();
        } else {
        	z3.solve(additionalConstrs, tempSafe);
        }

		return null;
	}
	
	public static void main(String[] args) throws Exception {
		// the command line is replaced by this fixed experiment setup
		args = new String[] {"--length=50", "--params=T_on,t_off", "--incremental", "--generalize", "--computeMinTimeBound", "--experimentName=[23.6,24.4]_heater_ton_toff_tinc10", "--minTemp=590", "--maxTemp=610"};
		// These defaults apply when a flag is absent; timeout has no flag.
		int timeout = 3600;
		int pathLen = 10;
		boolean generalizationStep = false;
		boolean simpleGeneralization = false;
		boolean checkConsistency = false;
		boolean computeMinTimeBound = false;
		int minTemp = 500;
		int maxTemp = 650;
		String experimentName = "unnamed_"+System.currentTimeMillis();
		
		List<String> paramsToSynth = new ArrayList<>();
		boolean incremental = false;
		for (String arg : args) {
			if (arg.startsWith("--length=")) {
				// A value is the text between the first and second '=', so a value containing '='
				// is cut there; non-numeric text throws NumberFormatException.
				pathLen = Integer.parseInt(arg.split("=")[1]);
			} else if (arg.startsWith("--experimentName=")) {
				experimentName = arg.split("=")[1];
			} else if (arg.startsWith("--params=")) {
				// Names are uppercased to match the network's parameter names, so T_on and t_off
				// become T_ON and T_OFF.
				for (String s : arg.split("=")[1].split(","))
					paramsToSynth.add(s.toUpperCase());
			} else if (arg.equals("--generalizeSimple")) {
				generalizationStep = true;
				simpleGeneralization = true;
			} else if (arg.equals("--generalize")) {
				generalizationStep = true;
				simpleGeneralization = false;
			} else if (arg.equals("--checkConsistency")) {
				checkConsistency = true;
			} else if (arg.equals("--incremental")) {
				incremental = true;
			} else if (arg.equals("--computeMinTimeBound")) {
				computeMinTimeBound = true;
			} else if (arg.startsWith("--minTemp=")) {
				// Temperatures are in units of 0.04 degrees, so the fixed setup's 590 and 610 are
				// 23.6 and 24.4 degrees.
				minTemp = Integer.parseInt(arg.split("=")[1]);
			} else if (arg.startsWith("--maxTemp=")) {
				maxTemp = Integer.parseInt(arg.split("=")[1]);
			} else {
				System.out.println(
						"Arguments:" + "\n" 
								+ "--experimentName=s" + "\n" 
								+ "--length=n (default 10)" + "\n"
								+ "--params=PARAM1,PARAM2,.." + "\n"
								+ "--generalizeSimple" + "\n"
								+ "--generalize" + "\n"
								+ "--checkConsistency" + "\n"
								+ "--incremental" + "\n"
								+ "--computeMinTimeBound" + "\n"
								+ "--minTemp=n (degrees/0.04) (default 500, i.e. 20 degrees)" + "\n"
								+ "--maxTemp=n (degrees/0.04) (default 650, i.e. 26 degrees)" + "\n"
								+ "--help: print this message);");
				System.exit(0);
			}
		}
		// The map returned by solve is not used.
		BBModelShell m_synth_incremental = new BBModelShell(pathLen, experimentName, timeout);
		m_synth_incremental.solve(incremental, paramsToSynth, generalizationStep, simpleGeneralization, checkConsistency, computeMinTimeBound, minTemp, maxTemp);
	}

	

}
