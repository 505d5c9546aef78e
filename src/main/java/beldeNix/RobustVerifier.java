/*
 * Searches, with the Z3 bit-vector solver, for integer parameter valuations that stay clear of an
 * unsafe region together with every point within a given radius, and for the largest such radius.
 * Each parameter is a fresh bit-vector constant kept between per-parameter bounds, and a
 * universally quantified constraint over a second set of bound variables states that the radius
 * box around the parameters avoids the unsafe region. Callers gather unsafe behaviour with
 * updateUnsafeRegionForBoundVariables (over the bound variables) or updateUnsafeRegion (over the
 * parameters themselves). maxRobustRadius folds the gathered region into the permanent assertions,
 * searches the radius and records a witness, and enumerateWitnesses and isRobust then query
 * against those assertions. Each query sets its radius and bounds inside a push/pop pair, so only
 * constraints added outside those scopes persist.
 */
package beldeNix;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import beldeNix.automata.Network;
import beldeNix.automata.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RobustVerifier {
	
	private Context ctx;
	private Solver solver;
	/**
	 * Quantified copies of the parameters, named p_i, over which regions passed to
	 * updateUnsafeRegionForBoundVariables are written.
	 */
	private Expr[] boundVariables;
	/**
	 * Free parameter constants whose model values become witnesses; index i matches lbs[i], ubs[i]
	 * and the position in the synthesis list.
	 */
	private BitVecExpr[] paramExpressions;
	private BitVecExpr radiusExpression;
	private int[] lbs;
	private int[] ubs;
	/**
	 * Disjunction of unsafe regions gathered since the last maxRobustRadius call; reset to false
	 * once folded into a quantifier.
	 */
	private BoolExpr unsafeRegion;
	private BitVecSort bvsort;
	/**
	 * Conjunction of equalities naming the witness from the last maxRobustRadius, negated by
	 * enumerateWitnesses so that witness is not found again; false when there is none.
	 */
	private BoolExpr witnessesToExclude;
	
	private BoolExpr parameterConstraints;
	private boolean areParamConstraintsSet = false;
	
	/**
	 * Most recent witness, or null when the last radius search ended at zero.
	 */
	private Integer[] lastConcreteWitness;
	
	public RobustVerifier(int[] lbs, int[] ubs) throws Z3Exception {
		
		HashMap<String, String> cfg = new HashMap<String, String>();
		cfg.put("model", "true"); // This is needed in order to get a model when doing a SAT call
		this.ctx = new Context(cfg);
		Params solverPars = ctx.mkParams();
		solver = ctx.mkSolver("BV");
		// Model-based quantifier instantiation lets the solver handle the forall constraint built
		// by forAllConstraint.
		solverPars.add("mbqi", true);
		solver.setParameters(solverPars);
		
		// Rejects mismatched or empty bound arrays and any lower bound above its upper bound.
		boolean wrongArguments = lbs.length != ubs.length || lbs.length < 1;
		for (int i = 0; i < lbs.length && !wrongArguments; ++i) {
			wrongArguments = wrongArguments || lbs[i] > ubs[i];
		}
		
		if (wrongArguments)
			throw new IllegalArgumentException("Wrong init arguments");
		
		this.lbs = lbs;
		this.ubs = ubs;
		
		int ubMax = 0;
		for (int ub : this.ubs) {
			ubMax = Math.max(ubMax, ub);
		}
		// Width comes from the largest upper bound plus one, with one extra bit; parameters, bound
		// variables and radius all share this sort, so unsigned comparisons between them need no
		// extension.
		int nBits = Utils.nBits(ubMax+1)+1;
		
		this.paramExpressions = new BitVecExpr[this.lbs.length];
		
		this.bvsort = ctx.mkBitVecSort(nBits);
		
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			this.paramExpressions[i] = (BitVecExpr) ctx.mkFreshConst("param_" + i, this.bvsort);
		}
				
		this.boundVariables = new Expr[this.lbs.length];
		
		for (int i = 0; i < this.boundVariables.length; ++i) {
			this.boundVariables[i] = ctx.mkConst("p_" + i, this.bvsort);
		}
		
		this.radiusExpression = (BitVecExpr) ctx.mkFreshConst("radius", this.bvsort);
		this.unsafeRegion = ctx.mkFalse();
		
		this.parameterConstraints = ctx.mkTrue();
	}
	
	/**
	 * Returns the symbolic constant of a parameter being synthesized, found by its index in the
	 * list, or else a numeral of the parameter's current value, so the list order has to match
	 * paramExpressions.
	 */
	private BitVecExpr fetchParamExpression(Network net, String paramName, List<Parameter> parametersToSynthesize) throws Z3Exception {
		Parameter par = net.getParameter(paramName);
		
		int pos = -2;
		BitVecExpr ret;
		if ((pos = parametersToSynthesize.indexOf(par)) == -1) {
			ret = MkConst(net.getParameter(paramName).getValue());
		} else {
			ret = paramExpressions[pos];
		}
		return ret;
	}

	public void setPMParameterConstraints(Network net, List<Parameter> parametersToSynthesize) throws Z3Exception {
		// The ordering is asserted once, outside any push, so it constrains every later check;
		// later calls do nothing.
		if (!areParamConstraintsSet) {
			BitVecExpr tlri = fetchParamExpression(net, "PM_TLRI", parametersToSynthesize);
			BitVecExpr turi = fetchParamExpression(net, "PM_TURI", parametersToSynthesize);
			BitVecExpr tvarp = fetchParamExpression(net, "PM_TPVARP", parametersToSynthesize);
			BitVecExpr tvrp = fetchParamExpression(net, "PM_TVRP", parametersToSynthesize);
			BitVecExpr tavi = fetchParamExpression(net, "PM_TAVI", parametersToSynthesize);
			
			// Unsigned ordering: TLRI is at least TVRP, TPVARP and TURI, and TURI is at least
			// TVRP, TPVARP and TAVI; fixed parameters enter as numerals.
			parameterConstraints = ctx.mkAnd(
					ctx.mkBVUGE(tlri, tvrp), 
					ctx.mkBVUGE(tlri, tvarp),
					ctx.mkBVUGE(tlri, turi),
					ctx.mkBVUGE(turi, tvrp),
					ctx.mkBVUGE(turi, tvarp),
					ctx.mkBVUGE(turi, tavi)
				);
			solver.add(parameterConstraints);
			areParamConstraintsSet = true;
		}
	}
	
	/**
	 * Tests one valuation at a fixed radius against the persistent assertions, including any
	 * forall constraints already added by maxRobustRadius.
	 */
	public boolean isRobust(Integer[] valuation, int radius) throws Z3Exception {
		solver.push();
		
		boolean ret;
		BitVecExpr bvRadius = ctx.mkBV(radius, bvsort.getSize());
		solver.add(ctx.mkEq(radiusExpression, bvRadius));
		
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			// A value whose box would pass its bounds fails without a solver call, e.g. bounds
			// 0..10 with radius 2 admit only 2..8; the scope is popped first so the solver stack
			// stays balanced.
			if (valuation[i] < this.lbs[i]+radius || valuation[i] > this.ubs[i]-radius) {
				solver.pop(1);
				return false;
			} else {
				BitVecExpr paramVal = ctx.mkBV(valuation[i], bvsort.getSize());
				solver.add(ctx.mkEq(this.paramExpressions[i], paramVal));
			}
		}
		
		ret = solver.check() == Status.SATISFIABLE; 
		solver.pop(1);
		
		
		return ret;
	}
	
	/**
	 * Lists valuations robust at the radius, starting with the last witness; returns null when
	 * more than limit exist, e.g. limit 3 with the old witness plus two new ones yields null if a
	 * fourth check is satisfiable.
	 */
	public List<Integer[]> enumerateWitnesses(int radius, int limit) throws Z3Exception {
		List<Integer[]> ret = new ArrayList<Integer[]>();
		if (lastConcreteWitness != null) {
			ret.add(lastConcreteWitness);
		}
		
		solver.push();
		
		BitVecExpr bvRadius = ctx.mkBV(radius, bvsort.getSize());
		solver.add(ctx.mkEq(radiusExpression, bvRadius));
		
		if (lastConcreteWitness != null) {
			solver.add(ctx.mkNot(witnessesToExclude));
		}
		
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			solver.add(ctx.mkAnd(
					ctx.mkBVUGE(this.paramExpressions[i], ctx.mkBV(this.lbs[i]+radius, bvsort.getSize())),
					ctx.mkBVULE(this.paramExpressions[i], ctx.mkBV(this.ubs[i]-radius, bvsort.getSize()))
					));
		}
		Model m = null;
		
		while (solver.check() == Status.SATISFIABLE) {
			if (ret.size() >= limit) {
				ret = null;
				break;
			}
			m = solver.getModel();
			lastConcreteWitness = new Integer[this.paramExpressions.length];
			BoolExpr[] witnessExpr = new BoolExpr[this.paramExpressions.length];
			for (int i = 0; i < this.paramExpressions.length; ++i) {
				// Model completion gives every parameter a value; the numeral's text is parsed as
				// a decimal integer.
				lastConcreteWitness[i] = Integer.parseInt(m.eval(this.paramExpressions[i], true).toString());
				witnessExpr[i] = ctx.mkEq(paramExpressions[i], MkConst(lastConcreteWitness[i]));
			}
			
			// Blocking this exact assignment forces the next check to find a different one; the
			// blocks vanish at the pop below.
			solver.add(ctx.mkNot(ctx.mkAnd(witnessExpr)));
			
			ret.add(lastConcreteWitness);
		}
		solver.pop(1);
		
		return ret;
	}
	
	/**
	 * Returns the radius found followed by one witness value per parameter, or -1 for each
	 * parameter when the radius reaches zero.
	 */
	public int[] maxRobustRadius(int radius) throws Z3Exception {
		// Folds the region gathered so far into a permanent forall assertion, outside the push,
		// then starts a new empty region.
		witnessesToExclude = ctx.mkFalse();
		solver.add(forAllConstraint());
		unsafeRegion = ctx.mkFalse();
		
		solver.push();
		
		BitVecExpr bvRadius = ctx.mkBV(radius, bvsort.getSize());
		solver.add(ctx.mkEq(radiusExpression, bvRadius));
		
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			solver.add(ctx.mkAnd(
					ctx.mkBVUGE(this.paramExpressions[i], ctx.mkBV(this.lbs[i]+radius, bvsort.getSize())),
					ctx.mkBVULE(this.paramExpressions[i], ctx.mkBV(this.ubs[i]-radius, bvsort.getSize()))
					));
		}
		Model m = null;
		Status outcome;
		// The first check picks the direction: satisfiable grows the radius, unsatisfiable shrinks
		// it.
		boolean forward = solver.check() == Status.SATISFIABLE;
		int inc = -1;
		if (forward) {
			m = solver.getModel();
			inc = 1;
		} else {
			System.out.println("Decreasing radius");
		}
		
		// Each step rebuilds the scope at the new radius and continues while the outcome matches
		// the first one and the radius is positive; e.g. 3 sat, 4 sat, 5 unsat gives 4, and 3
		// unsat, 2 unsat, 1 sat gives 1.
		do {
			radius += inc;
			solver.pop(1);
			solver.push();
			
			bvRadius = ctx.mkBV(radius, bvsort.getSize());
			solver.add(ctx.mkEq(radiusExpression, bvRadius));
			
			for (int i = 0; i < this.paramExpressions.length; ++i) {
				solver.add(ctx.mkAnd(
						ctx.mkBVUGE(this.paramExpressions[i], ctx.mkBV(this.lbs[i]+radius, bvsort.getSize())),
						ctx.mkBVULE(this.paramExpressions[i], ctx.mkBV(this.ubs[i]-radius, bvsort.getSize()))
						));
			}
			outcome = solver.check();
			
			if (outcome == Status.SATISFIABLE) {
				// m keeps the model of the latest satisfiable radius, which is the one reported.
				m = solver.getModel();
			}
		} while (forward == (outcome == Status.SATISFIABLE) && radius > 0);
		
		solver.pop(1);
		
		// Growing stops one step past the last satisfiable radius, so it is stepped back.
		if (forward)
			radius -= inc;
		
		int[] ret = new int[this.lbs.length+1];
		
		ret[0] = radius;
		BoolExpr[] witnessExpr = new BoolExpr[this.paramExpressions.length];
		
		lastConcreteWitness = new Integer[this.paramExpressions.length];
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			if (radius > 0) {
				ret[i+1] = Integer.parseInt(m.eval(this.paramExpressions[i], true).toString());
				witnessExpr[i] = ctx.mkEq(paramExpressions[i], MkConst(ret[i+1]));
				lastConcreteWitness[i] = ret[i+1];
			} else {
				ret[i+1] = -1;
			}
		}
		
		// Radius zero leaves no witness to exclude or resume from.
		if (radius > 0) {
			witnessesToExclude = ctx.mkAnd(witnessExpr);
		} else {
			witnessesToExclude = ctx.mkFalse();
			lastConcreteWitness = null;
		}
		
		return ret;
	}

	
	public BitVecExpr MkConst(int value) throws Z3Exception {
		return ctx.mkBV(value, bvsort.getSize());
	}
	
	/**
	 * Builds: for all p, if each p_i lies between param_i minus radius and param_i plus radius,
	 * the unsafe region does not hold; with non-negative lower bounds the box constraints keep
	 * param_i minus radius from wrapping below zero.
	 */
	private BoolExpr forAllConstraint() throws Z3Exception {
		BoolExpr[] patterns = new BoolExpr[this.paramExpressions.length];
		
		for (int i = 0; i < this.paramExpressions.length; ++i) {
			patterns[i] = ctx.mkAnd(
					ctx.mkBVUGE((BitVecExpr) this.boundVariables[i], ctx.mkBVSub(this.paramExpressions[i], this.radiusExpression)),
					ctx.mkBVULE((BitVecExpr) this.boundVariables[i], ctx.mkBVAdd(this.paramExpressions[i], this.radiusExpression))
					);
		}
		
		Expr body = ctx.mkImplies(ctx.mkAnd(patterns), ctx.mkNot(unsafeRegion));
		
		return ctx.mkForall(boundVariables, body, 1, null, null, null, null);
	}
	
	/**
	 * The region is read only at the next maxRobustRadius call, which quantifies it over the bound
	 * variables.
	 */
	public void updateUnsafeRegionForBoundVariables(BoolExpr ce) throws Z3Exception {
		unsafeRegion = ctx.mkOr(unsafeRegion, ce);
	}
	
	/**
	 * Asserts the negation of a region over the parameters permanently, outside any scope.
	 */
	public void updateUnsafeRegion(BoolExpr ce) throws Z3Exception {
		solver.add(ctx.mkNot(ce));
	}


	public Context getCtx() {
		return ctx;
	}
	public Expr[] getBoundVariables() {
		return boundVariables;
	}
	public BitVecExpr[] getParamExpressions() {
		return paramExpressions;
	}

	
	
}
