/*
 * Builds the Z3 condition that temp lies in the inclusive range from lbound to ubound at a given
 * position of a path.
 */
package beldeNix.bbcontroller;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Network;
import beldeNix.properties.Formula;

// this does not check for safety conditions on any of the model parameters
public class TempSafety implements Formula {

	private int lbound;
	private int ubound;
	private Network net;
	private SolverWrapper solvWrap;
	
	public TempSafety(int lbound, int ubound, Network net, SolverWrapper solvWrap) {
		this.lbound = lbound; 
		this.net = net;
		this.ubound = ubound;
		this.solvWrap = solvWrap;
	}
	
	/**
	 * Reads temp at state i by name on each call. For example, with bounds 18 and 25, a temp of 26
	 * makes the returned conjunction false.
	 */
	@Override
	public BoolExpr SAT(Path p, int i) throws Z3Exception {
		State s = p.getState(i);
		Expr temp = s.getVariableEval(net.getVariable("temp"));
		Expr lb = Utils.MkConst(solvWrap, lbound);
		Expr ub = Utils.MkConst(solvWrap, ubound);
		return solvWrap.getCtx().mkAnd(Utils.GE(solvWrap, temp, lb), Utils.LE(solvWrap, temp, ub));
	}
	
}
