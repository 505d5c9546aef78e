/*
 * Runs a pacemaker network model one transition at a time with Z3 to estimate total energy and an
 * average CO deviation for given parameter values. simulate builds the SolverWrapper and network
 * on first use, fixes five timing parameters, overwrites those being synthesized, and then runs
 * one of two loops. Each loop asserts the single-step encoding from state 0 to state 1 once. It
 * then repeatedly asserts the previous model's final state as the new initial state, checks, and
 * reads elapsed time, energy and whether a V-beat happened. The loop-checking variant spots a
 * revisited state through assumption literals and replays the cycle from recorded values without
 * the solver. The other variant writes every decoded step to a CSV file.
 */
package beldeNix.heartpacemakermodel;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import beldeNix.Config;
import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.automata.Automaton;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Simulator;
import beldeNix.properties.AtomicProposition;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance keeps its solver wrapper and network between simulate calls, so repeated calls
 * reuse them and only reset the per-run solver.
 */
public class HeartPacemakerSimulator implements Simulator{

	private boolean realVars;
	private boolean urgency;
	private boolean priority;
	private int timeStep;
	private int parallelInstances;
	/**
	 * Two states per path, so each solver check covers exactly one transition.
	 */
	private int pathLen;
	private String experimentName;
	private Network net;
	private boolean energy;
	private SolverWrapper z3;	
	/**
	 * Set by initSolver; simulate tests it so the wrapper and network are built once per instance.
	 */
	private boolean isSolverSet;
	/**
	 * Selects simulateLoop, which detects revisited states, or simulateLoopNoLoopChecking, which
	 * writes a CSV trace instead.
	 */
	private boolean loopChecking;
	
	public HeartPacemakerSimulator(boolean realVars, boolean urgency, 	boolean priority, int timeStep, int parallelInstances, boolean energy, boolean loopChecking){
		
		this.realVars = realVars;
		this.urgency = urgency;
		this.priority = priority;
		this.timeStep = timeStep;
		experimentName = "simulate";
		this.parallelInstances = parallelInstances;
		this.energy = energy;
		isSolverSet = false;
		pathLen = 2;
		this.loopChecking = loopChecking;
	}
	
	/**
	 * Builds the Config, then the SolverWrapper, then the HeartPacemakerNetwork, which is handed
	 * that wrapper, so the order matters.
	 */
	private void initSolver() throws Exception{
		boolean cycleDetect = false;
		boolean fpacompliant = false;		
		boolean uf_over_bv = false;
		boolean verification = false;
		boolean posOverState = false;
		String solverPath = null;
		int simTimeBits = 13;
		int varPrecision = 13;
		if(realVars){
			solverPath = "/Users/example/Dropbox/z3-4.3.2.a5ce28d82ab2-x64-osx-10.9.2/bin/z3";
			posOverState = true;
		}
		if(parallelInstances > 1 ){
			solverPath = "/Users/example/Dropbox/z3-4.3.2.a5ce28d82ab2-x64-osx-10.9.2/bin/z3";
		}
		// The field is cleared before the Config is built, so the Config always receives false for
		// energy, whatever the constructor was given.
		energy = false;
		boolean overApproximation = false;
		
		Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances, posOverState, urgency, priority, realVars, solverPath, verification, experimentName, energy, -1 , overApproximation);
		// Model generation is switched on for the context; both loops call getModel after every
		// satisfiable check.
		cfg.addContextOption("MODEL", "true");
		int npaths = 1;
		int nActions = 18;
		int nVariables = 7;
		int nClocks = 11;
		
		// The counts size the wrapper's encoding; with npaths 1 and pathLen 2 the wrapper holds a
		// single path of two states.
		z3 = new SolverWrapper(cfg,pathLen,npaths,nClocks,nVariables,nActions,varPrecision,simTimeBits);		
		net = new HeartPacemakerNetwork(realVars,timeStep, z3);

