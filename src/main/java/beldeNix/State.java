/*
 * Represents one symbolic step of a path as Z3 constants named by path and position. In bit-vector
 * mode the locations, variables, clocks, fired edges and simulation time are packed into one fresh
 * bit-vector, and each getter extracts its bit range from offsets held by the SolverWrapper; in
 * real mode clocks, variables and local time are separate real constants. Each state also carries
 * a global time, an energy value when enabled and, per atomic proposition, a last-true time.
 * Nondeterministic choices made at a step become fresh constants whose range constraints are
 * collected for the caller to assert. extendTime gives a view of the same step with every clock
 * advanced by a delay.
 */
package beldeNix;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Evaluable;
import beldeNix.automata.Variable;
import beldeNix.properties.AtomicProposition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State {
	
	private int posInPath;
	private Path path;
	private BitVecSort bvsort;
	/**
	 * Packed encoding; locations and fired edges are extracted from it in both modes, the other
	 * fields only in bit-vector mode.
	 */
	private BitVecExpr symbExpr;
	private Expr globalTime;
	/**
	 * Set only in real mode; bit-vector mode reads time from symbExpr.
	 */
	private Expr localTime;
	/**
	 * Null unless energy is enabled in the configuration.
	 */
	private Expr energy;
	/**
	 * Real-mode clock and variable values indexed by id; null in bit-vector mode.
	 */
	private Expr[] realClocks;
	private Expr[] realVars;
	private SolverWrapper z3;
	/**
	 * Last-true time per atomic proposition id, of real sort or the clock-value bit-vector sort.
	 */
	private Map<String, Expr> apsLastTrue;
	
	/**
	 * Constants for nondeterministic choices at this step, each with its range constraint at the
	 * same index of the list below.
	 */
	private List<Expr> nonDeterministicVars;
	private List<BoolExpr> nonDeterministicVarsConstraints;
	
	
	public State(int posInPath, Path path, AtomicProposition[] aps, SolverWrapper z3) throws Z3Exception {
		this.nonDeterministicVars = new ArrayList<Expr>();
		this.nonDeterministicVarsConstraints = new ArrayList<BoolExpr>();
		this.path = path;
		this.posInPath = posInPath;
		this.z3 = z3;
		this.bvsort = this.z3.getStateBVsort();
		// Fresh constants keep this name as a prefix but stay distinct even when two states share
		// path name and position.
		this.symbExpr = (BitVecExpr) this.z3.getCtx().mkFreshConst("q_" + this.path.getName() + "_" + this.posInPath, this.bvsort);
		
		if (this.z3.getConfig().isRealVars()) {
			this.localTime = this.z3.getCtx().mkFreshConst("global_t_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
			this.globalTime = this.z3.getCtx().mkFreshConst("global_t_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
			if (this.z3.getConfig().isEnergy()) this.energy = this.z3.getCtx().mkFreshConst("energy_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
			this.realClocks = new Expr[this.z3.getNumClocks()];
			this.realVars = new Expr[this.z3.getNumVariables()];
			for (int i = 0; i < this.realClocks.length; i++)
				this.realClocks[i] = this.z3.getCtx().mkFreshConst("clock_" + i + "_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
			for (int i = 0; i < this.realVars.length; i++)
				this.realVars[i] = this.z3.getCtx().mkFreshConst("var_" + i + "_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
		} else {
			this.globalTime = this.z3.getCtx().mkFreshConst("global_t_" + this.path.getName() + "_" + this.posInPath, this.z3.getClockValBVsort());
			if (this.z3.getConfig().isEnergy()) this.energy = this.z3.getCtx().mkFreshConst("energy_" + this.path.getName() + "_" + this.posInPath, this.z3.getClockValBVsort());	
		}
		
		this.apsLastTrue = new HashMap<String, Expr>();
		for (AtomicProposition ap : aps) {
			String id = ap.getId();
			Expr lasttrue;
			if (this.z3.getConfig().isRealVars())
				lasttrue = this.z3.getCtx().mkFreshConst("lastTrue_" + id + "_" + this.path.getName() + "_" + this.posInPath, this.z3.getCtx().mkRealSort());
			else
				lasttrue = this.z3.getCtx().mkFreshConst("lastTrue_" + id + "_" + this.path.getName() + "_" + this.posInPath, this.z3.getClockValBVsort());
			this.apsLastTrue.put(id, lasttrue);
		}
	}
	
	public Expr getEnergy() {
		return this.energy;
	}
	
	public Expr getLastTrue(AtomicProposition ap) {
		return this.apsLastTrue.get(ap.getId());
	}
	
	public Expr getGlobalTime() {
		return this.globalTime;
	}
	
	/**
	 * Used only by the view in extendTime, which overrides the methods it needs and leaves every
	 * field unset.
	 */
	private State() {};
	
	
	
	public int getPosInPath() {
		return posInPath;
	}
	
	public void setPosInPath(int posInPath) {
		this.posInPath = posInPath;
	}


	public Path getPath() {
		return path;
	}


	public BitVecSort getBvsort() {
		return bvsort;
	}


	public BitVecExpr getSymbExpr() {
		return symbExpr;
	}
	
	public BitVecNum getPosInPathSymbExpr() throws Z3Exception {
		return z3.getCtx().mkBV(this.posInPath, z3.getPathPosBVsort().getSize());
	}
	
	/**
	 * Extracts the component's location field from its offset up to offset plus width minus one,
	 * e.g. offset 4 with a 3-bit sort gives bits 6 down to 4.
	 */
	public BitVecExpr getActiveLocation(Automaton component) throws Z3Exception {
		int startIdx = z3.getLocOffsets()[component.getId()];
		int endIdx = startIdx+component.getLocationBVsort().getSize()-1;
	
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}

	/**
	 * In bit-vector mode the simulation time is the field starting at the sim-time offset.
	 */
	public Expr getTime() throws Z3Exception {
		if (this.z3.getConfig().isRealVars())
			return this.localTime;
		int startIdx = z3.getSimTimeOffset();
		return z3.getCtx().mkExtract(startIdx+z3.getSimTimeBVsort().getSize()-1, startIdx, symbExpr);
	}

	public Expr getVariableEval(Variable var) throws Z3Exception {
		if (this.z3.getConfig().isRealVars())
			return this.realVars[var.getId()];
		int startIdx = z3.getVarOffsets()[var.getId()];
		int endIdx = startIdx+var.getValueBVsort().getSize()-1;
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}

	public Expr getClockEval(Clock clk) throws Z3Exception {
		if (this.z3.getConfig().isRealVars())
			return this.realClocks[clk.getId()];
		int startIdx = z3.getClockOffsets()[clk.getId()];
		int endIdx = startIdx+clk.getValueBVsort().getSize()-1;
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}
	
	public BitVecExpr getFiredEdge(Automaton component) throws Z3Exception {
		int startIdx = z3.getEdgeOffsets()[component.getId()];
		int endIdx = startIdx+component.getEdgeBVsort().getSize()-1;
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}
	
	/**
	 * Takes every bit from the first component's edge field up to just below the sim-time field,
	 * reading all edge fields as one vector.
	 */
	public BitVecExpr getFiredEdges() throws Z3Exception {
		int startIdx = z3.getEdgeOffsets()[0];
		int endIdx = z3.getSimTimeOffset()-1;
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}
	
	/**
	 * Spans from the first variable's offset to just below the first location field; null in real
	 * mode.
	 */
	public BitVecExpr getEvaluations() throws Exception {
		if (this.z3.getConfig().isRealVars())
			return null;  // No bit-vector encoding of the evaluations with real variables
		int startIdx = z3.getVarOffsets()[0];
		int endIdx = z3.getLocOffsets()[0]-1;
		return z3.getCtx().mkExtract(endIdx, startIdx, symbExpr);
	}
	
	/**
	 * Anything that is not a Variable is cast to Clock, so another Evaluable type throws
	 * ClassCastException.
	 */
	public Expr getEvaluation(Evaluable v) throws Z3Exception {
		if (v instanceof Variable) {
			return getVariableEval( (Variable) v);
		} else {
			return getClockEval( (Clock) v);
		}
	}

	public List<Expr> getNonDeterministicVars() {
		return nonDeterministicVars;
	}
	
	/**
	 * Conjunction of the collected range constraints, or true when none were made, so the result
	 * can always be conjoined.
	 */
	public BoolExpr getNonDeterministicVarsConstraints() throws Z3Exception {
		if (nonDeterministicVarsConstraints.size() > 0) {
			BoolExpr[] constrs = new BoolExpr[nonDeterministicVarsConstraints.size()];
			for (int i = 0; i < constrs.length; ++i) {
				constrs[i] = nonDeterministicVarsConstraints.get(i);
			}
			
			return z3.getCtx().mkAnd(constrs);
		}
		
		return z3.getCtx().mkTrue();
	}
	
	/**
	 * Returns the live list, so later choices at this step appear in it.
	 */
	public List<BoolExpr> getNonDeterministicVarsConstraintsList() throws Z3Exception {
		return nonDeterministicVarsConstraints;
	}
	
	public Expr generateNonDeterministicVar(String name, int min, int max) throws Z3Exception {
		return generateNonDeterministicVar(name, new int[] { min }, new int[] { max });
	}
	
	/**
	 * Checks every pair before building numerals, so a reversed pair throws before any constant or
	 * constraint is created.
	 */
	public Expr generateNonDeterministicVar(String name, int[] mins, int[] maxs) throws Z3Exception {
		Expr[] minExprs = new Expr[mins.length];
		Expr[] maxExprs = new Expr[maxs.length];
		
		if (mins.length != maxs.length)
			throw new IllegalArgumentException("Lengths of mins and maxs have to be the same");
		
		for (int i = 0; i < mins.length; ++i) {
			if (mins[i] <= maxs[i]) {
				minExprs[i] = Utils.MkConst(z3, mins[i]);
				maxExprs[i] = Utils.MkConst(z3, maxs[i]);
			} else {
				throw new IllegalArgumentException("Error in Non-deterministic variable: max<min");
			}
		}
		
		return generateNonDeterministicVar(name, minExprs, maxExprs);
	}
	
	public Expr generateNonDeterministicVar(String name, Expr min, Expr max) throws Z3Exception {
		return generateNonDeterministicVar(name, new Expr[] { min }, new Expr[] { max });
	}
	
	/**
	 * The count of earlier choices is appended to the name; the value must lie in at least one
	 * interval, e.g. mins {0,10} and maxs {2,12} allow 0..2 or 10..12, while empty arrays give a
	 * disjunction of nothing, which is false. The constraint is only stored, not asserted.
	 */
	public Expr generateNonDeterministicVar(String name, Expr[] mins, Expr[] maxs) throws Z3Exception {
		if (mins.length != maxs.length)
			throw new IllegalArgumentException("Lengths of mins and maxs have to be the same");
		
		Expr ndVar;
		if (this.z3.getConfig().isRealVars())
			ndVar = z3.getCtx().mkFreshConst("ndvar_" + name + "_" + path.getName() + "_" + posInPath + "_" +  nonDeterministicVars.size() , z3.getCtx().mkRealSort());
		else
			ndVar = z3.getCtx().mkFreshConst("ndvar_" + name + "_" + path.getName() + "_" + posInPath + "_" +  nonDeterministicVars.size(), z3.getClockValBVsort());
		nonDeterministicVars.add(ndVar);
		
		BoolExpr[] bounds = new BoolExpr[mins.length]; 
		
		for (int i = 0; i < mins.length; ++i) {
			bounds[i] = z3.getCtx().mkAnd(Utils.GE(z3, ndVar, mins[i]), Utils.LE(z3, ndVar, maxs[i]));
		}
		
		nonDeterministicVarsConstraints.add(z3.getCtx().mkOr(bounds));
		
		return ndVar;
	}

	/**
	 * Returns a view of this step after delay t: clocks read as the parent value plus t, while
	 * locations, edges, variables and new nondeterministic choices go to the parent, so their
	 * constraints land in the parent's lists.
	 */
	public State extendTime(Expr t) throws Z3Exception {
		final State parent = this;
		Expr timeExpr;
		if (this.z3.getConfig().isRealVars())
			timeExpr = t;
		else {
			BitVecExpr bvExpr = (BitVecExpr) t;
			// Zero-extends the delay to the clock-value width, e.g. an 8-bit delay with 16-bit
			// clocks gains 8 leading zero bits, so the addition sees matching sorts.
			timeExpr = z3.getCtx().mkZeroExt(z3.getClockValBVsort().getSize() - bvExpr.getSortSize(), bvExpr);
		}
		
		final SolverWrapper z3wrap = this.z3;
		
		// Only the overridden methods are forwarded; every other getter reads this view's own
		// fields, which the no-argument constructor leaves null or zero.
		State s = new State() {
			@Override
			public BitVecExpr getActiveLocation(Automaton component) throws Z3Exception {
				return parent.getActiveLocation(component);
			}

			@Override
			public Expr getClockEval(Clock clk) throws Z3Exception {
				// timeExpr is captured from the enclosing call, so each view adds its own fixed
				// delay.
				return Utils.add(z3wrap, parent.getClockEval(clk), timeExpr);
			}

			@Override
			public BitVecExpr getFiredEdge(Automaton component) throws Z3Exception {
				return parent.getFiredEdge(component);
			}

			@Override
			public Expr getVariableEval(Variable var) throws Z3Exception {
				return parent.getVariableEval(var);
			}

			@Override
			public Expr generateNonDeterministicVar(String name, int min, int max) throws Z3Exception {
				return parent.generateNonDeterministicVar(name, min, max);
			}

			@Override
			public Expr generateNonDeterministicVar(String name, int[] mins, int[] maxs) throws Z3Exception {
				return parent.generateNonDeterministicVar(name, mins, maxs);
			}

			@Override
			public Expr generateNonDeterministicVar(String name, Expr min, Expr max) throws Z3Exception {
				return parent.generateNonDeterministicVar(name, min, max);
			}

			@Override
			public Expr generateNonDeterministicVar(String name, Expr[] mins, Expr[] maxs) throws Z3Exception {
				return parent.generateNonDeterministicVar(name, mins, maxs);
			}
			
		};
		
		return s;
	}
	
}
