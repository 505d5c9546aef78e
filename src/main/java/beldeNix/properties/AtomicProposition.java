/*
 * Base for propositions checked at a single path position: it stores the network, an identifier
 * and the solver wrapper, and leaves SAT to subclasses.
 */
package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;

public abstract class AtomicProposition implements Formula {
	private Network net;
	private String id;
	protected SolverWrapper z3; 

	public AtomicProposition(Network net, String id, SolverWrapper z3) {
		this.net = net;
		this.id = id;
		this.z3 = z3;
	}

	public String getId() {
		return id;
	}

	public Network getNet() {
		return net;
	}

	@Override
	public abstract BoolExpr SAT(Path p, int i) throws Z3Exception;

}