		isSolverSet = true;
	}
	
	
	@Override
	public double[] simulate(int timeBound, List<Parameter> paramsToSynthesize, Integer[] paramEvaluation) throws Exception {
		
		if(!isSolverSet){
			initSolver();
		}
				
		// Defaults for the five timing parameters; any that appear in paramsToSynthesize are
		// overwritten just below.
		net.getParameter("PM_TURI").setValue(50);
		net.getParameter("PM_TLRI").setValue(100);
		net.getParameter("PM_TAVI").setValue(15);
		net.getParameter("PM_TPVARP").setValue(25);
		net.getParameter("PM_TVRP").setValue(32);

		// paramEvaluation is read by the same index as paramsToSynthesize, so it needs at least as
		// many entries; parameters are looked up by name in this instance's network.
		for(int i = 0; i < paramsToSynthesize.size(); i++){
			net.getParameter(paramsToSynthesize.get(i).getName()).setValue(paramEvaluation[i]);
		}		
		
		// The wrapper is reinitialised with no atomic propositions on every call; both loops throw
		// unless this has happened.
		z3.init(net, new AtomicProposition[]{});	
		if(loopChecking){
			return simulateLoop(timeBound);
		}else{
			return simulateLoopNoLoopChecking(timeBound);
		}		
	}
	
	/**
	 * Simulates until globalTime exceeds timeBound, calling the solver only until the current
	 * state matches an earlier one. From then on it repeats the recorded cycle. Returns {energy,
	 * mean CO deviation}.
	 */
	private double[] simulateLoop(int timeBound) throws Exception{
		
		if(!z3.isInit()) throw new RuntimeException("Wrapper has to be initialized");
		double concreteEnergy = 0;
		List<Integer> times = new ArrayList<>();
		List<Double> energies = new ArrayList<>();
		double referenceCO = 80;
		List<Double> concreteCOs = new ArrayList<>();
		double vPeriod = 0;
		double Pdiastole = 80;
		double Psystole = 0;
		double compliance = 1.3;
		double resistance = 0.9;
		double SV = 90.0;
		double concreteCO = 0;
		boolean VBeatHappened = false;
		Path p = z3.getPaths()[0];
		Model m = null;
		Solver solv = null;		
		
		// A fresh solver per run; it is reset before returning.
		Params solverPars = z3.getCtx().mkParams();
		solv = z3.getCtx().mkSolver("QF_UFBV");
		solverPars.add("mbqi", true);
		solv.setParameters(solverPars);
		
		//**********************************
		//Assert constraints on automata
		//**********************************
		List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
		for(Automaton a : net.getAutomata().values()){
			automataConstr.add(a.getConstraints());
		}
		BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
		automataConstr.toArray(automataConstrArray);
		// Asserted outside any push, so these constraints persist across every pop in the loop
		// below.
		solv.add(automataConstrArray);

		//**********************************
		//Assert constraints on functions
		//**********************************
		List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for(ExplicitFunction f : net.getFunctions().values()){
			BoolExpr intrpr = f.getInterpretation();
			if(intrpr != null) explicitFConstrList.add(intrpr);
		}
		BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
		explicitFConstrList.toArray(explicitFConstrArray);
		if(explicitFConstrArray.length > 0) solv.add(explicitFConstrArray);
		
		int globalTime = 0;
		
		boolean init = true;
		boolean printHeader = true;
		
		State initState = p.getState(0);
		State finalState = p.getState(1);
		State s = initState;
		
		// These step constraints stay fixed; only the initial-state constraints change between
		// iterations.
		BoolExpr f1 = z3.timeSpentConstraints(s);
		BoolExpr f2 = z3.isResetinStateInterpretation(s);
		BoolExpr f3 = z3.edgeEnabledIntepretation(s);		
		BoolExpr inv = z3.generateInvariantAndRangeConstraints(s);

		BoolExpr intrp_inv = z3.invariantIntepretation(s);
		BoolExpr intrp_grd = z3.guardIntepretation(s);
		BoolExpr intrp_reset = z3.resetIntepretation(s);
		BoolExpr nonNoSenseDelays = z3.noNonSenseDelays(s);

		solv.add(f1,f2,f3,inv,intrp_inv,intrp_grd,intrp_reset,nonNoSenseDelays);

		
		solv.add(z3.transitionConstraints(s, finalState));


		// Energy is linked between the two states only when the Config has energy enabled.
		if(z3.getConfig().isEnergy()){
			solv.add(z3.energyConstraints(finalState, initState, 2, 3));
		}
						
		BoolExpr initStateConstraints = null;
		
		BoolExpr checkLoopConstraints = null;
		int pos = -1;
		// one literal per visited state, asserting that the current state differs from it
		List<BoolExpr> literals = new ArrayList<>(); 
		Status outcome;
		boolean loopfound = false;
		int loopLength = 0;
		int firstPosInLoop = -1;
		
		//left bounded simulation
		while(globalTime <= timeBound){
			
			// Until a loop is found, each iteration records the current time, energy and the CO
			// from the previous step, then solves one more step.
			if(!loopfound){
				times.add(globalTime);
				energies.add(concreteEnergy);
				if(VBeatHappened){
					concreteCOs.add(concreteCO);

				}else{
					concreteCOs.add(-1.0);
				}
				if(init ){
					init = false;										
					solv.push();

					
					initStateConstraints = z3.generateInitConstraints(initState);

				}else{
					// Popping drops the previous initial-state constraints; their negation is then
					// asserted permanently, equated to a fresh literal, so later checks can switch
					// it on as an assumption.
					solv.pop(1);						
					checkLoopConstraints = z3.getCtx().mkNot(initStateConstraints);
					BoolExpr lit = z3.getCtx().mkBoolConst("loop_lit_"+pos);
					literals.add(lit);
					
					solv.add(z3.getCtx().mkEq(lit, checkLoopConstraints));
					solv.push();
					
					// The next step starts from the final state of the last model.
					initStateConstraints = z3.generateInitConstraintsFromState(p, finalState, m);
				}

				BoolExpr[] toCheck = new BoolExpr[literals.size()];
				literals.toArray(toCheck);
				
				solv.add(initStateConstraints);
				// Assuming every literal forces the new state to differ from all earlier ones, so
				// unsat means it equals one of them.
				outcome = solv.check(toCheck);
	
				
				if(outcome == Status.UNSATISFIABLE){ //loop detected!
					
					Expr[] ucore = solv.getUnsatCore();
					// A core of more than one literal cannot pin down which earlier state
					// repeated, so the core is shrunk until one literal remains: the first
					// literal is dropped while the others stay unsatisfiable, else it is the one.
					while(ucore.length > 1){
						System.out.println("Returned a non minimal unsat core. Retrying");
						outcome = solv.check(Arrays.copyOfRange(ucore, 1, ucore.length));
						ucore = outcome == Status.UNSATISFIABLE ? solv.getUnsatCore() : new Expr[] {ucore[0]};
					}
					
					// Literal i stands for state i. Example: states 0 to 5 visited, state 5 equals
					// state 2; pos is 4 and the core is literal 2, so firstPosInLoop is 2 and
					// loopLength is 3.
					firstPosInLoop = literals.indexOf(ucore[0]);
					loopLength = pos - firstPosInLoop + 1;
					
					// From here the solver is no longer called; pos indexes the position inside
					// the detected cycle.
					pos = 0;
					loopfound = true;
					continue;	
				}
				
				
				m = solv.getModel();				
							
				// Elapsed time for this step, read with model completion and parsed as an integer.
				int timePassed = Integer.parseInt(m.eval(s.getTime(), true).toString());
				globalTime += timePassed;
				concreteEnergy += z3.getConcreteEnergy(initState, m, 2, 3);
				
				//Evaluate  the model (pacemaker)
				VBeatHappened = z3.VbeatHappened(initState, m);
				// A beat right after the start or after the previous beat has vPeriod 0 and yields
				// no CO value.
				if(VBeatHappened && vPeriod == 0){
					// no time since the start or the last beat, so no output for this beat
					concreteCO = -1;
				}else if(VBeatHappened){
					// vPeriod grows by timePassed/100 per beatless step. Example: steps of 40 and
					// 60 give vPeriod 1.0, Ts 0.25, Td 0.75, Psystole about 126.95, Pdiastole
					// about 66.88, CO about |78.09 - 80| = 1.91.
					double Ts = vPeriod/4;
					double Td = Ts * 3;
					// Two-element windkessel: pressure decays with time constant
					// resistance*compliance (1.17 here) while stroke volume SV is ejected over Ts.
					Psystole = (Math.exp(-Ts/(resistance * compliance)) * Pdiastole) + ((resistance * SV / Ts) * (1 - Math.exp(-Ts/(resistance * compliance))));
					Pdiastole = Psystole * Math.exp(-Td/(resistance * compliance));
					concreteCO = Math.abs(((compliance * (Psystole - Pdiastole)) / vPeriod) - referenceCO);
					vPeriod = 0;
				}else{
					//there's no v-beat, so v-period is incremented
					vPeriod += timePassed/100.0;
				}
				pos++;	
				continue;
			}
			
			// Adds the recorded time and energy differences of the matching cycle step. In the
			// example, pos 0 to 2 replays steps 2→3, 3→4 and 4→5, then wraps.
			globalTime += times.get(firstPosInLoop + pos+1) - times.get(firstPosInLoop + pos);
			concreteEnergy += energies.get(firstPosInLoop + pos+1) - energies.get(firstPosInLoop + pos);
			concreteCOs.add(concreteCOs.get(firstPosInLoop + pos));
			
			pos = (pos+1) % loopLength;
		}

		
		// Entries of -1 mark steps without a usable beat and are excluded; if none remain, the CO
		// result is 0.
		double sumCOs = 0;
		int numCOs = 0;
		for(double CO: concreteCOs){
			if(CO >= 0){
				sumCOs += CO;
				numCOs++;
			}
		}
		
		
		solv.reset();

		// Index 0 holds total energy and index 1 the mean CO deviation.
		return new double[]{concreteEnergy, numCOs > 0 ? sumCOs/numCOs : 0};
		
	}
	

	/**
	 * Same stepping and CO computation as simulateLoop without revisit detection, so every step is
	 * solved. Each satisfiable step is also decoded into a CSV trace.
	 */
	private double[] simulateLoopNoLoopChecking(int timeBound) throws Exception{
		
		if(!z3.isInit()) throw new RuntimeException("Wrapper has to be initialized");
		// Created in the working directory; decodeStep receives printHeader true only for the
		// first written step.
		FileWriter fw = new FileWriter("simulation_trace_noloopchecking.csv");
		double concreteEnergy = 0;
		List<Integer> times = new ArrayList<>();
		List<Double> energies = new ArrayList<>();
		double referenceCO = 80;
		List<Double> concreteCOs = new ArrayList<>();
		double vPeriod = 0;
		double Pdiastole = 80;
		double Psystole = 0;
		double compliance = 1.3;
		double resistance = 0.9;
		double SV = 90.0;
		double concreteCO = 0;
		boolean VBeatHappened = false;
		Path p = z3.getPaths()[0];
		Model m = null;
		Solver solv = null;		
		
		Params solverPars = z3.getCtx().mkParams();
		solv = z3.getCtx().mkSolver("QF_UFBV");
		solverPars.add("mbqi", true);
		solv.setParameters(solverPars);
		
		//**********************************
		//Assert constraints on automata
		//**********************************
		List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
		for(Automaton a : net.getAutomata().values()){
			automataConstr.add(a.getConstraints());
		}
		BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
		automataConstr.toArray(automataConstrArray);
		solv.add(automataConstrArray);

		//**********************************
		//Assert constraints on functions
		//**********************************
		List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for(ExplicitFunction f : net.getFunctions().values()){
			BoolExpr intrpr = f.getInterpretation();
			if(intrpr != null) explicitFConstrList.add(intrpr);
		}
		BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
		explicitFConstrList.toArray(explicitFConstrArray);
		if(explicitFConstrArray.length > 0) solv.add(explicitFConstrArray);
		
		int globalTime = 0;
		
		boolean init = true;
		boolean printHeader = true;
		
		State initState = p.getState(0);
		State finalState = p.getState(1);
		State s = initState;
		
		BoolExpr f1 = z3.timeSpentConstraints(s);
		BoolExpr f2 = z3.isResetinStateInterpretation(s);
		BoolExpr f3 = z3.edgeEnabledIntepretation(s);		
		BoolExpr inv = z3.generateInvariantAndRangeConstraints(s);

		BoolExpr intrp_inv = z3.invariantIntepretation(s);
		BoolExpr intrp_grd = z3.guardIntepretation(s);
		BoolExpr intrp_reset = z3.resetIntepretation(s);
		BoolExpr nonNoSenseDelays = z3.noNonSenseDelays(s);

		solv.add(f1,f2,f3,inv,intrp_inv,intrp_grd,intrp_reset,nonNoSenseDelays);

		
		solv.add(z3.transitionConstraints(s, finalState));


		if(z3.getConfig().isEnergy()){
			solv.add(z3.energyConstraints(finalState, initState, 2, 3));
		}
						
		BoolExpr initStateConstraints = null;
		
		Status outcome;
		//left bounded simulation
		while(globalTime <= timeBound){
			
			times.add(globalTime);
			energies.add(concreteEnergy);
			if(VBeatHappened){
				concreteCOs.add(concreteCO);

			}else{
				concreteCOs.add(-1.0);
			}

			if(init ){
				init = false;										
				solv.push();				
				initStateConstraints = z3.generateInitConstraints(initState);

			}else{
				// Replaces the previous initial-state constraints with those taken from the last
				// model's final state.
				solv.pop(1);						

				solv.push();
				initStateConstraints = z3.generateInitConstraintsFromState(p, finalState, m);
			}


			
			solv.add(initStateConstraints);
			outcome = solv.check();
				
			// An unsat result only prints a message; time, energy and the model stay as they were.
			if(outcome == Status.UNSATISFIABLE){ 
				System.out.println("Got an unsat. There is something wrong here");
				
			}else{
				m = solv.getModel();				
							
				int timePassed = Integer.parseInt(m.eval(s.getTime(), true).toString());
				globalTime += timePassed;
				concreteEnergy += z3.getConcreteEnergy(initState, m, 2, 3);
				
				//Evaluate  the model (pacemaker)
				VBeatHappened = z3.VbeatHappened(initState, m);
				if(VBeatHappened && vPeriod == 0){
					concreteCO = -1;
				}else if(VBeatHappened){
					double Ts = vPeriod/4;
					double Td = Ts * 3;
					Psystole = (Math.exp(-Ts/(resistance * compliance)) * Pdiastole) + ((resistance * SV / Ts) * (1 - Math.exp(-Ts/(resistance * compliance))));
					Pdiastole = Psystole * Math.exp(-Td/(resistance * compliance));
					concreteCO = Math.abs(((compliance * (Psystole - Pdiastole)) / vPeriod) - referenceCO);
					vPeriod = 0;
				}else{
					//there's no v-beat, so v-period is incremented
					vPeriod += timePassed/100.0;
				}
				
				// Each satisfiable step is decoded from the model and appended as CSV text.
				fw.write(z3.decodeStep(m, s, printHeader));
				printHeader = false;
			}						
		}

		
		double sumCOs = 0;
		int numCOs = 0;
		for(double CO: concreteCOs){
			if(CO >= 0){
				sumCOs += CO;
				numCOs++;
			}
		}
		
		
		// Clears the solver's assertions and closes the trace file once the time bound is passed.
		solv.reset();
		fw.close();
		return new double[]{concreteEnergy, numCOs > 0 ? sumCOs/numCOs : 0};				
	}
	
	
	/**
	 * Runs one simulation with integer variables, urgency and priority on, time step 1, one
	 * instance and no loop checking, then prints elapsed milliseconds and the two results.
	 */
	public static void main(String[] args){
		
		boolean loopChecking = false;
		HeartPacemakerSimulator simulator = new HeartPacemakerSimulator(false, true, true, 1, 1, false,loopChecking);
		
		try {
			// Called directly so that net exists for the parameter lookups below; simulate then
			// skips its own initialisation.
			simulator.initSolver();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		List<Parameter> toSynth = new ArrayList<>();
		toSynth.add(simulator.net.getParameter("PM_TLRI"));
		toSynth.add(simulator.net.getParameter("PM_TURI"));
		try {
			long time = System.currentTimeMillis();
			// Simulates up to time 6000 with PM_TLRI 61 and PM_TURI 68, matching the order of
			// toSynth.
			double[] results = simulator.simulate(6000, toSynth, new Integer[]{61, 68});
			System.out.println(System.currentTimeMillis()-time);
			System.out.println("energy: "+results[0] +"; co: "+results[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
}
