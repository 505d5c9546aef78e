/*
 * Holds a named item with an id, a global flag, two bit-vector sorts and an optional initial
 * evaluation. The constructor turns the id into a bit-vector constant of bvsort's width, and that
 * constant is not changed afterwards.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.Utils;

public class Evaluable {

	private int id;

	private String name;

	private BitVecSort bvsort;

	private BitVecSort bvValueSort;

	private Expr initEvaluation;

	private boolean global;

	private BitVecNum symbExpr;

	private SolverWrapper z3;

	/**
	 * Evaluable constructor
	 * 
	 * @throws Z3Exception
	 */
	public Evaluable(int id, String name, boolean global, BitVecSort bvsort, BitVecSort bvValueSort, SolverWrapper z3)
			throws Z3Exception {
		this.name = name;
		this.id = id;
		this.global = global;
		this.bvsort = bvsort;
		this.bvValueSort = bvValueSort;
		this.z3 = z3;
		// symbExpr depends only on id and bvsort, both fixed here, so it is built once; e.g. id 2
		// with a 4-bit sort gives 0010.
		this.symbExpr = this.z3.getCtx().mkBV(this.id, this.bvsort.getSize());
	}

	public boolean isGlobal() {
		return global;
	}

	public BitVecNum getSymbExpr() {
		return symbExpr;
	}

	public String getName() {
		return name;
	}

	public Expr getInitEvaluation() {
		return this.initEvaluation;
	}

	public void setInitEvaluation(BitVecExpr initEvaluation) {
		this.initEvaluation = initEvaluation;
	}

	public void setInitEvaluation(int initEvaluation) throws Z3Exception {
		// The int is turned into an expression by Utils.MkConst, without reference to bvValueSort;
		// initEvaluation stays null until one of the two setters runs.
		this.initEvaluation = Utils.MkConst(this.z3, initEvaluation);
	}

	public int getId() {
		return id;
	}

	public BitVecSort getBVsort() {
		return bvsort;
	}

	public BitVecSort getValueBVsort() {
		return this.bvValueSort;
	}

	@Override
	public String toString() {
		return "Id: " + this.id + "; Name: " + this.name
				+ "; Global: " + this.global + "; Init: " + this.initEvaluation
				+ "; BV sort: " + this.bvsort;
	}
}
