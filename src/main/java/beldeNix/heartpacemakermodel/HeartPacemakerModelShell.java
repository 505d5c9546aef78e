/*
 * Command-line runner for the pacemaker experiment: main turns flags into settings and passes them
 * to solve. solve builds the solver setup and, unlike the fixed runner, lets the caller choose the
 * generalization, consistency and time-bound options, the heart-safety bounds, overApproximation,
 * and the SA-rate and AV-junction delay ranges. Times given in msec on the command line are
 * divided by 10 before use. PMParameterConstraints depends on the net and z3 fields that solve
 * assigns.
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

public class HeartPacemakerModelShell {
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

public HeartPacemakerModelShell(boolean realVars, boolean urgency, boolean priority,
			int pathLen, int timeStep, int parallelInstances,
			String experimentName, boolean energy, int timeout) {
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

	public Map<String, String> solve(boolean incremental, List<String> paramsToSynth, boolean generalizationStep, boolean simpleGeneralization, boolean checkConsistency, boolean computeMinTimeBound, int minSafeHeartPeriod, int maxSafeHeartPeriod, int minSArate, int maxSArate, int minAVJDelayOutmin, int maxAVJDelayOutmin, boolean overApproximation) throws Exception {

		boolean cycleDetect = false;
		boolean fpacompliant = false;
		boolean uf_over_bv = false;
		boolean verification = false;
		boolean posOverState = false;
		String solverPath = null;
		int simTimeBits, varPrecision;
		// Same width table as the fixed runner: timeStep 1 gives 5 and 10, 2 to 3 gives 4 and 8, 4
		// to 7 gives 3 and 7, anything else 2 and 6. varPrecision is one higher when pathLen
		// exceeds 30.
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

		if (parallelInstances > 1)
			solverPath = "/Users/username/Dropbox/z3-4.3.2.a5ce28d82ab2-x64-osx-10.9.2/bin/z3";

		// From here the simulation-time width equals varPrecision, replacing both the table value
		// and the value of 10 set for realVars.
		simTimeBits = varPrecision;
		Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances,
				posOverState, urgency, priority, realVars, solverPath, verification, experimentName, energy, timeout, overApproximation);
		cfg.addContextOption("MODEL", "true");

		int npaths=1, nActions=18, nVariables=7, nClocks=11;

		z3= new SolverWrapper(cfg, pathLen, npaths, nClocks, nVariables, nActions, varPrecision, simTimeBits);

		// The network here also receives the SA-rate and AV-junction delay bounds; coming from
		// main they are already in 10 msec units.
		net = new HeartPacemakerNetwork(realVars, timeStep, z3, minSArate, maxSArate, minAVJDelayOutmin, maxAVJDelayOutmin);

		//fix more parameters
		if(!paramsToSynth.contains("PM_TAVI"))
			net.getParameter("PM_TAVI").setValue(15);
		if(!paramsToSynth.contains("PM_TURI"))
			net.getParameter("PM_TURI").setValue(50);
		if(!paramsToSynth.contains("PM_TLRI"))
			net.getParameter("PM_TLRI").setValue(100);
		if(!paramsToSynth.contains("PM_TPVARP"))
			net.getParameter("PM_TPVARP").setValue(25);
		if(!paramsToSynth.contains("PM_TVRP"))
			net.getParameter("PM_TVRP").setValue(32);
		
		// Parameters left out of paramsToSynth were fixed just above before init; with
		// --params=tavi only PM_TAVI stays free, and TURI, TLRI, TPVARP and TVRP take 50, 100, 25
		// and 32.
		z3.init(net, new AtomicProposition[0]);

		//get parameter constraints and the property to verify
		BoolExpr[] pmParamsConstrs = PMParameterConstraints();
		// Safety bounds come from the caller; main's defaults 50 and 100 stand for 500 and 1000
		// msec.
		Formula heartSafe = new HeartSafety(minSafeHeartPeriod, maxSafeHeartPeriod, net, z3);		
	

    	//SYNTHESIS
    	
    	if (!(new File("out/"+experimentName).mkdirs() || new File("out/"+experimentName).exists())) 
    		throw new RuntimeException("Couldn't create experiment directory");
		    	  	
    	
    	// stats.txt is written into the experiment directory checked just above; on a rerun mkdirs
    	// returns false, and the exists test keeps that from throwing.
    	if(incremental) {
			FileWriter incrementalStatFile = new FileWriter("out/" + experimentName + "/stats.txt");

			List<Parameter> parametersToSynthesize = net.getParamsToSynthesize(); 

			
			boolean plot = true, exportToPython = true;
			long time = System.currentTimeMillis();
			int paramFactor = 10;
			// Unlike the fixed runner, random generalization is switched on; the other
			// generalization switches come from the arguments.
			boolean randomGeneralization = true;
			boolean densityBasedGeneralization = false;
			z3.incrementalSynthesisFM_norestrict(pmParamsConstrs, heartSafe, parametersToSynthesize, generalizationStep, simpleGeneralization,
					plot, exportToPython, checkConsistency, computeMinTimeBound, paramFactor, randomGeneralization, densityBasedGeneralization);
			incrementalStatFile.write("Inner problem solving time: " + (System.currentTimeMillis() - time) + "\n");

			incrementalStatFile.close();

    	} else
    		z3.solve(pmParamsConstrs, heartSafe);
		return null;
	}


	/**
	 * Builds TLRI >= TURI, TLRI > TAVI and TURI >= TAVI over the parameters' symbolic expressions.
	 * The fixed defaults 100, 50 and 15 satisfy all three, and synthesized values are checked
	 * against them too.
	 */
	public BoolExpr[] PMParameterConstraints() throws Z3Exception{
		Expr turi = net.getParameter("PM_TURI").getSymbExpr();
		Expr tpvarp = net.getParameter("PM_TPVARP").getSymbExpr();
		Expr tvrp = net.getParameter("PM_TVRP").getSymbExpr();
		Expr tavi = net.getParameter("PM_TAVI").getSymbExpr();
		Expr tlri = net.getParameter("PM_TLRI").getSymbExpr();
		
		return new BoolExpr[]{
				Utils.GE(z3, tlri, turi),
				Utils.GT(z3, tlri, tavi),
				Utils.GE(z3, turi, tavi)};
		
	}


	public static void main(String[] args) throws Exception{

		boolean urgency = true;
		boolean priority = true;
		int parallelInstances = 1;

		boolean energy = false;
		int timeout = 3600;
		int pathLen = 10;
		boolean generalizationStep = false;
		boolean simpleGeneralization = false;
		boolean checkConsistency = false;
		boolean computeMinTimeBound = false;
		int minSafeHeartPeriod = 50;
		int maxSafeHeartPeriod = 100;
		// The default name carries the current time in milliseconds, so runs without
		// --experimentName get their own out/ directory.
		String experimentName = "unnamed_" + System.currentTimeMillis();
		List<String> paramsToSynth = new ArrayList<String>();
		
		boolean incremental = false;
		boolean overApproximation = false;

		// Rates and delays are held in 10 msec units: 50 and 200 match the help text's 500 and
		// 2000 msec, and --minSArate=655 becomes 65 by integer division.
		int minSArate = 50;
		int maxSArate = 200;
		int minAVJDelayOutmin = 0;
		int maxAVJDelayOutmin = 10;
		

		// Flags are read left to right, and a later flag overwrites an earlier one, so
		// --generalize after --generalizeSimple leaves simple generalization off.
		for (String arg : args){
			if (arg.startsWith("--length="))
				pathLen=Integer.parseInt(arg.split("=")[1]);
			else if (arg.startsWith("--experimentName="))
				experimentName=arg.split("=")[1];
			else if (arg.startsWith("--params=")) {
				// Each comma-separated name is uppercased and gets the PM_ prefix only when it
				// lacks one: --params=tavi,pm_turi yields PM_TAVI and PM_TURI.
				String[] paramTexts=arg.split("=")[1].split(",");
				for(String paramText : paramTexts) {
					paramText=paramText.toUpperCase();
					if(!paramText.startsWith("PM_"))
						paramText="PM_"+paramText;
					paramsToSynth.add(paramText);
				}
			}
			else if (arg.equals("--generalizeSimple")){
				generalizationStep=true;
				simpleGeneralization=true;
			}
			else if (arg.equals("--generalize")){
				generalizationStep=true;
				simpleGeneralization=false;
			}
			else if (arg.equals("--checkConsistency"))
				checkConsistency=true;
			else if (arg.equals("--incremental"))
				incremental=true;
			else if (arg.equals("--overApproximation"))
				overApproximation=true;
			else if (arg.equals("--computeMinTimeBound"))
				computeMinTimeBound=true;
			else if (arg.startsWith("--minSafeHeartPeriod="))
				minSafeHeartPeriod=Integer.parseInt(arg.split("=")[1])/10;
			else if (arg.startsWith("--maxSafeHeartPeriod="))
				maxSafeHeartPeriod=Integer.parseInt(arg.split("=")[1])/10;
			else if (arg.startsWith("--minSArate="))
				minSArate=Integer.parseInt(arg.split("=")[1])/10;
			else if (arg.startsWith("--maxSArate="))
				maxSArate=Integer.parseInt(arg.split("=")[1])/10;
			else if (arg.startsWith("--minAVJDelayOutmin="))
				minAVJDelayOutmin=Integer.parseInt(arg.split("=")[1])/10;
			else if (arg.startsWith("--maxAVJDelayOutmin="))
				maxAVJDelayOutmin=Integer.parseInt(arg.split("=")[1])/10;
			else{
				// Any flag not matched above, --help included, prints this usage and exits with
				// status 0 before anything is solved.
				System.out.println("Arguments:\n"+ 
						"--experimentName=s\n"+
						"--length=n (default 10)\n" +
						"--params=PARAM1,PARAM2,..\n" +
						"--generalizeSimple\n" +
						"--generalize\n" +
						"--checkConsistency\n" +
						"--incremental\n" +
						"--computeMinTimeBound\n" +
						"--minSafeHeartPeriod=n msec (default 500)\n" +
						"--maxSafeHeartPeriod=n msec (default 1000)\n" +
						"--minSArate=n msec (default 500)\n" +
						"--maxSArate=n msec (default 2000)\n" +
						"--minAVJDelayOutmin=n msec (default 0)\n" +
						"--maxAVJDelayOutmin=n msec (default 100)\n" +
						"--help: print this message);");
				System.exit(0);
			}
		}

		// realVars is fixed false and timeStep 1, with no flag for either, so solve always uses
		// 10-bit widths here.
		HeartPacemakerModelShell m_synth_incremental = new HeartPacemakerModelShell(false, urgency, priority, pathLen, 1, parallelInstances, experimentName, energy, timeout);
		m_synth_incremental.solve(incremental, paramsToSynth, generalizationStep, simpleGeneralization, checkConsistency, computeMinTimeBound, minSafeHeartPeriod, maxSafeHeartPeriod, minSArate, maxSArate, minAVJDelayOutmin, maxAVJDelayOutmin, overApproximation);
	}

}
