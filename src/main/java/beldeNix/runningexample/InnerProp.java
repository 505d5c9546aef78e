/*
 * Atomic proposition that holds at path position i exactly when A2's fired edge in that state is
 * e_A2_0, its VP edge. The edge's symbolic id is read once in the constructor, so A2 must already
 * be in the network.
 */
package beldeNix.runningexample;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.automata.Automaton;
import beldeNix.automata.Network;
import beldeNix.properties.AtomicProposition;

public class InnerProp extends AtomicProposition {
	private Automaton a2automaton;
	private BitVecNum vpedge;

	public InnerProp(Network net, String id, SolverWrapper z3) {
		super(net, id, z3);
		this.a2automaton = net.getAutomaton("A2");
		this.vpedge = a2automaton.getEdge("e_A2_0").getSymbExpr();
	}

	@Override
	public BoolExpr SAT(Path p, int i) throws Z3Exception {
		State s = p.getState(i);
		return z3.getCtx().mkEq(vpedge, s.getFiredEdge(a2automaton));
	}

}
