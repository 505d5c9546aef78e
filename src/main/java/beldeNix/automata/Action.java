/*
 * Couples an action label with a numeric id and encodes that id as a bit-vector constant of the
 * solver's action sort.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;

public class Action {
	private String label;
	private int id;
	private BitVecExpr symbExpr;
	private BitVecSort bvsort;
	private SolverWrapper z3;
	
	public Action(String label, int id, SolverWrapper z3) throws Z3Exception {
		this.label = label;
		this.id = id;
		this.z3 = z3;
		
		bvsort = this.z3.getActionBVsort();
		// Built once here, so the width is that of the action sort as it stands when the action is
		// created.
		this.symbExpr = this.z3.getCtx().mkBV(this.id, bvsort.getSize());
	}

	public int getId() {
		return id;
	}

	public BitVecExpr getSymbExpr() {
		return symbExpr;
	}

	public BitVecSort getBvsort() {
		return bvsort;
	}

	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return "Id: "+id+"; Label: "+label;
	}
}
