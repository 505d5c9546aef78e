/*
 * Simulates the example network concretely for one parameter setting and counts how often A2 fires
 * its AS edge within a time bound. On its first call, simulate builds a two-state SolverWrapper
 * and an ExampleNetwork; on each call it writes the requested parameter values, re-initialises the
 * wrapper and hands over to simulateLoop. simulateLoop asks Z3 for one step at a time from a
 * concrete state, adding up elapsed time and AS firings, and forbids each new start state from
 * equalling an earlier one. Once that becomes impossible, the repeating stretch is replayed from
 * recorded totals until the bound is passed.
 */
package beldeNix.runningexample;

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
import beldeNix.automata.Edge;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Simulator;
import beldeNix.properties.AtomicProposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExampleSimulator implements Simulator {
   private boolean realVars;
   private boolean urgency;
   private boolean priority;
   private int timeStep;
   private int parallelInstances;
   private int pathLen;
   private String experimentName;
   private Network net;
   private boolean energy;
   private SolverWrapper z3;
   private boolean isSolverSet;
      
   public ExampleSimulator(boolean realVars, boolean urgency, boolean priority, int timeStep, int parallelInstances,
         boolean energy) {
      this.realVars = realVars;
      this.urgency = urgency;
      this.priority = priority;
      this.timeStep = timeStep;
      this.experimentName = "exampleSimulate";
      this.parallelInstances = parallelInstances;
      this.energy = energy;
      this.isSolverSet = false;
      // The path length is 2 because simulateLoop only uses path states 0 and 1.
      this.pathLen=2;
   }

   @Override
   public double[] simulate(int timebound, List<Parameter> params, Integer[] parSettings) throws Exception{
      // The solver and network are built on the first call and reused afterwards.
      if(!isSolverSet){
         boolean cycleDetect = false;
         boolean fpacompliant = false;
         boolean uf_over_bv = false;
         boolean verification = false;
         boolean posOverState = false;
         String solverPath = null;
         boolean overApproximation = false;
         Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances, posOverState, urgency, priority, realVars, solverPath, verification, experimentName, energy, -1, overApproximation);
         cfg.addContextOption("MODEL", "true");
         // Counts that ExampleNetwork declares.
         int npaths = 1, nClocks = 3, nVariables = 2, nActions = 5;
         int varPrecision = 10, simTimeBits = 10;
         z3 = new SolverWrapper(cfg, pathLen, npaths, nClocks, nVariables, nActions, varPrecision, simTimeBits);
         net = new ExampleNetwork(realVars, timeStep, z3);
         isSolverSet = true;
      }

      // parSettings[i] is the value of params.get(i).
      for(int i = 0; i < params.size(); i++){
         // Values go to the network's own Parameter found by name, and they persist into later
         // calls unless overwritten.
         net.getParameter(params.get(i).getName()).setValue(parSettings[i]);
      }

      // init runs on every call, after the values are set, with no propositions.
      z3.init(net, new AtomicProposition[0]);
      return simulateLoop(timebound);
   }

      private double[] simulateLoop(int timeBound) throws Exception {

       	if(!z3.isInit()) {
            throw new RuntimeException("Wrapper has to be initialized");
        }

        double concreteASs=0.0;
        
        // times.get(k) and ASs.get(k) hold the total time and AS count when step k began; the
        // replay branch reads differences of neighbouring entries.
        List<Integer> times = new ArrayList<>();
        List<Double> ASs = new ArrayList<>();
        
     	/*
     	 * Solve I(s_0) /\ T(s_0, s_1)
     	 */
        Path p = z3.getPaths()[0];
        
     	Model m = null;
     	Solver solv = null;
     	
		Params solverPars = z3.getCtx().mkParams();
		// A new solver is made for each call and reset before returning.
		solv = z3.getCtx().mkSolver("QF_UFBV");
	    solverPars.add("mbqi", true);
	    solv.setParameters(solverPars);
	    
	     
	    List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
	    for(Automaton a: net.getAutomata().values()) {
	        automataConstr.add(a.getConstraints());
	    }
	    BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
	    automataConstr.toArray(automataConstrArray);
	    // These constraints are added outside any push, so they stay for the whole run.
	    solv.add(automataConstrArray);
	    
	     
	    List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for(ExplicitFunction f : net.getFunctions().values()) {
			BoolExpr intrpr = f.getInterpretation();
			if (intrpr != null) explicitFConstrList.add(intrpr);
		}
        BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
        explicitFConstrList.toArray(explicitFConstrArray);
        // Nothing is added when no function has an interpretation.
        if(explicitFConstrArray.length>0) solv.add(explicitFConstrArray);
        int globalTime=0;
        boolean init=true;
		boolean printHeader = true;
        State initState=p.getState(0);
        State finalState=p.getState(1);
        // Only state 0 and the step from state 0 to state 1 are encoded; each step binds state 0
        // to a concrete state and reads state 1 as its successor.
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
     	BoolExpr initStateConstraints = null, checkLoopConstraints=null;
		// pos starts at -1 and is incremented after each step, so after step k it equals k, and
		// the next literal, loop_lit_k, is bound to the negation of the state where step k began.
		int pos=-1;
     	List<BoolExpr> literals = new ArrayList<BoolExpr>();
     	boolean loopfound=false;
        int loopLength=0, firstPosInLoop=-1;
     	while(globalTime<=timeBound) {
     	   
     	   if(!loopfound) {
               times.add(globalTime);
               ASs.add(concreteASs);
     	     	/*
     	     	 * Check if sat(I(s_0), markers), if not add blocking clause
     	     	 * 
     	     	 */
    	     	if(init) {
     	     	    init=false;
     	     	    solv.push();
    	     	 	initStateConstraints = z3.generateInitConstraints(initState);
    	     	}else {
                // Drops the previous start-state constraints, pushed alone, so that the literal
                // below can negate them while the next start state is pushed in their place.
                solv.pop(1);
                checkLoopConstraints = z3.getCtx().mkNot(initStateConstraints);
                // create new literal
				// this is the differential constraint corresponding to the check literal
				BoolExpr lit = z3.getCtx().mkBoolConst("loop_lit_"+pos);
				// add the literal to differential constraints
				literals.add(lit);
				// assert that the literal maps to the actual constraints
				solv.add(z3.getCtx().mkEq(lit, checkLoopConstraints));
                solv.push();
                // The next start state is taken from the last model's values for state 1.
                initStateConstraints = z3.generateInitConstraintsFromState(p, finalState, m);
    	     	}
    	     	BoolExpr[] toCheck = new BoolExpr[literals.size()];
    	     	literals.toArray(toCheck);
    	     	solv.add(initStateConstraints);
    	     	// Checking under all literals demands a start state unlike every earlier one;
    	     	// UNSAT means the new state repeats one of them.
    	     	Status outcome = solv.check(toCheck);
    	     	if(outcome == Status.UNSATISFIABLE) {

                    // the remaining core literal marks the state where the loop starts
                    Expr[] ucore = solv.getUnsatCore();
                    // Only a single-literal core shows which earlier state repeats, so larger
                    // cores are shrunk until one literal remains: the first literal is dropped
                    // while the others stay unsatisfiable, else it is the one.
                    while(ucore.length>1) {
                        System.out.println("Returned a non minimal unsat core. Retrying");
                        outcome=solv.check(Arrays.copyOfRange(ucore, 1, ucore.length));
                        ucore = outcome == Status.UNSATISFIABLE ? solv.getUnsatCore() : new Expr[] {ucore[0]};
                    }
                    
                    // Example: start states 0 to 4 were distinct and state 5 equals state 2, so
                    // pos is 4, firstPosInLoop is 2 and loopLength is 3.
                    firstPosInLoop = literals.indexOf(ucore[0]);
                    loopLength=pos-firstPosInLoop+1;
                    // pos now indexes steps within the loop; times and ASs already hold an entry
                    // for the repeated state, so firstPosInLoop + loopLength is a valid index.
                    pos=0;
                    loopfound=true;

                    // Skips the model read below; the next pass takes the replay branch.
                    continue;

    	     	}
    	     	
     	     	/*
     	     	 * Simulate s_0
     	     	 */
    	     	m = solv.getModel();
    	     	// Model completion is on, so the delay of state 0 gets a value; parseInt needs its
    	     	// text to be a decimal integer.
    	     	int timePassed = Integer.parseInt(m.eval(s.getTime(),true).toString());
                globalTime+=timePassed;
                
                Automaton a2 = net.getAutomaton("A2");
               Edge ASEdge = a2.getEdge("e_A2_1");
               // Counts one AS firing when A2's fired edge in state 0 is e_A2_1, its AS edge.
               boolean ASfired = m.eval(z3.getCtx().mkEq(initState.getFiredEdge(a2), ASEdge.getSymbExpr()), true).isTrue();
               concreteASs += ASfired?1:0;
               pos++;
     	   }else{
                 /*
                  * Loop found: replay the recorded steps of the loop
                  */
                 
                 globalTime += times.get(firstPosInLoop+pos+1)-times.get(firstPosInLoop+pos);
                 concreteASs += ASs.get(firstPosInLoop+pos+1)-ASs.get(firstPosInLoop+pos);
                 pos = (pos+1)%loopLength;
             }

     	}
    	// Clears the solver's assertions before returning.
    	solv.reset();
        // The single entry is objective 0, the AS count.
        return new double[]{concreteASs};

     	
     }

}
