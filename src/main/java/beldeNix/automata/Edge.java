/*
 * Describes one transition of an automaton, holding each attribute either as an explicit value or
 * as a Z3 bit-vector or Boolean expression. The setters for explicit source, target and priority
 * only store the value; initSymbolicRepresentation turns them into bit-vectors once the owning
 * Automaton supplies the edge and priority sorts, while explicit action and output become
 * expressions at once. Subclasses supply guard, zone and reset constraints evaluated against a
 * State. Locations set explicitly should run their own initSymbolicRepresentation first, since
 * their symbolic expressions are copied here.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.State;

public abstract class Edge {

	private int id;

	private Integer explicitPriority;

	private Location explicitSrcLocation;

	private Location explicitTrgLocation;

	private String name;

	private BitVecNum symbExpr;

	private BitVecSort bvsort;

	private BitVecSort priorityBVsort;

	private BitVecExpr srcLocation;

	private BitVecExpr trgLocation;

	private BitVecExpr priority;

	private BitVecExpr action;

	private Action explicitAction;

	// -1 if symbolic, otherwise 1 for an output edge and 0 for an input edge
	private int isOutEdgeExplicit;

	private BoolExpr isOutEdge;

	private SolverWrapper z3;

	public Edge(int id, String name, SolverWrapper z3) throws Z3Exception {
		this.id = id;
		this.name = name;
		this.isOutEdgeExplicit = -1;
		this.z3 = z3;
	}

	public void setSrc(Location loc) throws Z3Exception {
		this.explicitSrcLocation = loc;
	}

	public void setSrc(BitVecExpr locExpr) {
		this.srcLocation = locExpr;
	}

	public void setTrg(Location loc) throws Z3Exception {
		this.explicitTrgLocation = loc;
	}

	public void setTrg(BitVecExpr locExpr) {
		this.trgLocation = locExpr;
	}

	public void setPriority(int priority) throws Z3Exception {
		this.explicitPriority = priority;
	}

	public void setPriority(BitVecExpr priorityExpr) {
		this.priority = priorityExpr;
	}

	public void setAction(Action action) throws Z3Exception {
		this.explicitAction = action;
		// The action is encoded as its id in a bit-vector as wide as the action's own sort, so
		// getAction returns a value right after this call.
		this.action = z3.getCtx().mkBV(action.getId(), action.getBvsort().getSize());
	}

	public Action getExplicitAction() {
		return explicitAction;
	}

	public void setAction(BitVecExpr actionExpr) {
		this.action = actionExpr;
	}

	public void setOutput(boolean output) throws Z3Exception {
		this.isOutEdgeExplicit = output ? 1 : 0;
		this.isOutEdge = z3.getCtx().mkBool(output);
	}

	public int isOutEdgeExplicit() {
		return this.isOutEdgeExplicit;
	}

	/**
	 * Only the symbolic flag changes here; isOutEdgeExplicit keeps its previous value, which is -1
	 * unless the boolean setter ran earlier.
	 */
	public void setOutput(BoolExpr outExpr) {
		this.isOutEdge = outExpr;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public BitVecNum getSymbExpr() {
		return symbExpr;
	}

	public BitVecSort getBvsort() {
		return bvsort;
	}

	public BitVecSort getPriorityBVsort() {
		return priorityBVsort;
	}

	public BitVecExpr getSrcLocation() {
		return srcLocation;
	}

	public BitVecExpr getTrgLocation() {
		return trgLocation;
	}

	public BitVecExpr getPriority() {
		return priority;
	}

	public BitVecExpr getAction() {
		return action;
	}

	public BoolExpr getIsOutEdge() {
		return isOutEdge;
	}

	public abstract Expr getReset(State st, Variable v) throws Z3Exception;

	public abstract Expr getReset(State st, Clock c) throws Z3Exception;

	public abstract BoolExpr isReset(Variable v) throws Z3Exception;

	public abstract BoolExpr isReset(Clock c) throws Z3Exception;

	public abstract BoolExpr getGuard(State st) throws Z3Exception;

	public abstract Expr getZone(State st) throws Z3Exception;

	@Override
	public String toString() {
		return "Id: " + id + "; Name: " + name + "; Src: "
				+ this.srcLocation + "; Trg: " + this.trgLocation + "; Action: "
				+ this.action + "; Output:" + this.isOutEdge + "; Priority:"
				+ this.priority + "; BV sort: " + this.bvsort;
	}

	public void initSymbolicRepresentation(Automaton a) throws Z3Exception {
		this.bvsort = a.getEdgeBVsort();
		this.priorityBVsort = a.getPriorityBVsort();
		// The edge id becomes a constant in the automaton's edge sort, e.g. id 5 in a 3-bit sort
		// is the bit-vector 101.
		symbExpr = z3.getCtx().mkBV(this.id, this.bvsort.getSize());
		// Explicit values win: they overwrite any symbolic priority, source or target set before
		// this call, while absent explicit values leave the symbolic ones untouched.
		if (this.explicitPriority != null)
			priority = z3.getCtx().mkBV(this.explicitPriority, this.priorityBVsort.getSize());
		if (this.explicitSrcLocation != null)
			srcLocation = this.explicitSrcLocation.getSymbExpr();
		if (this.explicitTrgLocation != null)
			trgLocation = this.explicitTrgLocation.getSymbExpr();
	}

}
