/*
 * Sets up and runs one hard-wired pacemaker-and-heart experiment on the Z3-based solver wrapper.
 * solve derives bit widths from timeStep and pathLen, builds a Config and SolverWrapper, and
 * builds the network on that wrapper. It pins each pacemaker timing parameter not listed for
 * synthesis to a default, then passes the parameter constraints and a heart-safety formula to
 * incremental synthesis or to a single solve. PMParameterConstraints reads the net and z3 fields
 * that solve assigns.
 */
package beldeNix.heartpacemakermodel;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Config;
import beldeNix.SolverWrapper;
import beldeNix.Utils;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.properties.AtomicProposition;
import beldeNix.properties.Formula;
import beldeNix.properties.HeartSafety;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeartPacemakerModel {
	private boolean realVars;
	private boolean urgency;
	private boolean priority;
	private int pathLen;
	private int timeStep;
	private int parallelInstances;
	private String experimentName;
	private Network net;
	private boolean energy;
	private int timeout;
	private SolverWrapper z3;

	public HeartPacemakerModel(boolean realVars, boolean urgency, boolean priority, int pathLen, int timeStep,
			int parallelInstances, String experimentName, boolean energy, int timeout) {
		this.realVars = realVars;
		this.urgency = urgency;
		this.priority = priority;
		this.pathLen = pathLen;
		this.timeStep = timeStep;
		this.experimentName = experimentName;
		this.parallelInstances = parallelInstances;
		this.energy = energy;
		this.timeout = timeout;
	}

	public Map<String, String> solve(boolean incremental, List<String> paramsToSynth) throws Exception {

		boolean cycleDetect = false;
		boolean fpacompliant = false;
		boolean uf_over_bv = false;
		boolean verification = false;
		boolean posOverState = false;
		String solverPath = null;
		int simTimeBits, varPrecision;
		// Picks widths from timeStep: 1 gives 5 and 10; 2 or 3 gives 4 and 8; 4 to 7 gives 3 and
		// 7; 8 and up, or below 1, gives 2 and 6. varPrecision is one higher when pathLen exceeds
		// 30, so timeStep 5 with pathLen 40 gives 8.
		if (timeStep == 1) {
			simTimeBits = 5;
			varPrecision = 10;
		} else if (timeStep <= 1 || timeStep >= 4) {
			if (timeStep <= 3 || timeStep >= 8) {
				simTimeBits = 2;
				varPrecision = pathLen <= 30 ? 6 : 7;
			} else {
				simTimeBits = 3;
				varPrecision = pathLen <= 30 ? 7 : 8;
			}
		} else {
			simTimeBits = 4;
			varPrecision = pathLen <= 30 ? 8 : 9;
		}

		if (realVars) {
			solverPath = "/Users/username/Dropbox/z3-4.3.2.a5ce28d82ab2-x64-osx-10.9.2/bin/z3";
			posOverState = true;
			simTimeBits = 10;
		}

		if (parallelInstances > 1) {
			solverPath = "/Users/username/Dropbox/z3-4.3.2.a5ce28d82ab2-x64-osx-10.9.2/bin/z3";
		}

		// The simulation-time width passed on always equals varPrecision, so with timeStep 1 both
		// are 10.
		simTimeBits = varPrecision;
		boolean overApproximation = false;
		Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances, posOverState, urgency,
				priority, realVars, solverPath, verification, experimentName, energy, timeout, overApproximation);
		cfg.addContextOption("MODEL", "true");

		int npaths = 1, nActions = 18, nVariables = 7, nClocks = 11;

		z3 = new SolverWrapper(cfg, pathLen, npaths, nClocks, nVariables, nActions, varPrecision, simTimeBits);

		net = new HeartPacemakerNetwork(realVars, timeStep, z3);

		// fix more parameters
		if (!paramsToSynth.contains("PM_TAVI"))
			net.getParameter("PM_TAVI").setValue(15);
		if (!paramsToSynth.contains("PM_TURI"))
			net.getParameter("PM_TURI").setValue(50);
		if (!paramsToSynth.contains("PM_TLRI"))
			net.getParameter("PM_TLRI").setValue(100);
		if (!paramsToSynth.contains("PM_TPVARP"))
			net.getParameter("PM_TPVARP").setValue(25);
		if (!paramsToSynth.contains("PM_TVRP"))
			net.getParameter("PM_TVRP").setValue(32);

		// The defaults above (TAVI 15, TURI 50, TLRI 100, TPVARP 25, TVRP 32) are set before init,
		// which gets the network and no atomic propositions.
		z3.init(net, new AtomicProposition[0]);

		// get parameter constraints and the property to verify
		BoolExpr[] pmParamsConstrs = PMParameterConstraints();
		// Bounds 50 and 100 match the shell runner's defaults, which stand for 500 and 1000 msec.
		Formula heartSafe = new HeartSafety(50, 100, net, z3);

		// SYNTHESIS

		if (!(new File("out/" + experimentName).mkdirs() || new File("out/" + experimentName).exists()))
			throw new RuntimeException("Couldn't create experiment directory");

		// Timing goes to out/<experimentName>/stats.txt, so the directory check just above must
		// succeed first; mkdirs returns false when the directory already exists, and the exists
		// test keeps reruns from throwing.
		if (incremental) {
			FileWriter incrementalStatFile = new FileWriter(
					"out/" + experimentName + "/stats.txt");

			List<Parameter> parametersToSynthesize = net.getParamsToSynthesize();

			boolean generalizationStep = true, simpleGeneralization = false, plot = true, exportToPython = true,
					modelConsistencyCheck = false;
			// generalizationStep ends up false, so of the generalization-related switches only the
			// min/max time-bound check is on.
			generalizationStep = false;
			boolean checkMinAndMaxTimeBound = true;
			long time = System.currentTimeMillis();
			int paramFactor = 10;
			boolean randomGeneralization = false;
			boolean densityBasedGeneralization = false;
			z3.incrementalSynthesisFM_norestrict(pmParamsConstrs, heartSafe, parametersToSynthesize, generalizationStep,
					simpleGeneralization, plot, exportToPython, modelConsistencyCheck, checkMinAndMaxTimeBound,
					paramFactor, randomGeneralization, densityBasedGeneralization);
			incrementalStatFile.write("Inner problem solving time: " + (System.currentTimeMillis() - time) + "\n");

			incrementalStatFile.close();

		} else
			z3.solve(pmParamsConstrs, heartSafe);
		return null;
	}

	/**
	 * Returns TLRI >= TURI, TLRI > TAVI and TURI >= TAVI over the parameters' symbolic
	 * expressions; the defaults 100, 50 and 15 satisfy all three. Needs net and z3, so it only
	 * works after solve has built them.
	 */
	public BoolExpr[] PMParameterConstraints() throws Z3Exception {
		Expr turi = net.getParameter("PM_TURI").getSymbExpr();
		Expr tpvarp = net.getParameter("PM_TPVARP").getSymbExpr();
		Expr tvrp = net.getParameter("PM_TVRP").getSymbExpr();
		Expr tavi = net.getParameter("PM_TAVI").getSymbExpr();
		Expr tlri = net.getParameter("PM_TLRI").getSymbExpr();

		return new BoolExpr[] { Utils.GE(z3, tlri, turi), Utils.GT(z3, tlri, tavi), Utils.GE(z3, turi, tavi) };
	}

	public static void main(String[] args) throws Exception {

		boolean urgency = true;
		boolean priority = true;
		int parallelInstances = 1;

		boolean energy = false;
		int timeout = 3600;
		int pathLen = 8;

		List<String> paramsToSynth = new ArrayList<String>();
		paramsToSynth.add("PM_TPVARP");
		paramsToSynth.add("PM_TAVI");
		
		// The list's toString goes into the name, e.g. SAFE_REGION_ND_[PM_TPVARP,
		// PM_TAVI]params_length8, which also names the out/ subdirectory.
		String experimentName = "SAFE_REGION_ND_" + paramsToSynth + "params_length" + pathLen;

		HeartPacemakerModel m_synth_incremental = new HeartPacemakerModel(false, urgency, priority, pathLen, 1,
				parallelInstances, experimentName, energy, timeout);
		
		
		m_synth_incremental.solve(true, paramsToSynth);
	}

}
