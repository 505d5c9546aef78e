/*
 * Assembles the running-example network on a given solver wrapper. It first declares the
 * parameters, the variables and clocks, and the actions, and only then builds automata A1 and A2,
 * whose constructors look all of these up by name. Each automaton initialises its symbolic
 * representation before it is added, and the two are registered as siblings of each other in both
 * directions.
 */
package beldeNix.runningexample;

import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.automata.Action;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;

public class ExampleNetwork extends Network {
   private int timeStep;

   public ExampleNetwork(boolean realVars, int timeStep, SolverWrapper z3) throws Exception {
      super(z3);

      this.timeStep = timeStep;
      // Add the parameters
      this.addParameters();
      // add the variables
      this.addVarsAndClocks();

      // Add the actions
      this.addActions();

      // Add the two automata
      Automaton a1 = new ExampleAutomaton1(0, this, 3);
      // Ids 0 and 1 identify A1 and A2 within the network.
      Automaton a2 = new ExampleAutomaton2(1, this, 2);

      a1.initSymbolicRepresentation();
      a2.initSymbolicRepresentation();
      this.addAutomaton(a1);
      this.addAutomaton(a2);
      this.addSiblings(a1, a2);
      this.addSiblings(a2, a1);
   }

   private void addParameters() throws Z3Exception {
      // param_T has range 10 to 10 and value 10, so it is fixed; param_J and param_P get a null
      // value, with ranges 1 to 41 and 11 to 51.
      Parameter param_T = new Parameter("param_T", 10, 10, 10, this.timeStep, this.z3);
      Parameter param_J = new Parameter("param_J", 1, 41, null, this.timeStep, this.z3);
      Parameter param_P = new Parameter("param_P", 11, 51, null, this.timeStep, this.z3);

      this.addParameter(param_T);
      this.addParameter(param_J);
      this.addParameter(param_P);
   }

   private void addActions() throws Z3Exception {
      // Action ids 0 to 4 match nActions = 5 in ExampleModel and ExampleSimulator.
      Action tau = new Action("tau", 0, this.z3);
      Action ap = new Action("AP", 1, this.z3);
      Action as = new Action("AS", 2, this.z3);
      Action vp = new Action("VP", 3, this.z3);
      Action vs = new Action("VS", 4, this.z3);
      this.addAction(tau);
      this.addAction(ap);
      this.addAction(as);
      this.addAction(vp);
      this.addAction(vs);
   }

   private void addVarsAndClocks() throws Z3Exception {


      /******************
       * Variables 
       ******************/
      
      Variable beta = new Variable(0, "beta", false, this.z3);
      Variable alpha = new Variable(1, "alpha", false, this.z3);
      beta.setInitEvaluation(0);
      alpha.setInitEvaluation(0);

      this.addVariable(beta);
      this.addVariable(alpha);

      /******************
       * Clocks 
       ******************/
      Clock t_Clock = new Clock(0, "t_Clock", false, this.z3);
      Clock x_Clock = new Clock(1, "x_Clock", false, this.z3);
      Clock y_Clock = new Clock(2, "y_Clock", false, this.z3);

      t_Clock.setInitEvaluation(0);
      x_Clock.setInitEvaluation(0);
      y_Clock.setInitEvaluation(0);

      this.addClock(t_Clock);
      this.addClock(x_Clock);
      this.addClock(y_Clock);

   }

}
