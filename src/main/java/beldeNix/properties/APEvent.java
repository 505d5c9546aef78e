/*
 * Atomic proposition that holds at a path position when the action on the edge the LRI automaton
 * fired there equals the network's AP action.
 */
package beldeNix.properties;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.automata.Automaton;
import beldeNix.automata.Network;

public class APEvent extends AtomicProposition {
	public APEvent(Network net, String id, SolverWrapper z3) {
		super(net,id,z3);
	}

	public BoolExpr SAT(Path p, int i) throws Z3Exception {
		Network net = getNet();
		State s = p.getState(i);
		//Get AP action (AP)
		BitVecExpr AP_Action = net.getAction("AP").getSymbExpr();
		//Get LRI automaton
		Automaton concreteComp = net.getAutomaton("LRI");
		// Get fired edge
		BitVecExpr edge = s.getFiredEdge(concreteComp);
		//Get concrete action firing edge
		Expr Action_Fired = concreteComp.getActionFun().apply(edge);
		// The result is a symbolic equality, so the solver decides it for each model; it is not
		// evaluated here.
		return z3.getCtx().mkEq(AP_Action,Action_Fired);

	}

}
