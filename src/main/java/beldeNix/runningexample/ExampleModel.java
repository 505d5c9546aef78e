/*
 * Runs the running example end to end: main builds one model with fixed settings and calls solve.
 * solve creates a Config and a SolverWrapper sized to ExampleNetwork and builds the network on
 * that wrapper. It then registers the VP proposition with init before stating the safety formula
 * over it. Incremental synthesis returns negated safety constraints, and both upper-level solves
 * reuse them with the same RobustVerifier and parameter list. The net and z3 fields are filled
 * only inside solve.
 */
package beldeNix.runningexample;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import beldeNix.Config;
import beldeNix.RobustVerifier;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Simulator;
import beldeNix.properties.AtomicProposition;
import beldeNix.properties.Formula;
import beldeNix.properties.GloballyBCF;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExampleModel {
   /**
    * Settings copied from the constructor; net and z3 stay null until solve runs.
    */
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
   
   /*
    * Constructs the running-example model with the given configuration
    */
   public ExampleModel(boolean realVars, boolean urgency, boolean priority, int pathLen, int timeStep, int parallelInstances,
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

      /**
       * Robust incremental synthesis of the parameters that the network leaves free, then the
       * optimal robust valuation chosen by simulation, exactly and with the evolutionary strategy.
       * Results are printed and written to files; the dimacs flag has no effect.
       */
      public Map<String, String> solve(boolean dimacs) throws Exception {
            boolean cycleDetect = false;
            boolean fpacompliant = false;
            boolean uf_over_bv = false;
            boolean verification = false;
            boolean posOverState = false;
            String solverPath = null;
            boolean overApproximation = false;
            Config cfg = new Config(fpacompliant, uf_over_bv, cycleDetect, parallelInstances, posOverState, urgency, priority, realVars, solverPath, verification, experimentName, energy, timeout, overApproximation);
            cfg.addContextOption("MODEL", "true");

            // Counts that ExampleNetwork declares.
            int npaths = 1, nClocks = 3, nVariables = 2, nActions = 5;
            // Variable values and simulated time get 8 bits each here, while ExampleSimulator uses
            // 10 for its own wrapper.
            int varPrecision = 8, simTimeBits = 8;
            z3 = new SolverWrapper(cfg, pathLen, npaths, nClocks, nVariables, nActions, varPrecision, simTimeBits);
            // The network is built on the same wrapper that init, synthesis and the upper-level
            // solves use below.
            net = new ExampleNetwork(realVars, timeStep, z3);

            // A2 fires its VP edge
            AtomicProposition vp = new InnerProp(net, "VP", z3);
            // The proposition list given to init holds vp, the only proposition the formula below
            // refers to.
            z3.init(net, new AtomicProposition[]{vp});

            // In every window of 20 time units, VP fires between 1 and 3 times.
            Formula safety = new GloballyBCF(net, new Formula[]{vp}, 0, 20, 1, 3, 0, 255, true, z3);

            // Creates out/<experimentName>; an existing directory also passes, and any other
            // failure aborts the run.
            if (!(new File("out/" + experimentName).mkdirs() || new File("out/" + experimentName).exists()))
                  throw new RuntimeException("Couldn't create experiment directory");

            List<Parameter> params = net.getParamsToSynthesize();
            // The lower and upper bound arrays are taken from the parameter list, in its order.
            RobustVerifier robuVerifier = new RobustVerifier(Network.getParametersLBs(params), Network.getParametersUBs(params));
            boolean generalizationStep = true, restrictSearchSpace = false, simpleGeneralization = false, plot = true;
            int numCEsForRestrictingSpace = 10;
            // The only initial constraint is true, so synthesis starts with no extra restriction
            // beyond the parameter bounds.
            Expr[] negatedSafety = z3.incrementalSynthesisFM(new BoolExpr[]{z3.getCtx().mkTrue()}, safety, robuVerifier, params,
                  generalizationStep, restrictSearchSpace, simpleGeneralization, plot, numCEsForRestrictingSpace);

            // Objective 0 is the number of AS firings within the time bound.
            Simulator simulator = new ExampleSimulator(realVars, urgency, priority, timeStep, parallelInstances, energy);
            int objectiveFun = 0, timeBound = 200;
            // The two calls differ only in the boolean flag; both take the same negatedSafety,
            // objective and time bound of 200.
            z3.solveUpperLevel(simulator, false, objectiveFun, robuVerifier, params, negatedSafety, timeBound);
            z3.solveUpperLevel(simulator, true, objectiveFun, robuVerifier, params, negatedSafety, timeBound);
            // Callers always get null, so the returned map must not be read.
            return null;
      }
      


   public static void main(String[] args) throws Exception {
        /*
         * Synthesize parameters online using incremental solving
         */
        boolean urgency=true, priority=true;
        int parallelInstances = 1;
        boolean energy = false;
        int timeout = -1;
        int pathLen = 15;
        // Uses realVars false and timeStep 1; pathLen 15 is passed on to the SolverWrapper built
        // in solve.
        ExampleModel m_synth_incremental = new ExampleModel(false, urgency, priority, pathLen, 1, parallelInstances, "runningExampleIncremental", energy, timeout);
        m_synth_incremental.solve(false);
   }

}
