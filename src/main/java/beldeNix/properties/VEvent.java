/*
 * Atomic proposition that holds at a position when the Ventricle automaton's fired edge carries
 * either the Vget or the VP action. It is encoded as a disjunction of two Z3 equalities on the
 * automaton's action function.
 */
package beldeNix.properties;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.automata.Automaton;
import beldeNix.automata.Network;

public class VEvent extends AtomicProposition {
	public VEvent(Network net, String id, SolverWrapper z3) {
		super(net,id,z3);
	}
	
	public BoolExpr SAT(Path p, int i) throws Z3Exception {
		Network net = getNet();
		State s = p.getState(i);
		Context z3 = this.z3.getCtx();
		//Get vget and VP actions (vget, VP)
		BitVecExpr vget_Action = net.getAction("Vget").getSymbExpr();
		BitVecExpr vp_Action = net.getAction("VP").getSymbExpr();
		
		//Get firing Ventricle edge 
		Automaton concreteComp = net.getAutomaton("Ventricle");
		// Get fired edge
		BitVecExpr edge = s.getFiredEdge(concreteComp);
		//Get concrete action firing edge
		Expr Action_Fired = concreteComp.getActionFun().apply(edge);
		
		BoolExpr vget_Action_Fired =z3.mkEq(vget_Action, Action_Fired);
		BoolExpr vp_Action_Fired = z3.mkEq(vp_Action, Action_Fired);
		
		// Either action is enough; if the fired edge's action matches neither, the proposition is
		// false at this position.
		return z3.mkOr(vget_Action_Fired,vp_Action_Fired);
		
	}
}
