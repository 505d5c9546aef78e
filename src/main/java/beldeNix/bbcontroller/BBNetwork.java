/*
 * Assembles the heater-controller network on a given solver wrapper. Three parameters, the
 * variable temp, two clocks and two actions are registered first. Then a heater automaton and a
 * controller automaton are built, given their symbolic representation and added. The registration
 * has to come first because the controller automaton looks these items up by name in its
 * constructor.
 */
package beldeNix.bbcontroller;

import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.automata.Action;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;

public class BBNetwork extends Network {

    public BBNetwork(SolverWrapper z3) throws Exception {
    	super(z3);
    	
        addParameters();
        addVarsAndClocks();
        addActions();

        Automaton heaterComp = new HeaterAutomaton(0, this, 2);
        Automaton controllerComp = new ControllerAutomaton(1, this, 2);

        heaterComp.initSymbolicRepresentation();
        controllerComp.initSymbolicRepresentation();
        
        addAutomaton(heaterComp);
        addAutomaton(controllerComp);
    }
    
    private void addParameters() throws Z3Exception {
    	int timeStep = 1;

        // Every parameter ranges from 1 to 200 with step 1. The values 20, 40 and 10 that
        // BBModelShell pins lie inside this range.
        Integer lb = 1;
        Integer ub = 200;
        
        Parameter t_off = new Parameter("T_OFF", lb, ub, null, timeStep, z3);
        Parameter t_on = new Parameter("T_ON", lb, ub, null, timeStep, z3);
        Parameter t_poll = new Parameter("T_POLL", lb, ub, null, timeStep, z3);
        
        addParameter(t_off);
        addParameter(t_on);
        addParameter(t_poll);
    }

    private void addActions() throws Z3Exception {
    	// The two action ids, 0 and 1, match nActions = 2 in BBModelShell; every controller edge
    	// uses void.
    	Action voidAct = new Action("void", 0, z3);
    	Action tauAct = new Action("tau", 1, z3);
    	
    	addAction(voidAct);
    	addAction(tauAct);
    }

    private void addVarsAndClocks() throws Z3Exception {
    	Variable temp = new Variable(0, "temp", false, z3);
    	// temp starts at 600, the controller's switching threshold, which is 24 degrees at 0.04
    	// degrees per unit.
    	temp.setInitEvaluation(600);
    	addVariable(temp);
        
        Clock heaterClock = new Clock(0, "t_heater", false, z3);
        Clock controllerClock = new Clock(1, "t_controller", false, z3);
        
        // Both clocks start at 0, and clock ids 0 and 1 match nClocks = 2.
        heaterClock.setInitEvaluation(0);
        controllerClock.setInitEvaluation(0);
        
        addClock(heaterClock);
        addClock(controllerClock);
    }
}
