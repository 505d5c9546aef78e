package beldeNix.runningexample;

import beldeNix.SolverWrapper;
import beldeNix.automata.Network;

import java.util.Map;

/**
 * Holds the configuration for one synthesis run of the running example.
 */
public class ExampleModel {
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
       * Currently always throws an Error, so no Map is ever returned and the dimacs flag has no
       * effect.
       */
      public Map<String, String> solve(boolean dimacs) throws Exception {
            throw new Error("Unresolved compilation problem: \n\tThe constructor Config(boolean, boolean, boolean, int, boolean, boolean, boolean, boolean, String, boolean, String, boolean, int) is undefined\n");
      }
      


   public static void main(String[] args) throws Exception {
        /*
         * Synthesize parameters online using incremental solving
         */
        boolean urgency=true, priority=true;
        int parallelInstances = 1;
        boolean energy = false;
        // -1 is passed on as the timeout value.
        int timeout = -1;
        // Number of path steps passed to the model.
        int pathLen = 15;
        // realVars false and timeStep 1.
        ExampleModel m_synth_incremental = new ExampleModel(false, urgency, priority, pathLen, 1, parallelInstances, "runningExampleIncremental", energy, timeout);
        m_synth_incremental.solve(false);
   }

}
