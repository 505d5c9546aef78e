/*
 * Represents an automaton location identified by id and name, with a state-dependent invariant
 * supplied by subclasses.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.State;

public abstract class Location {

	private int id;

	private String name;

	private BitVecNum symbExpr;

	private BitVecSort bvsort;

	public Location(int id, String name) throws Z3Exception {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public BitVecNum getSymbExpr() {
		return this.symbExpr;
	}

	public BitVecSort getBVsort() {
		return bvsort;
	}

	@Override
	public String toString() {
		return "Id: " + this.id + "; Name: " + this.name
				+ "; BV sort: " + this.bvsort;
	}

	public abstract BoolExpr getInvariant(State currentState) throws Z3Exception;

	/**
	 * Until this runs, getSymbExpr and getBVsort return null. It encodes the id in the automaton's
	 * location sort, using the solver reached through the automaton's network, so edges that refer
	 * to this location should be initialized after it.
	 */
	public void initSymbolicRepresentation(Automaton a) throws Z3Exception {
		this.bvsort = a.getLocationBVsort();
		symbExpr = a.getNet().getSolverWrapper().getCtx().mkBV(this.id, this.bvsort.getSize());
	}
}
