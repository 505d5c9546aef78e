/*
 * Builds Z3 bit-vector or real-valued encodings of bounded runs of a network of automata with
 * clocks and variables, then checks them or synthesizes parameter values from them. The
 * constructor fixes value widths and creates the context, and init must follow: it sets the
 * network, derives the remaining sorts and the bit layout of a state, declares per-automaton
 * uninterpreted functions and creates the paths. Each per-state helper returns one BoolExpr
 * conjunction. generateConstraints joins these per path for solve, which writes an SMT2 file and
 * solves it with an external binary or in process, then decodes the model into files under
 * out/<experimentName>. The two incremental synthesis methods instead add the same helpers
 * position by position to the shared solver field solv and block parameter regions that violate
 * the property; solveUpperLevel and checkFeasibility reuse that solver afterwards.
 */
package beldeNix;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Model;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Sort;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import beldeNix.automata.Action;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Edge;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Location;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Simulator;
import beldeNix.automata.Variable;
import beldeNix.properties.AtomicProposition;
import beldeNix.properties.Formula;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolverWrapper {
	
	private Context z3context;
	/**
	 * Bit positions of each value inside a packed state, filled by initStateOffsets in the order
	 * variables, clocks, locations, edges, then simulation time at simTimeOffset; the variable and
	 * clock arrays are only allocated in bit-vector mode.
	 */
	private int[] varOffsets;
	private int[] clockOffsets;
	private int[] edgeOffsets;
	private int[] locOffsets;
	
	/**
	 * Value, id and action sorts are created in the constructor; the state, path, component,
	 * position, time and combined sorts are created later in initSorts, because they depend on the
	 * network.
	 */
	private BitVecSort stateBVsort;
	private BitVecSort pathIdBVsort;
	private BitVecSort componentIdBVsort;
	private BitVecSort variableIdBVsort;
	private BitVecSort variableValBVsort;
	private BitVecSort clockValBVsort;
	private BitVecSort clockIdBVsort;
	private BitVecSort pathPosBVsort;
	private BitVecSort actionBVsort;
	/**
	 * Width numVariables*varPrecision + numClocks*varPrecision; in state mode it is the first
	 * argument sort of the guard, invariant and reset functions.
	 */
	private BitVecSort clocksAndVarsSort;

	private BitVecSort simTimeBVsort;

	private int numVariables;
	private int varPrecision;

	private int numClocks;

	private int numComponents;

	private int simTimeOffset;

	/**
	 * All five maps are keyed by automaton name and filled by declareFunctions; their argument
	 * sorts depend on config.isPathPos_over_state().
	 */
	private Map<String, FuncDecl> invariantFuns;

	private Map<String, FuncDecl> guardFuns;

	private Map<String, FuncDecl> edgeEnabledFuns;

	private Map<String, FuncDecl> varResetFuns;

	private Map<String, FuncDecl> clockResetFuns;

	/**
	 * Takes the concatenated fired edges of all automata and a variable id;
	 * isResetinStateInterpretation defines it per state as the disjunction of each automaton's own
	 * reset flag.
	 */
	private FuncDecl isVarResetinState;

	private FuncDecl isClockResetinState;
	
	private Config config;
	
	/**
	 * One conjunction per path, indexed by path id and filled by generateConstraints; solve then
	 * grows the array to hold the additional assertions.
	 */
	private BoolExpr[] constraints;
	private Path[] paths;

	private Network net;

	private int maxPathLen;

	private int nPaths;

	private int simTimeBits;

	/**
	 * Largest delay representable in simTimeBits bits, as a solver constant; noNonSenseDelays
	 * forces a step to wait exactly this long when every automaton only fires tau.
	 */
	private Expr maxWait;

	private BitVecSort edgesSort;

	private AtomicProposition[] atomicPropositions;

	/**
	 * Equals 2^simTimeBits - 1, set in initSorts; with 8 time bits it is 255.
	 */
	private int maxWaitExplicit;

	/**
	 * Holds "UNKNOWN", "SAT" or "UNSAT" after solve; it stays "UNKNOWN" when the solver times out
	 * or gives no answer.
	 */
	private String outcome;
	
	public Config getConfig() {
		return (config);
	}
	
	public int getMaxWaitExplicit() {
		return (maxWaitExplicit);
	}

	/**
	 * Only init sets this; solve and both synthesis methods refuse to run while it is false.
	 */
	private boolean isInit = false;

	/**
	 * Created fresh by each synthesis method; solveUpperLevel and checkFeasibility rely on the one
	 * left by the last synthesis run, including its open scopes.
	 */
	private Solver solv;

	/**
	 * Radius of the robust parameter box; incrementalSynthesisFM starts it at 1 and replaces it
	 * with each maxRobustRadius result, and solveUpperLevel reads it.
	 */
	private int epsilon;

	/**
	 * Fresh constants tied, inside a pushed scope, to the global time and position of the step
	 * being checked; the minimum time bound search minimizes currentGlobalTime.
	 */
	private Expr currentGlobalTime;

	private Expr currentPathPos;
	
	public Solver getSolver() {
		return (this.solv);
	}
	
	public int getCurrentMaxRadius() {
		return (epsilon);
	}
	
	/**
	 * Order matters: the context must exist before any sort is made. Value sorts for variables and
	 * clocks share the width varPrecision, while id and action sorts take their widths from
	 * Utils.nBits of the counts. The remaining sorts need the network and are made by init.
	 */
	public SolverWrapper(Config cfg, int maxPathLen, int nPaths, int numClocks, int numVariables, int numActions, int varPrecision, int simTimeBits) throws Z3Exception {
		config = cfg;
		this.varPrecision = varPrecision;
		initContext(cfg);
		this.nPaths = nPaths;
		setMaxPathLen(maxPathLen);
		this.simTimeBits = simTimeBits;
		
		variableValBVsort = z3context.mkBitVecSort(varPrecision);
		clockValBVsort = z3context.mkBitVecSort(varPrecision);
		this.numVariables = numVariables;
		this.numClocks = numClocks;
		int varIdBVLength = Utils.nBits(this.numVariables);
		int clockIdBVLength = Utils.nBits(this.numClocks);
		variableIdBVsort = z3context.mkBitVecSort(varIdBVLength);
		clockIdBVsort = z3context.mkBitVecSort(clockIdBVLength);
		int actionBVLength = Utils.nBits(numActions);
		actionBVsort = z3context.mkBitVecSort(actionBVLength);
	}

	/**
	 * Collects each parameter's range constraint; a parameter whose range lookup throws
	 * NullPointerException adds nothing.
	 */
	public BoolExpr parameterRangesConstraints() throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		for (Parameter p : getNet().getParameters().values()) {
			try {
				argsList.add(p.getRangeConstraints());
			} catch (NullPointerException e) {}
		}
		BoolExpr[] args = new BoolExpr[argsList.size()];
		argsList.toArray(args);
		return (z3context.mkAnd(args));
	}
	
	/**
	 * Pins position 0 of a path to the network's initial values: each variable and clock to its
	 * initial evaluation, each automaton's location to its initial location and, in energy mode,
	 * energy to 0. Any item whose lookup throws NullPointerException is left out.
	 */
	public BoolExpr generateInitConstraints(State initState) throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		for (Variable v : getNet().getVariables().values()) {
			try {
				argsList.add(z3context.mkEq(initState.getVariableEval(v), v.getInitEvaluation()));
			} catch (NullPointerException e) {}
		}
		for (Clock c : getNet().getClocks().values()) {
			try {
				argsList.add(z3context.mkEq(initState.getClockEval(c), c.getInitEvaluation()));
			} catch (NullPointerException e) {}
		}
		for (Automaton a : getNet().getAutomata().values()) {
			try {
				argsList.add(z3context.mkEq(initState.getActiveLocation(a), a.getInitLocation().getSymbExpr()));
			} catch (NullPointerException e) {}
		}
		if (config.isEnergy()) {
			argsList.add(z3context.mkEq(initState.getEnergy(), Utils.MkConst(this, 0)));
		}
		BoolExpr[] args = new BoolExpr[argsList.size()];
		argsList.toArray(args);
		return (z3context.mkAnd(args));
	}
	
	/**
	 * Pins position 0 of path to the concrete values that model gives state s, using model
	 * completion. Each value is read back with Integer.parseInt on its printed form, so it must
	 * print as a plain decimal integer. Unlike generateInitConstraints, no lookup failure is
	 * skipped here.
	 */
	public BoolExpr generateInitConstraintsFromState(Path path, State s, Model model) throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		State initState = path.getState(0);
		for (Variable v : getNet().getVariables().values()) {
			argsList.add(z3context.mkEq(initState.getVariableEval(v), Utils.MkConst(this, Integer.parseInt(model.eval(s.getVariableEval(v), true).toString()))));
		}
		for (Clock c : getNet().getClocks().values()) {
			argsList.add(z3context.mkEq(initState.getClockEval(c), Utils.MkConst(this, Integer.parseInt(model.eval(s.getClockEval(c), true).toString()))));
		}	
		if (config.isEnergy()) {
			argsList.add(z3context.mkEq(initState.getEnergy(), Utils.MkConst(this, Integer.parseInt(model.eval(s.getEnergy(), true).toString()))));
		}
		for (Automaton a : getNet().getAutomata().values()) {
			BitVecExpr initLoc = initState.getActiveLocation(a);
			// The concrete location is rebuilt as a bit-vector of the same width as the target
			// location expression, so the equality is well sorted.
			BitVecNum concreteLoc = z3context.mkBV(Integer.parseInt(model.eval(s.getActiveLocation(a), true).toString()), initLoc.getSortSize());
			argsList.add(z3context.mkEq(initLoc, concreteLoc));
		}
		BoolExpr[] args = new BoolExpr[argsList.size()];
		argsList.toArray(args);
		return (z3context.mkAnd(args));
	}
	
	/**
	 * Delay of the state is at least zero, compared against a real 0 or a bit-vector 0 as wide as
	 * the simulation time sort.
	 */
	public BoolExpr timeSpentConstraints(State s) throws Z3Exception {
		Expr zero;
		if (config.isRealVars()) {
			zero = z3context.mkReal(0);
		} else {
			zero = z3context.mkBV(0, simTimeBVsort.getSize());
		}
		return (Utils.GE(this, s.getTime(), zero));
	}
	
	/**
	 * Defines the state-wide reset flags for global variables and clocks only: a global item
	 * counts as reset in s when any automaton's fired edge resets it. For example, with two
	 * automata, x is reset if either fired edge resets x. Local items are handled per owning
	 * automaton in resetConstraints.
	 */
	public BoolExpr isResetinStateInterpretation(State s) throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		BitVecExpr firedEdgesExpr = s.getFiredEdges();
		for (Variable v : getNet().getVariables().values()) {
			if (v.isGlobal()) {
				List<BoolExpr> subargs = new ArrayList<BoolExpr> ();
				BitVecNum varExpr = v.getSymbExpr();
				for (Automaton a : getNet().getAutomata().values()) {
					BitVecExpr edge = s.getFiredEdge(a);
					subargs.add((BoolExpr)a.getIsVarResetFun().apply(edge, varExpr));
				}
				BoolExpr[] subargsarray = new BoolExpr[subargs.size()];
				subargs.toArray(subargsarray);
				argsList.add(z3context.mkEq(isVarResetinState.apply(firedEdgesExpr, varExpr),
							z3context.mkOr(subargsarray)));
			}
		}
		for (Clock c : getNet().getClocks().values()) {
			if (c.isGlobal()) {
				List<BoolExpr> subargs = new ArrayList<BoolExpr> ();
				BitVecNum clockExpr = c.getSymbExpr();
				for (Automaton a : getNet().getAutomata().values()) {
					BitVecExpr edge = s.getFiredEdge(a);
					subargs.add((BoolExpr)a.getIsClockResetFun().apply(edge, clockExpr));
				}
				BoolExpr[] subargsarray = new BoolExpr[subargs.size()];
				subargs.toArray(subargsarray);
				argsList.add(z3context.mkEq(isClockResetinState.apply(firedEdgesExpr, clockExpr),
							z3context.mkOr(subargsarray)));
			}
		}
		BoolExpr[] args = new BoolExpr[argsList.size()];
		argsList.toArray(args);
		return (z3context.mkAnd(args));
	}
	
	/**
	 * Builds the urgency condition for automaton a. For every edge with a non-zero explicit
	 * direction and no explicit tau action, the condition reads: if a sits in the edge's source,
	 * the edge is flagged as output and its action is not tau, then the delay of s may not exceed
	 * that edge's zone. Every other edge adds true.
	 */
	public BoolExpr edgeNotEnabledThroughZones(State s, Automaton a) throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		Expr time;
		if (config.isRealVars()) {
			time = s.getTime();
		} else {
			// Zero-extends the delay from simTimeBits to the clock width so it can be compared
			// with the zone; with 16-bit clocks and 8 time bits, 8 zero bits are prefixed. This
			// needs varPrecision >= simTimeBits.
			time = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBits, (BitVecExpr)s.getTime());
		}
		for (Edge e : a.getEdges().values()) {
			BitVecNum edgeExpr = e.getSymbExpr();
			BoolExpr constraint;
			BoolExpr isOutputAct = (BoolExpr)a.getOutEdgeFun().apply(edgeExpr);
			BoolExpr notTau = z3context.mkNot(z3context.mkEq(a.getActionFun().apply(edgeExpr), getNet().getAction("tau").getSymbExpr()));
			BoolExpr sourceCheck = z3context.mkEq(s.getActiveLocation(a), a.getSourceFun().apply(edgeExpr));
			Expr otherZone = e.getZone(s);
			
			if ((e.isOutEdgeExplicit() != 0) && ((e.getExplicitAction() == null) || !"tau".equals(e.getExplicitAction().getLabel()))) { //Output edges have to respect the others zones
				constraint = z3context.mkImplies(z3context.mkAnd(isOutputAct, notTau, sourceCheck), Utils.LE(this, time, otherZone));
			} else {
				constraint = z3context.mkTrue();
			}
			argsList.add(constraint);
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Defines, for every edge of every automaton, whether that edge counts as enabled in s. The
	 * condition is the guard function, plus the automaton being in the edge's source, plus a
	 * synchronization part that depends on the edge's explicit direction. An explicit tau edge is
	 * defined as enabled outright. transitionConstraints and priorityConstraints later read these
	 * definitions through edgeEnabledFuns.
	 */
	public BoolExpr edgeEnabledIntepretation(State s) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		
		BitVecExpr evaluationExpr = s.getEvaluations();
		BitVecExpr stateExpr = s.getSymbExpr();

		// Path id and position as bit-vectors; in path-position mode they replace the state as
		// function arguments, so path 0 at position 3 uses edgeEnabled(0, 3, e).
		BitVecNum bvPath = z3context.mkBV(s.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(s.getPosInPath(), pathPosBVsort.getSize());
		
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			for (Edge e : a.getEdges().values()) {
				BitVecNum edgeExpr = e.getSymbExpr();
				Expr[] guardArgs;
				if (config.isPathPos_over_state()) {
					guardArgs = new Expr[]{bvPath, bvPos, edgeExpr};
				} else {
					guardArgs = new Expr[]{evaluationExpr, s.getTime(), edgeExpr};
				}
				BoolExpr guardCond = (BoolExpr) guardFuns.get(name).apply(guardArgs);
				BitVecExpr edgeAct = (BitVecExpr)a.getActionFun().apply(edgeExpr);
				BoolExpr isInputAct = z3context.mkNot((BoolExpr)a.getOutEdgeFun().apply(edgeExpr));
				
				List<BoolExpr> subargs = new ArrayList<BoolExpr> ();
				// Synchronization partner: some sibling automaton fires an output edge carrying
				// the same action as this edge.
				for (Automaton a1 : getNet().getSiblings(a)) {
					BitVecExpr edgeExpr1 = s.getFiredEdge(a1);
					BoolExpr sameLabel = z3context.mkEq(a1.getActionFun().apply(edgeExpr1), edgeAct);
					BoolExpr isOut = (BoolExpr)a1.getOutEdgeFun().apply(edgeExpr1);
					subargs.add(z3context.mkAnd(isOut, sameLabel));
				}
				BoolExpr[] subargsarray = new BoolExpr[subargs.size()];
				subargs.toArray(subargsarray);
				BoolExpr compatibleOutFired = z3context.mkOr(subargsarray);
				
				BoolExpr sourceCheck = z3context.mkEq(s.getActiveLocation(a), a.getSourceFun().apply(edgeExpr));
				
				BoolExpr synch;
				// A free edge needs a matching sibling output. An input edge needs one only when
				// its symbolic output flag is false. An output edge needs none.
				if (e.isOutEdgeExplicit() == 0) { //Free edge
					synch = compatibleOutFired;
				} else if (e.isOutEdgeExplicit() == -1) { //Input edge
					synch =  z3context.mkImplies(isInputAct, compatibleOutFired);
				} else { //Output edge
					synch = z3context.mkTrue();
				}
				BoolExpr enabledNess = z3context.mkAnd(guardCond, sourceCheck, synch);
				if ((e.getExplicitAction() != null) && "tau".equals(e.getExplicitAction().getLabel())) { //tau edges are always enabled
					enabledNess = z3context.mkTrue();
				}
				if (config.isPathPos_over_state()) {
					// The function is defined by an equality, not an implication, so the edge is
					// enabled exactly when the condition holds.
					argsList.add(z3context.mkEq(edgeEnabledFuns.get(name).apply(bvPath, bvPos, edgeExpr), enabledNess));
				} else {
					argsList.add(z3context.mkEq(edgeEnabledFuns.get(name).apply(stateExpr, edgeExpr), enabledNess));
				}
			}
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}

	/**
	 * Adds only the range constraints for each automaton's active location and fired edge symbol;
	 * the invariants themselves are asserted by invariantIntepretation.
	 */
	public BoolExpr generateInvariantAndRangeConstraints(State s) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		for (Automaton a : getNet().getAutomata().values()) {
			BitVecExpr locExpr = s.getActiveLocation(a);
			BitVecExpr edgeExpr = s.getFiredEdge(a);
			argsList.add(a.getLocationRangeConstraint(locExpr));
			argsList.add(a.getEdgeRangeConstraint(edgeExpr));
		}
		
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Requires the invariant function, applied to the state's arguments, to be true for every
	 * location of every automaton, not only the active one. Locations whose application throws
	 * NullPointerException are skipped.
	 */
	public BoolExpr invariantIntepretation(State s) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		
		BitVecExpr evaluationExpr = s.getEvaluations();

		BitVecNum bvPath = z3context.mkBV(s.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(s.getPosInPath(), pathPosBVsort.getSize());
		
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			for (Location l : a.getLocations().values()) {
				BitVecNum locExpr = l.getSymbExpr();
				try {
					Expr time = s.getTime();

					Expr[] invariantArgs;
					if (config.isPathPos_over_state()) {
						invariantArgs = new Expr[]{bvPath, bvPos, locExpr};
					} else {
						invariantArgs = new Expr[]{evaluationExpr, time, locExpr};
					}
					argsList.add(z3context.mkEq(invariantFuns.get(name).apply(invariantArgs), z3context.mkTrue()));
				} catch (NullPointerException e) {
					//empty invariant
				}
			}
		}

		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Defines each automaton's guard function per edge as the edge's guard evaluated on the state
	 * after its delay. Guards therefore read clock values at the moment the edge fires, not at
	 * entry to the state.
	 */
	public BoolExpr guardIntepretation(State s) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		
		BitVecExpr evaluationExpr = s.getEvaluations();
		Expr timePassed = s.getTime();

		BitVecNum bvPath = z3context.mkBV(s.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(s.getPosInPath(), pathPosBVsort.getSize());
		
		// View of s with its own delay applied; resetIntepretation and resetConstraints use the
		// same kind of view, so guards, resets and carried values all refer to post-delay values.
		State extendedState = s.extendTime(timePassed);
		
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			for (Edge e : a.getEdges().values()) {
				BitVecNum edgeExpr = e.getSymbExpr();
				Expr[] guardArgs;
				if (config.isPathPos_over_state()) {
					guardArgs = new Expr[]{bvPath, bvPos, edgeExpr};
				} else {
					guardArgs = new Expr[]{evaluationExpr, timePassed, edgeExpr};
				}
				
				try {
					argsList.add(z3context.mkEq(guardFuns.get(name).apply(guardArgs), e.getGuard(extendedState)));
				} catch (NullPointerException ex) {
					//empty guard
				}
			}
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Defines the reset functions for every edge paired with every variable and clock, global and
	 * local, as the edge's reset expression on the delayed state. This adds edges × (variables +
	 * clocks) equalities per automaton and state. Pairs whose reset lookup throws
	 * NullPointerException are left undefined.
	 */
	public BoolExpr resetIntepretation(State s) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		BitVecExpr evaluationExpr = s.getEvaluations();
		State extendedState = s.extendTime(s.getTime());

		BitVecNum bvPath = z3context.mkBV(s.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(s.getPosInPath(), pathPosBVsort.getSize());

		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			for (Edge e : a.getEdges().values()) {
				BitVecNum edgeExpr = e.getSymbExpr();
				for (Variable v : getNet().getVariables().values()) {
					BitVecNum varExpr = v.getSymbExpr();
					Expr[] varResetArgs;
					if (config.isPathPos_over_state()) {
						varResetArgs = new Expr[]{bvPath, bvPos, edgeExpr, varExpr};
					} else {
						varResetArgs = new Expr[]{evaluationExpr, edgeExpr, varExpr};
					}
					try {
						argsList.add(z3context.mkEq(varResetFuns.get(name).apply(varResetArgs), e.getReset(extendedState, v)));
					} catch (NullPointerException ex) {
						//empty reset
					}
				}
				for (Clock c : getNet().getClocks().values()) {
					BitVecNum clockExpr = c.getSymbExpr();
					Expr[] clockResetArgs;
					if (config.isPathPos_over_state()) {
						clockResetArgs = new Expr[]{bvPath, bvPos, edgeExpr, clockExpr};
					} else {
						clockResetArgs = new Expr[]{evaluationExpr, edgeExpr, clockExpr};
					}
					try {
						argsList.add(z3context.mkEq(clockResetFuns.get(name).apply(clockResetArgs), e.getReset(extendedState, c)));
					} catch (NullPointerException ex) {
						//empty reset
					}
				}
			}
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Same per-automaton checks as transitionConstraints, namely enabled fired edge, optional
	 * priority and optional urgency, but with no target location or reset constraints, because the
	 * last position has no successor.
	 */
	public BoolExpr halfTransitionConstraints(State cur) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		BitVecExpr curStateExpr = cur.getSymbExpr();
		
		BitVecNum bvPath = z3context.mkBV(cur.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(cur.getPosInPath(), pathPosBVsort.getSize());
		
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			BitVecExpr edgetaken = cur.getFiredEdge(a);
			BoolExpr edgeEnbld;
			if (config.isPathPos_over_state()) {
				edgeEnbld = (BoolExpr) edgeEnabledFuns.get(name).apply(bvPath, bvPos, edgetaken);
			} else {
				edgeEnbld = (BoolExpr) edgeEnabledFuns.get(name).apply(curStateExpr, edgetaken);
			}
			
			//the last position has no successor state, so there is no target location check
			
			BoolExpr priorityCheck;
			if (config.isPriority()) {
				priorityCheck = priorityConstraints(cur, a);
			} else {
				priorityCheck = z3context.mkTrue();
			}
			
			BoolExpr urgencyCheck;
			if (config.isUrgency()) {
				urgencyCheck = edgeNotEnabledThroughZones(cur, a);
			} else {
				urgencyCheck = z3context.mkTrue();
			}
			argsList.add(z3context.mkAnd(edgeEnbld, priorityCheck, urgencyCheck));
		}

		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Links cur to next. Each automaton's fired edge must be enabled, and its next location
	 * follows that edge, subject to the optional priority and urgency checks. resetConstraints
	 * then fixes every variable and clock value in next.
	 */
	public BoolExpr transitionConstraints(State cur, State next) throws Exception {
		BitVecExpr curStateExpr = cur.getSymbExpr();
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		
		BitVecNum bvPath = z3context.mkBV(cur.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(cur.getPosInPath(), pathPosBVsort.getSize());
		
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			BitVecExpr edgetaken = cur.getFiredEdge(a);
			BoolExpr edgeEnbld;
			if (config.isPathPos_over_state()) {
				edgeEnbld = (BoolExpr) edgeEnabledFuns.get(name).apply(bvPath, bvPos, edgetaken);
			} else {
				edgeEnbld = (BoolExpr) edgeEnabledFuns.get(name).apply(curStateExpr, edgetaken);
			}
			
			BoolExpr isTau = z3context.mkEq(a.getActionFun().apply(edgetaken), getNet().getAction("tau").getSymbExpr());
			// A tau action keeps the automaton where it is; otherwise the next location is the
			// edge's target. For example, if the fired edge's action is tau and cur is in location
			// 2, next must also be in 2.
			Expr targetLoc = z3context.mkITE(isTau, cur.getActiveLocation(a), a.getTargetFun().apply(edgetaken));
			BoolExpr targetCheck = z3context.mkEq(next.getActiveLocation(a), targetLoc);
			
			BoolExpr priorityCheck;
			if (config.isPriority()) {
				priorityCheck = priorityConstraints(cur, a);
			} else {
				priorityCheck = z3context.mkTrue();
			}
			
			BoolExpr urgencyCheck;
			if (config.isUrgency()) {
				urgencyCheck = edgeNotEnabledThroughZones(cur, a);
			} else {
				urgencyCheck = z3context.mkTrue();
			}
			argsList.add(z3context.mkAnd(edgeEnbld, targetCheck, priorityCheck, urgencyCheck));
		}
		
		BoolExpr resetConstraints = resetConstraints(cur, next);
		argsList.add(resetConstraints);
		
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}

	/**
	 * Priority rule for automaton a in s: the fired edge's priority must be unsigned at most that
	 * of every edge enabled in s. A lower number therefore wins; if an edge with priority 1 is
	 * enabled, firing one with priority 2 is excluded.
	 */
	public BoolExpr priorityConstraints(State s, Automaton a) throws Z3Exception {
		String name = a.getName();
		BitVecExpr edgetaken = s.getFiredEdge(a);
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		
		BitVecExpr edgePriority = (BitVecExpr)a.getPriorityFun().apply(edgetaken);

		BitVecNum bvPath = z3context.mkBV(s.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(s.getPosInPath(), pathPosBVsort.getSize());

		BitVecExpr curStateExpr = s.getSymbExpr();
		
		for (Edge e : a.getEdges().values()) {
			BitVecNum otherEdgeExpr = e.getSymbExpr();
			BitVecExpr otherEdgePriority = (BitVecExpr)a.getPriorityFun().apply(otherEdgeExpr);
			BoolExpr cond;
			if (config.isPathPos_over_state()) {
				cond = (BoolExpr)edgeEnabledFuns.get(name).apply(bvPath, bvPos, otherEdgeExpr);
			} else {
				cond = (BoolExpr)edgeEnabledFuns.get(name).apply(curStateExpr, otherEdgeExpr);
			}
			argsList.add(z3context.mkImplies(cond, z3context.mkBVULE(edgePriority, otherEdgePriority)));
		}
		
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}

	/**
	 * Defines each value in next. A global variable or clock flagged as reset in cur takes the
	 * reset value from every automaton whose fired edge resets it, so two automata resetting it to
	 * different values leave no model. If it is not reset, the global value carries over from the
	 * delayed cur. A local item is reset or carried only by its owning automaton.
	 */
	public BoolExpr resetConstraints(State cur, State next) throws Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr> ();
		BitVecExpr curEvaluationExpr = cur.getEvaluations();
		BitVecExpr curFiredEdges = cur.getFiredEdges();

		BitVecNum bvPath = z3context.mkBV(cur.getPath().getId(), pathIdBVsort.getSize());
		BitVecNum bvPos = z3context.mkBV(cur.getPosInPath(), pathPosBVsort.getSize());
		
		State extendedState = cur.extendTime(cur.getTime());
		
		for (Variable v : getNet().getVariables().values()) {
			if (v.isGlobal()) {
				BitVecNum varExpr = v.getSymbExpr();
				Expr varNextVal = next.getVariableEval(v);
				BoolExpr sameVariableVal = z3context.mkEq(extendedState.getVariableEval(v), varNextVal);
				List<BoolExpr> subargs = new ArrayList<BoolExpr> ();
				for (Automaton a : getNet().getAutomata().values()) {
					String name = a.getName();
					BitVecExpr edgetaken = cur.getFiredEdge(a);
					Expr[] varResetArgs;
					if (config.isPathPos_over_state()) {
						varResetArgs = new Expr[]{bvPath, bvPos, edgetaken, varExpr};
					} else {
						varResetArgs = new Expr[]{curEvaluationExpr, edgetaken, varExpr};
					}									
					Expr resetValue = varResetFuns.get(name).apply(varResetArgs);
					BoolExpr cond = (BoolExpr) a.getIsVarResetFun().apply(edgetaken, varExpr);
					BoolExpr then = z3context.mkEq(varNextVal, resetValue);
					subargs.add(z3context.mkImplies(cond, then));
				}
				BoolExpr[] subargsarray = new BoolExpr[subargs.size()];
				subargs.toArray(subargsarray);
				BoolExpr resetConstrs =  z3context.mkAnd(subargsarray);
				BoolExpr cond = (BoolExpr)isVarResetinState.apply(curFiredEdges, varExpr);
				// ITE on the state-wide flag: when reset, all per-automaton implications apply;
				// otherwise the delayed value is copied, e.g. a clock at 5 with delay 3 becomes 8
				// in next.
				argsList.add((BoolExpr) z3context.mkITE(cond, resetConstrs, sameVariableVal));
			}
		}
		for (Clock c : getNet().getClocks().values()) {
			if (c.isGlobal()) {
				BitVecNum clockExpr = c.getSymbExpr();
				Expr clockNextVal = next.getClockEval(c);
				BoolExpr sameClockVal = z3context.mkEq(extendedState.getClockEval(c), clockNextVal);
				List<BoolExpr> subargs = new ArrayList<BoolExpr> ();
				for (Automaton a : getNet().getAutomata().values()) {
					String name = a.getName();
					BitVecExpr edgetaken = cur.getFiredEdge(a);
					Expr[] clockResetArgs;
					if (config.isPathPos_over_state()) {
						clockResetArgs = new Expr[]{bvPath, bvPos, edgetaken, clockExpr};
					} else {
						clockResetArgs = new Expr[]{curEvaluationExpr, edgetaken, clockExpr};
					}
					Expr resetValue = clockResetFuns.get(name).apply(clockResetArgs);
					BoolExpr cond = (BoolExpr) a.getIsClockResetFun().apply(edgetaken, clockExpr);
					BoolExpr then = z3context.mkEq(clockNextVal, resetValue);
					subargs.add(z3context.mkImplies(cond, then));
				}
				BoolExpr[] subargsarray = new BoolExpr[subargs.size()];
				subargs.toArray(subargsarray);
				BoolExpr resetConstrs =  z3context.mkAnd(subargsarray);
				BoolExpr cond = (BoolExpr)isClockResetinState.apply(curFiredEdges, clockExpr);
				argsList.add((BoolExpr) z3context.mkITE(cond, resetConstrs, sameClockVal));
			}
		}
		// Local variables and clocks are constrained only by their owning automaton's edge, so no
		// other automaton can change them.
		for (Automaton a : getNet().getAutomata().values()) {
			String name = a.getName();
			BitVecExpr edgetaken = cur.getFiredEdge(a);
			for (Variable v : a.getLocalVariables()) {
					BitVecNum varExpr = v.getSymbExpr();
					Expr varNextVal = next.getVariableEval(v);
					
					Expr[] varResetArgs;
					if (config.isPathPos_over_state()) {
						varResetArgs = new Expr[]{bvPath, bvPos, edgetaken, varExpr};
					} else {
						varResetArgs = new Expr[]{curEvaluationExpr, edgetaken, varExpr};
					}
					Expr resetValue = varResetFuns.get(name).apply(varResetArgs);
					BoolExpr cond = (BoolExpr) a.getIsVarResetFun().apply(edgetaken, varExpr);
					BoolExpr then = z3context.mkEq(varNextVal, resetValue);
					BoolExpr elseClause = z3context.mkEq(extendedState.getVariableEval(v), varNextVal);
					argsList.add((BoolExpr)z3context.mkITE(cond, then, elseClause));
			}
			for (Clock c : a.getLocalClocks()) {
					BitVecNum clockExpr = c.getSymbExpr();
					Expr clockNextVal = next.getClockEval(c);
					Expr[] clockResetArgs;
					if (config.isPathPos_over_state()) {
						clockResetArgs = new Expr[]{bvPath, bvPos, edgetaken, clockExpr};
					} else {
						clockResetArgs = new Expr[]{curEvaluationExpr, edgetaken, clockExpr};
					}
					Expr resetValue = clockResetFuns.get(name).apply(clockResetArgs);
					BoolExpr cond = (BoolExpr) a.getIsClockResetFun().apply(edgetaken, clockExpr);
					BoolExpr then = z3context.mkEq(clockNextVal, resetValue);
					BoolExpr elseClause = z3context.mkEq(extendedState.getClockEval(c), clockNextVal);
					argsList.add((BoolExpr)z3context.mkITE(cond, then, elseClause));
			}
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		return (z3context.mkAnd(argsarray));
	}
	
	/**
	 * Tracks the global time at which each atomic proposition last held. At position pos > 0, if
	 * the proposition held at pos-1, the value becomes the global time of pos; otherwise it is
	 * copied from pos-1. For example, if it held at position 2 and position 3 has global time 40,
	 * lastTrue at 3 is 40. Position 0 starts every entry at 0.
	 */
	public BoolExpr APLastActiveConstraint(Path p, int pos) throws Z3Exception {
		State cur = p.getState(pos);
		BoolExpr[] ret = new BoolExpr[atomicPropositions.length];
		if (pos > 0) {
			State prev = p.getState(pos-1);
			for (int i = 0; i < atomicPropositions.length; i++) {
				AtomicProposition ap = atomicPropositions[i];
				BoolExpr cond = ap.SAT(p, pos - 1);
				Expr val = z3context.mkITE(cond, cur.getGlobalTime(), prev.getLastTrue(ap));
				ret[i] = z3context.mkEq(cur.getLastTrue(ap), val);
			}
		} else {
			for (int i = 0; i < atomicPropositions.length; i++) {
				Expr zero = Utils.MkConst(this, 0);
				ret[i] = z3context.mkEq(cur.getLastTrue(atomicPropositions[i]), zero);
			}
		}
		return (z3context.mkAnd(ret));
	}
	
	/**
	 * Looks up variable "ventr_period" and clock "t_Ventricle" by name and requires the variable
	 * to be at least lbound and the clock at most ubound.
	 */
	public BoolExpr VperiodConstraint(State s, int lbound, int ubound) throws Z3Exception {
		Expr v = s.getVariableEval(getNet().getVariable("ventr_period"));
		Expr t = s.getClockEval(getNet().getClock("t_Ventricle"));
		Expr lb = Utils.MkConst(this, lbound);
		Expr ub = Utils.MkConst(this, ubound);
		return (z3context.mkAnd(Utils.GE(this, v, lb), Utils.LE(this, t, ub)));
	}
	
	/**
	 * If every automaton fires a tau action in s, the delay must equal maxWait. A step in which
	 * nothing happens thus waits the longest possible time, e.g. 255 with 8 time bits.
	 */
	public BoolExpr noNonSenseDelays(State s) throws Z3Exception {
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		for (Automaton a : getNet().getAutomata().values()) {
			BitVecExpr edgeTaken = s.getFiredEdge(a);
			BitVecExpr actTaken = (BitVecExpr)a.getActionFun().apply(edgeTaken);
			argsList.add(z3context.mkEq(actTaken, getNet().getAction("tau").getSymbExpr()));
		}
		BoolExpr[] argsarray = new BoolExpr[argsList.size()];
		argsList.toArray(argsarray);
		BoolExpr maxTime = z3context.mkEq(s.getTime(), maxWait);
		return (z3context.mkImplies(z3context.mkAnd(argsarray), maxTime));
	}

	/**
	 * Replaces the path array with nPaths fresh paths, where path i gets id i, so a path's id
	 * equals its index in the array. Called by init and again by both synthesis methods, each time
	 * producing new state expressions.
	 */
	public void initPaths() throws Z3Exception {
		setPaths(new Path[nPaths]);
		for (int i = 0; i < getPaths().length; i++) {
			getPaths()[i] = new Path(i, getMaxPathLen(), String.valueOf(i), atomicPropositions, this);
		}
	}


	/**
	 * Uses the default initial values with parameter ranges, starts global time at 0, applies no
	 * counterexample restriction and no step triggers.
	 */
	public void generateConstraints(Formula safetyProperty) throws Exception {
		generateConstraints(null, z3context.mkTrue(), null, safetyProperty);
	}
	
	/**
	 * Sums Utils.distance between each nominal value and its parameter and requires the sum to be
	 * strictly below distance; with two parameters it reads dist(10, a) + dist(5, b) < distance.
	 */
	public BoolExpr parameterDistanceConstraints(Map<String, Integer> nominalValues, int distance) throws Z3Exception {
		Expr distanceExpr = Utils.MkConst(this, 0);
		for (String parName : nominalValues.keySet()) {
			Expr nominalValExpr = Utils.MkConst(this, nominalValues.get(parName));
			distanceExpr = Utils.add(this, distanceExpr, Utils.distance(this, nominalValExpr, getNet().getParameter(parName).getSymbExpr()));
		}
		return (Utils.LT(this, distanceExpr, Utils.MkConst(this, distance)));
	}
	
	/**
	 * Builds one conjunction per path: automaton constraints, explicit function interpretations,
	 * the initial condition, counterExamples, and one step conjunction per position. A null
	 * initConstraints means default initial values plus parameter ranges and global time 0 at
	 * position 0. Non-null stepTriggers makes each step's constraints conditional on its trigger.
	 */
	public void generateConstraints(BoolExpr initConstraints, BoolExpr counterExamples, BoolExpr[] stepTriggers, Formula safetyProperty) throws Exception {
		constraints = new BoolExpr[getPaths().length];
		List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
		for (Automaton a : getNet().getAutomata().values()) {
			automataConstr.add(a.getConstraints());
		}
		BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
		automataConstr.toArray(automataConstrArray);
		List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for (ExplicitFunction f : getNet().getFunctions().values()) {
			BoolExpr intrpr = f.getInterpretation();
			if (intrpr != null) {
				explicitFConstrList.add(intrpr);
			}
		}
		BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
		explicitFConstrList.toArray(explicitFConstrArray);
		BoolExpr explicitFConst;
		if (explicitFConstrArray.length > 0) {
			explicitFConst = z3context.mkAnd(explicitFConstrArray);
		} else {
			explicitFConst = z3context.mkTrue();
		}
		
		for (Path p : getPaths()) {
			BoolExpr init;
			if (initConstraints == null) {
				init = z3context.mkAnd(generateInitConstraints(p.getState(0)), parameterRangesConstraints());
			} else {
				init = initConstraints;
			}
			
			// Indexed by position in the path, so every state's position must lie below the path
			// length.
			BoolExpr[] args_step = new BoolExpr[p.getLength()];
			for (State s : p.getStates()) {
				BoolExpr f1 = timeSpentConstraints(s);
				BoolExpr f2 = isResetinStateInterpretation(s);
				BoolExpr f3 = edgeEnabledIntepretation(s);
				BoolExpr inv = generateInvariantAndRangeConstraints(s);
				BoolExpr intrp_inv = invariantIntepretation(s);
				BoolExpr intrp_grd = guardIntepretation(s);
				BoolExpr intrp_reset = resetIntepretation(s);
				BoolExpr nd_variables_bounds = s.getNonDeterministicVarsConstraints();
				BoolExpr safetyFormula;
				if (safetyProperty == null) {
					safetyFormula = z3context.mkTrue();
				} else {
					safetyFormula = safetyProperty.SAT(p, s.getPosInPath());
				}
				BoolExpr nonNoSenseDelays = noNonSenseDelays(s);
				int pos = s.getPosInPath();
				BoolExpr lastTrueConstr = APLastActiveConstraint(p, pos);
				BoolExpr nrgConstr;
				BoolExpr globalTimeConstr;
				// At position 0, global time is pinned to 0 only with the default initial
				// condition; a caller-supplied initConstraints decides it otherwise.
				if (pos == 0) {
					if (config.isEnergy()) {
						nrgConstr = energyProperty(s);
					} else {
						nrgConstr = z3context.mkTrue();
					}
					if (initConstraints == null) {
						globalTimeConstr = z3context.mkEq(s.getGlobalTime(), Utils.MkConst(this, 0));
					} else {
						globalTimeConstr = z3context.mkTrue();
					}
				} else { 
					// Global time advances by the previous delay: with global time 30 and delay 12
					// at pos-1, global time at pos is 42. In bit-vector mode the delay is first
					// zero-extended to clock width.
					State prev = p.getState(pos - 1);
					if (config.isEnergy()) {
						// Energy at pos is computed from the actions fired at pos-1, with AP
						// weighted 2 and VP weighted 3.
						nrgConstr = z3context.mkAnd(energyConstraints(s, prev, 2, 3), energyProperty(s));
					} else {
						nrgConstr = z3context.mkTrue();
					}
					Expr timeSpent;
					if (config.isRealVars()) {
						timeSpent = prev.getTime();
					} else {
						timeSpent = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBVsort.getSize(), (BitVecExpr)prev.getTime());
					}
					Expr newTime = Utils.add(this, timeSpent, prev.getGlobalTime());
					globalTimeConstr = z3context.mkEq(s.getGlobalTime(), newTime);
				}
				
				//define the transition constraints
				BoolExpr trans;
				// Every position but the last links to its successor; the last gets only the half
				// transition.
				if (pos < p.getLength() - 1) { //regular transition
					State next = p.getState(pos + 1);
					trans = transitionConstraints(s, next);
				} else { //last transition doesn't have next inside the path
					trans = halfTransitionConstraints(s);
				}
				// A false trigger leaves the whole step unconstrained; stepTriggers needs one
				// entry per position.
				if (stepTriggers != null) { //include step trigger
					args_step[pos] = z3context.mkImplies(stepTriggers[pos], z3context.mkAnd(f1, f2, f3, inv, trans, nonNoSenseDelays, intrp_grd, intrp_inv, intrp_reset, nd_variables_bounds, globalTimeConstr, lastTrueConstr, nrgConstr, safetyFormula));
				} else {
					args_step[pos] = z3context.mkAnd(f1, f2, f3, inv, trans, nonNoSenseDelays, intrp_grd, intrp_inv, intrp_reset, globalTimeConstr, nd_variables_bounds, lastTrueConstr, nrgConstr, safetyFormula);
				}
			}
			// Automaton constraints and function interpretations are repeated inside every path's
			// conjunction.
			constraints[p.getId()] = z3context.mkAnd(z3context.mkAnd(automataConstrArray), explicitFConst, init, counterExamples, z3context.mkAnd(args_step));
		}
	}

	/**
	 * Bounds energy by global time / 16: in real mode by multiplying by 1/16, in bit-vector mode
	 * by a logical right shift of 4. With global time 100 the bound is 6 in bit-vector mode and
	 * 6.25 with reals.
	 */
	private BoolExpr energyProperty(State s) throws Z3Exception {
		Expr nrg = s.getEnergy();
		Expr lhs;
		if (config.isRealVars()) {
			lhs = z3context.mkMul((ArithExpr)s.getGlobalTime(),
					(ArithExpr)Utils.MkRationalConst(this, 1, 16));
		} else {
			lhs = z3context.mkBVLSHR((BitVecExpr)s.getGlobalTime(), (BitVecExpr)Utils.MkConst(this, 4));
		}
		return (Utils.LE(this, nrg, lhs));
	}
	
	/**
	 * Evaluates, with model completion, whether automaton "Ventricle" fired action Vget or VP in
	 * s.
	 */
	public boolean VbeatHappened(State s, Model m) throws Z3Exception {
		BitVecExpr edge = s.getFiredEdge(getNet().getAutomaton("Ventricle"));
		BitVecExpr vpAction = getNet().getAction("VP").getSymbExpr();
		BitVecExpr vgetAction = getNet().getAction("Vget").getSymbExpr();
		Expr actionFired = getNet().getAutomaton("Ventricle").getActionFun().apply(edge);
		BoolExpr cond = z3context.mkOr(z3context.mkEq(actionFired, vgetAction),
						z3context.mkEq(actionFired, vpAction));
		return (m.eval(cond, true).isTrue());
	
	}
	
	/**
	 * Concrete energy gained in s under m: vpWeight if AVI fired VP, plus apWeight if LRI fired
	 * AP. Both can add, so weights 2 and 3 give 5 when both fire, whereas energyConstraints would
	 * add only 3.
	 */
	public int getConcreteEnergy(State s, Model m, int apWeight, int vpWeight) throws Z3Exception {
		BitVecExpr lri_edge = s.getFiredEdge(getNet().getAutomaton("LRI"));
		BitVecExpr avi_edge = s.getFiredEdge(getNet().getAutomaton("AVI"));
		BitVecExpr apAction = getNet().getAction("AP").getSymbExpr();
		BitVecExpr vpAction = getNet().getAction("VP").getSymbExpr();
		Expr lri_actionFired = getNet().getAutomaton("LRI").getActionFun().apply(lri_edge);
		Expr avi_actionFired = getNet().getAutomaton("AVI").getActionFun().apply(avi_edge);
		BoolExpr cond1 = z3context.mkEq(avi_actionFired, vpAction);
		BoolExpr cond2 = z3context.mkEq(lri_actionFired, apAction);
		int energy = 0;
		if (m.eval(cond1, true).isTrue()) {
			energy += vpWeight;
		}
		if (m.eval(cond2, true).isTrue()) {
			energy += apWeight;
		}
		return (energy);
	}
	
	/**
	 * Symbolic energy step: energy(cur) equals energy(prev) plus vpWeight if AVI fired VP in prev,
	 * else apWeight if LRI fired AP, else 0.
	 */
	public BoolExpr energyConstraints(State cur, State prev, int apWeight, int vpWeight) throws Z3Exception {
		Expr nrg = cur.getEnergy();
		Expr apW = Utils.MkConst(this, apWeight);
		Expr vpW = Utils.MkConst(this, vpWeight);
		BitVecExpr lri_edge = prev.getFiredEdge(getNet().getAutomaton("LRI"));
		BitVecExpr avi_edge = prev.getFiredEdge(getNet().getAutomaton("AVI"));
		BitVecExpr apAction = getNet().getAction("AP").getSymbExpr();
		BitVecExpr vpAction = getNet().getAction("VP").getSymbExpr();
		Expr lri_actionFired = getNet().getAutomaton("LRI").getActionFun().apply(lri_edge);
		Expr avi_actionFired = getNet().getAutomaton("AVI").getActionFun().apply(avi_edge);
		Expr prev_nrg = prev.getEnergy();
		BoolExpr cond1 = z3context.mkEq(avi_actionFired, vpAction);
		BoolExpr cond2 = z3context.mkEq(lri_actionFired, apAction);
		Expr new_nrg = Utils.add(this, prev_nrg, z3context.mkITE(cond1, vpW, z3context.mkITE(cond2, apW, Utils.MkConst(this, 0))));
		return (z3context.mkEq(nrg, new_nrg)); 
	}
	
	/**
	 * Uses every position of each path.
	 */
	private List<Expr> listExpressionsToEvaluate() throws Z3Exception {
		return (listExpressionsToEvaluate(getMaxPathLen() - 1));
	}
	
	/**
	 * Order is fixed and relied on: parameters first, then for each path and position up to
	 * limitIdx the delay, global time, energy, clocks, variables and, per automaton, the location
	 * and fired edge. writeSMT2File emits eval commands in this order, and solve maps the external
	 * solver's output lines back by position.
	 */
	private List<Expr> listExpressionsToEvaluate(int limitIdx) throws Z3Exception {
		List<Expr> ret = new ArrayList<Expr>();
		for (Parameter p : getNet().getParameters().values()) {
			ret.add(p.getSymbExpr());
		}
		for (Path p : getPaths()) {
			for (int i = 0; i < p.getLength() && i <= limitIdx; i++) {
				State s = p.getState(i);
				ret.add(s.getTime());
				ret.add(s.getGlobalTime());
				if (config.isEnergy()) {
					ret.add(s.getEnergy());
				}
				for (Clock c: getNet().getClocks().values()) {
					ret.add(s.getClockEval(c));
				}
				for (Variable v : getNet().getVariables().values()) {
					ret.add(s.getVariableEval(v));
				}
				for (Automaton a : getNet().getAutomata().values()) {
					ret.add(s.getActiveLocation(a));
					ret.add(s.getFiredEdge(a));
				}
			}
		}
		return (ret);
	}

	/**
	 * Synthesizes the parameter region that keeps the first path within safetyProp, one position
	 * at a time. Each position's constraints are added permanently. Then the solver repeatedly
	 * finds parameter values that reach a violation by that position, and blocks each one, or a
	 * generalized region around it. Results go to ces.txt, performance.csv and a .m plotting
	 * script, plus feasible_reg.py when pythonExport is set. The returned array holds the negated
	 * literal for the last position.
	 */
	public Expr[] incrementalSynthesisFM_norestrict(BoolExpr[] additionalAssertions, Formula safetyProp, List<Parameter> parametersToSynthesize,
			boolean generalizationStep, boolean simpleGeneralization, boolean plot, boolean pythonExport, 
			boolean modelConsistencyCheck, boolean checkMinAndMaxTimeBound, int paramFactor, boolean randomGeneralization, boolean densityBasedGeneralization) throws Exception {
		if (!isInit) {
			throw new RuntimeException("Wrapper has to be initialized");
		} 
		if (safetyProp == null) {
			throw new RuntimeException("Safety formula always true");
		}
		// The plot writes 2-D matrices indexed by the first two parameters, so it is kept only for
		// exactly two.
		plot = plot && (parametersToSynthesize.size() == 2); //do it only in the case of 2
		// The out/<experimentName> directory must already exist, since FileWriter does not create
		// directories.
		FileWriter fw = new FileWriter(new File ("out/" + config.getExperimentName() + "/ces.txt"));
		FileWriter fw_res = new FileWriter(new File ("out/" + config.getExperimentName() + "/performance.csv"));		
		fw_res.write("Position,CEs,Generalizations,Runtime,MaxRadiiCompRuntime,Epsmax\n");
		FileWriter fw_matlab = new FileWriter(new File ("out/" + config.getExperimentName() + "/matlab_plot.m"));
		FileWriter fw_py = null; //initialized in case pythonExport=true
		String python_reg = "";
		initPaths();
		Path p = getPaths()[0]; //takes only the first path
		List<int[]> counterExamples = new ArrayList<int[]>();
		List<BoolExpr> CEexprsList = new ArrayList<BoolExpr>();
		
		BoolExpr[] paramLiterals = new BoolExpr[parametersToSynthesize.size()];
		for (int i = 0; i < paramLiterals.length; i++) {
			// One Boolean selector per parameter, passed as assumptions so the unsat core shows
			// which parameter's refinement was needed.
			paramLiterals[i] = z3context.mkBoolConst("literal_" + parametersToSynthesize.get(i).getName());
		}
		
		int[] lbs = Network.getParametersLBs(parametersToSynthesize);
		int[] ubs = Network.getParametersUBs(parametersToSynthesize);
		CEMatrix cematrix = null;
		if (densityBasedGeneralization) {
			cematrix = new CEMatrix(parametersToSynthesize);
		}

		solv = null;
		Params solverPars = z3context.mkParams();
		// Logic QF_UFBV with model-based quantifier instantiation enabled.
		solv = z3context.mkSolver("QF_UFBV");
		solverPars.add("mbqi", true);
		solv.setParameters(solverPars);
		
		if (plot) {
			fw_matlab.write("paramSpace_0=zeros("+ubs[0] + "," + ubs[1] + ");\n");
		}
		// Starts the Python condition with the out-of-range test, e.g. bounds 1..10 and factor 5
		// give "param[0] < 5 or param[0] > 50".
		python_reg = python_reg + "param[0] < " + lbs[0]*paramFactor + " or param[0] > " + ubs[0]*paramFactor;
		for (int j = 1; j < parametersToSynthesize.size(); j++ ) {
			python_reg = python_reg + " or param[" + j + "] < " + lbs[j]*paramFactor + " or param[" + j + "] > " + ubs[j]*paramFactor;
		}
		
		//first assert the automata constr
		List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
		for (Automaton a : getNet().getAutomata().values()) {
			automataConstr.add(a.getConstraints());
		}
		BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
		automataConstr.toArray(automataConstrArray);
		solv.add(automataConstrArray);
		
		List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for (ExplicitFunction f : getNet().getFunctions().values()) {
			BoolExpr intrpr = f.getInterpretation();
			if (intrpr != null) {
				explicitFConstrList.add(intrpr);
			}
		}
		BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
		explicitFConstrList.toArray(explicitFConstrArray);
		if (explicitFConstrArray.length > 0) {
			solv.add(explicitFConstrArray);
		}
		
		State initState = p.getState(0);
		//init and others
		BoolExpr init = generateInitConstraints(initState);
		Expr timeSpent = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBVsort.getSize(), (BitVecExpr) initState.getTime());
		BoolExpr initGlobalTime = z3context.mkEq(initState.getGlobalTime(), Utils.MkConst(this,0));
		solv.add(init);
		solv.add(initGlobalTime);
		solv.add(parameterRangesConstraints());
		solv.add(additionalAssertions);
		
		Expr[] toCheck = null;
		// Placeholder literals, each replaced when its position is reached.
		BoolExpr[] propLiterals = new BoolExpr[p.getLength()];

		for (int i = 0; i < p.getLength(); i++) {
			propLiterals[i] = z3context.mkTrue();
		}
		currentGlobalTime = z3context.mkFreshConst("currentGlobalTime", clockValBVsort);
		currentPathPos = z3context.mkFreshConst("currentPathPos", pathPosBVsort);
		for (int i = 0; i < p.getLength(); i++) {
			
			// Closing and reopening in append mode puts each step's output on disk while keeping
			// earlier lines.
			fw.close();
			fw_res.close();
			fw_matlab.close();
			fw = new FileWriter(new File ("out/" + config.getExperimentName() + "/ces.txt"), true);
			fw_res = new FileWriter(new File ("out/" + config.getExperimentName() + "/performance.csv"), true);
			fw_matlab = new FileWriter(new File ("out/" + config.getExperimentName() + "/matlab_plot.m"), true);
			
			if (i > 0) {
				if (plot) {
					fw_matlab.write("paramSpace_" + i + "=paramSpace_" + (i-1) + ";\n");
				}
				// Drops the previous position's pushed scope, including its pins and the blocking
				// clauses added inside it.
				solv.pop(1);
			}
			
			// Re-adds the previous position's blocking clauses outside any scope, so they hold for
			// all later positions.
			if (CEexprsList.size() > 0) {
				BoolExpr[] previousCEs = new BoolExpr[CEexprsList.size()];
				CEexprsList.toArray(previousCEs);
				solv.add(getCtx().mkAnd(previousCEs));
			}
			
			long time = System.currentTimeMillis();
			
			State s = p.getState(i);
			System.out.println("Step: " + i);

			//Deterministic constraints
			BoolExpr f1 = timeSpentConstraints(s);
			BoolExpr f2 = isResetinStateInterpretation(s);
			BoolExpr f3 = edgeEnabledIntepretation(s);
			BoolExpr inv = generateInvariantAndRangeConstraints(s);
			BoolExpr intrp_inv = invariantIntepretation(s);
			BoolExpr intrp_grd = guardIntepretation(s);
			BoolExpr intrp_reset = resetIntepretation(s);
			BoolExpr nonNoSenseDelays = noNonSenseDelays(s);
			// Per-state constraints are added outside the pushed scope, so later positions keep
			// them.
			solv.add(f1, f2, f3, inv, intrp_inv, intrp_grd, intrp_reset, nonNoSenseDelays);
			
			//define the transition constraints
			BoolExpr trans;
			if (i > 0) {
				State prev = p.getState(i-1);
				timeSpent = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBVsort.getSize(), (BitVecExpr) prev.getTime());
				Expr newTime = Utils.add(this, timeSpent, prev.getGlobalTime());
				BoolExpr globalTimeConstr = z3context.mkEq(s.getGlobalTime(), newTime);
				solv.add(globalTimeConstr);
			}
			if (i < p.getLength() - 1) { //regular transition
				State next = p.getState(i+1);
				trans = transitionConstraints(s, next);
				solv.add(trans);
			} else {
				solv.add(halfTransitionConstraints(s));
			}

			//Non-deterministic variables constraints
			BoolExpr ND_vars_constraints = s.getNonDeterministicVarsConstraints();
			solv.add(ND_vars_constraints);
			
			//add the opportune assertions
			propLiterals[i] = z3context.mkBoolConst("propLiteral" + i);
			if (i > 0) {
				// The literal stands for the property holding at every position up to i: p2 = p1 ∧
				// SAT(2) = SAT(0) ∧ SAT(1) ∧ SAT(2).
				solv.add(z3context.mkEq(propLiterals[i], z3context.mkAnd(propLiterals[i-1], safetyProp.SAT(p, i))));
			} else {
				solv.add(z3context.mkEq(propLiterals[i], safetyProp.SAT(p, i)));
			}
			// This scope holds the time and position pins plus the blocks found at this position;
			// the next position pops it.
			solv.push();
			solv.add(z3context.mkEq(currentGlobalTime, s.getGlobalTime()));
			solv.add(z3context.mkEq(currentPathPos, z3context.mkBV(i, pathPosBVsort.getSize())));
			
			// Satisfiable exactly when some still-allowed parameter values admit a run violating
			// the property by position i.
			toCheck = new Expr[]{z3context.mkNot(propLiterals[i])};
			
			// Stays true only if this position yields no counterexample; the end-of-step check
			// then requires the constraints alone to be satisfiable.
			boolean checkConsistency = modelConsistencyCheck;
			int currentNumCEs = counterExamples.size();
			int successfulGeneralizations = 0;
			CEexprsList = new ArrayList<BoolExpr>();
			
			// Each pass blocks the counterexample it found, so the loop ends once no allowed
			// valuation violates the property by position i, or when the solver answers other than
			// SAT.
			while (solv.check(toCheck) == Status.SATISFIABLE) {
				checkConsistency = false;
				Model m = solv.getModel();

				int[] ce = new int[parametersToSynthesize.size()];
				BoolExpr[] ceExpr = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] refinement = new BoolExpr[parametersToSynthesize.size()];
				String[] plottingCE = new String[parametersToSynthesize.size()];
				String[] pythonCE = new String[parametersToSynthesize.size()];
				int[] bounds = new int[parametersToSynthesize.size()*2];
								
				fw.write("CE: ");
				
				for (int j = 0; j < parametersToSynthesize.size(); j++) {
					Parameter par = parametersToSynthesize.get(j);
					// Counterexample values are read from the model as decimal integers.
					ce[j] = Integer.parseInt(Utils.decodeExpr(par.getSymbExpr(), m));
					fw.write(par.getName() + "=" + ce[j] + ", ");
					ceExpr[j] = z3context.mkEq(par.getSymbExpr(), Utils.MkConst(this, ce[j]));
				}
				fw.write("\n");
				counterExamples.add(ce);
				
				// Stays all zeros unless density-based generalization fills it.
				int[] bestRectangle = new int[parametersToSynthesize.size()];
				if (densityBasedGeneralization) {
					cematrix.setCE(ce);
					bestRectangle = cematrix.bestRectangleToGeneralize(ce);
				}

				for (int j = 0; j < parametersToSynthesize.size(); j++) {
					Parameter par = parametersToSynthesize.get(j);
					//Generalize by blocking either lower or upper part, depending on the CE value
					if (!simpleGeneralization && generalizationStep) {
						
						// Midpoint of the range: with min 10 and max 50 it is 30, so ce 25 gives
						// the block par ≤ 25 and ce 35 gives par ≥ 35.
						double nominalVal = (par.getMax() + par.getMin())/2.0;
						boolean cond1 = (ce[j] <= nominalVal);
						boolean cond2 = (Math.random() <= 0.5);
						boolean cond3 = bestRectangle[j] < 0;
						
						// Chooses the side to block: density-based uses the best rectangle's sign,
						// random uses a coin flip, and the default compares with the midpoint.
						boolean cond = densityBasedGeneralization ? cond3 : randomGeneralization ? cond2 :  cond1;
						if (cond) {
							refinement[j] = Utils.LE(this, par.getSymbExpr(), Utils.MkConst(this, ce[j]));
							plottingCE[j] = lbs[j] + ":" + ce[j];
							pythonCE[j] = "param[" + j + "] <=" + ce[j]*paramFactor;
							bounds[j*2] = lbs[j];
							bounds[j*2+1] = ce[j];
						} else {
							refinement[j] = Utils.GE(this, par.getSymbExpr(), Utils.MkConst(this, ce[j]));
							plottingCE[j] =  ce[j] + ":" + ubs[j];
							pythonCE[j] = "param[" + j + "] >=" + ce[j]*paramFactor;
							bounds[j*2] = ce[j];
							bounds[j*2+1] = ubs[j];
						}
					} else { //plain plot and block of a counter-example
						refinement[j] = ceExpr[j];
						plottingCE[j] = ce[j] + "";
						// Point block; ce 7 with factor 5 gives "30 < param[j] <=35".
						pythonCE[j] = (ce[j]-1)*paramFactor + " < param[" + j + "] <=" + ce[j]*paramFactor;
					}
				}
				
				// Tests whether the whole refined region violates the property. In a scope it
				// asserts that the path meets the property, adds literal_j → refinement_j, and
				// checks under all literals. UNSAT means no valuation in the region admits a run
				// meeting the property. Parameters missing from the unsat core are not needed for
				// that, so their refinement becomes true, widening the block along that axis.
				if (generalizationStep) {
					solv.push();
					//assert CE+literals
					solv.add(propLiterals[i]);//the path is safe
					for (int j = 0; j < parametersToSynthesize.size(); j++) {
						solv.add(z3context.mkImplies(paramLiterals[j], refinement[j]));
					}
					boolean successfulGen = false;
					if (solv.check(paramLiterals) == Status.UNSATISFIABLE) {
						//generalization has been successful, block the sub-region that contain CE
						if (!simpleGeneralization) {
							successfulGen = true;
						}//otherwise simple block of CE
						List<Expr> ucore = Arrays.asList(solv.getUnsatCore());
						fw.write("Refine: ");
						// An empty core would block the whole space, so the writers are closed and
						// the run stops.
						if (ucore.isEmpty()) {
							fw.close();
							fw_res.close();
							fw_matlab.close();
							throw new RuntimeException("During generalization the UNSAT core resulted empty.\n Either there is something wrong with generalization or the whole parameter space is unsafe. Exiting...");
						}
						for (int j = 0; j < parametersToSynthesize.size(); j++) {
							//obtain the UC input parameter
							Parameter par = parametersToSynthesize.get(j);
							//check if parameter is involved in refinement
							if (!ucore.contains(paramLiterals[j])) {
								successfulGen = true;
								refinement[j] = z3context.mkTrue();
								fw.write(par.getName() + ", ");
								plottingCE[j] = ":";
								pythonCE[j] = "True";
								bounds[j*2] = lbs[j];
								bounds[j*2+1] = ubs[j];
							}						
						}
						fw.write("\n");
						solv.pop(1);
					} else { //sub-region of current CE is actually unsafe, just itself
						solv.pop(1);
						refinement = ceExpr;
						for (int j = 0; j < ce.length; j++) {
							bounds[j*2] = ce[j];
							bounds[j*2+1] = ce[j];
							plottingCE[j] = ce[j] + "";
							pythonCE[j] = (ce[j]-1)*paramFactor + " < param[" + j + "] <=" + ce[j]*paramFactor;
						}
					}
					if (successfulGen) {
						successfulGeneralizations ++;
					}
				}
				
				// Blocks the conjunction of refinements; with refinement a ≤ 25 and a dropped b it
				// excludes every valuation with a ≤ 25.
				BoolExpr ceboolexpr = z3context.mkNot(z3context.mkAnd(refinement));
				solv.add(ceboolexpr);
				CEexprsList.add(ceboolexpr);
				if (densityBasedGeneralization) {
					// Bounds are [low, high] pairs per parameter describing the blocked box.
					cematrix.setCEs(bounds);
				}
				if (plot) {
					// e.g. "paramSpace_3(1:25,:)=1;" when the second parameter was dropped and
					// plottingCE is ":".
					fw_matlab.write("paramSpace_" + i + "(" + plottingCE[0] + "," + plottingCE[1] + ")=1;\n");
				}
				// Adds a backslash line continuation and an "or (… and …)" clause for the blocked
				// region.
				python_reg = python_reg + "\\"+System.getProperty("line.separator") + "\t\t" + "or (" + pythonCE[0];
				for (int j = 1; j < parametersToSynthesize.size(); j++) {
					python_reg = python_reg + " and " + pythonCE[j] ;
				}
				python_reg = python_reg + ")";

			}
			
			long runtime = System.currentTimeMillis() - time;
			System.out.println("Num CEs: " + (counterExamples.size() - currentNumCEs));
			System.out.println("Num successful generalizations: " + successfulGeneralizations);
			System.out.println("Time " + runtime);
			
			fw_res.write(i + "," + (counterExamples.size() - currentNumCEs) + 
					"," + successfulGeneralizations + "," + runtime + "\n");
			
			if (pythonExport) {
				// Rewritten after each position with every region found so far; the generated
				// function rounds each entry and returns true only outside all blocked regions and
				// inside the bounds.
				fw_py = new FileWriter(new File("out/" + config.getExperimentName() + "/feasible_reg.py"));
				
				String pythonHeader = "#";
				for (int j = 0; j < parametersToSynthesize.size(); j++) {
					pythonHeader = pythonHeader + " param[" + j + "]: " + parametersToSynthesize.get(j).getName();
				}
				String python_text = pythonHeader + System.getProperty("line.separator") + "def isParamValuationFeasible(param):"
						+ System.getProperty("line.separator") + "\t" + "for i in range(len(param)):" + System.getProperty("line.separator") + "\t\t" + "param[i]=round(param[i],0)"
						+ System.getProperty("line.separator") + "\t" + "return not (" + python_reg
						+ ")";
				fw_py.write(python_text);
				fw_py.close();
			}
			
			if (checkConsistency) {
				if (solv.check() != Status.SATISFIABLE) {
					fw.close();
					fw_res.close();
					fw_matlab.close();
					throw new RuntimeException("The model is inconsistent. Exiting...");
				}
			}
		}
		
		fw.close();
		fw_res.close();
		fw_matlab.close();
		
		// Minimizes global time at the last position. Each model's currentGlobalTime becomes a
		// strict upper bound for the next check, until the solver stops answering SAT; e.g. models
		// at 120 and then 95, followed by UNSAT, give 95. If the first check is not SAT, the bound
		// stays Integer.MAX_VALUE.
		if (checkMinAndMaxTimeBound) {
			long tic = System.currentTimeMillis();
			System.out.println("Checking the min time bound...might take a while");
			//compute min time bound
			int minTBound = Integer.MAX_VALUE;

			solv.push();
			solv.add(z3context.mkTrue());
			while (solv.check() == Status.SATISFIABLE) {
				Model m = solv.getModel();
				minTBound = Integer.parseInt(Utils.decodeExpr(currentGlobalTime, m));
				// Pop and push replace the previous bound instead of stacking bounds.
				solv.pop(1);
				solv.push();
				solv.add(Utils.LT(this, currentGlobalTime, Utils.MkConst(this, minTBound)));
			}
			solv.pop(1);
			long toc = System.currentTimeMillis();
			String minTboundString = "Min time bound: " + minTBound + "\n" + "Found in " + (toc-tic) + "ms";
			System.out.println(minTboundString);
			fw = new FileWriter(new File ("out/" + config.getExperimentName() + "/minTbound.txt"));
			fw.write(minTboundString);
			fw.close();
			return toCheck;
		} else {
			return toCheck;
		}
	}
	
	/**
	 * Same position-by-position blocking as incrementalSynthesisFM_norestrict, with files in the
	 * working directory. Every blocked region is also passed to robuVerifier. Once the total count
	 * exceeds numCEsForRestrictingSpace and restrictSearchSpace is set, the search is confined to
	 * the box witness ± epsilon from maxRobustRadius. A radius of 0 ends the run.
	 */
	public Expr[] incrementalSynthesisFM(BoolExpr[] additionalAssertions, Formula safetyProp, 
			RobustVerifier robuVerifier,
			List<Parameter> parametersToSynthesize, 
			boolean generalizationStep, boolean restrictSearchSpace, 
			boolean simpleGeneralization, boolean plot, int numCEsForRestrictingSpace) throws Exception {
		
		if (!isInit) {
			throw new RuntimeException("Wrapper has to be initialized");
		} 
		if (safetyProp == null) {
			throw new RuntimeException("Safety formula always true");
		}
		int[] lbs = Network.getParametersLBs(parametersToSynthesize);
		int[] ubs = Network.getParametersUBs(parametersToSynthesize);
		plot = plot && (parametersToSynthesize.size() == 2); //do it only in the case of 2
		FileWriter fw = new FileWriter(new File ("ces.txt"));
		// e.g. generalization on, simple on, restriction off, length 10 gives
		// "synth_performance_exp_len10_generalize_simple_norestrictSpace.csv".
		FileWriter fw_res = new FileWriter(new File ("synth_performance_" + config.getExperimentName() + "_len" + maxPathLen + "_" + (generalizationStep? "":"no") +
				"generalize" + (simpleGeneralization && generalizationStep? "_simple" : "") + "_" + (restrictSearchSpace? "":"no") + "restrictSpace.csv"));		
		fw_res.write("Position,CEs,Generalizations,Runtime,MaxRadiiCompRuntime,Epsmax\n");
		FileWriter fw_matlab = new FileWriter(new File ("matlab_plot_" + config.getExperimentName() + ".m"));
		initPaths();
		Path p = getPaths()[0]; //takes only the first path
		List<Integer[]> counterExamples = new ArrayList<Integer[]>();
		
		BoolExpr[] paramLiterals = new BoolExpr[parametersToSynthesize.size()];
		for (int i = 0; i < paramLiterals.length; i++) {
			paramLiterals[i] = z3context.mkBoolConst("literal_" + parametersToSynthesize.get(i).getName());
		}

		solv = null;
		Params solverPars = z3context.mkParams();
		solv = z3context.mkSolver("QF_UFBV");
		solverPars.add("mbqi", true);
		solv.setParameters(solverPars);
		
		//first assert the automata constr
		List<BoolExpr> automataConstr = new ArrayList<BoolExpr>();
		for (Automaton a : getNet().getAutomata().values()) {
			automataConstr.add(a.getConstraints());
		}
		BoolExpr[] automataConstrArray = new BoolExpr[automataConstr.size()];
		automataConstr.toArray(automataConstrArray);
		solv.add(automataConstrArray);
		
		List<BoolExpr> explicitFConstrList = new ArrayList<BoolExpr>();
		for (ExplicitFunction f : getNet().getFunctions().values()) {
			BoolExpr intrpr = f.getInterpretation();
			if (intrpr != null) {
				explicitFConstrList.add(intrpr);
			}
		}
		BoolExpr[] explicitFConstrArray = new BoolExpr[explicitFConstrList.size()];
		explicitFConstrList.toArray(explicitFConstrArray);
		if (explicitFConstrArray.length > 0) {
			solv.add(explicitFConstrArray);
		}
		
		State initState = p.getState(0);
		//init and others
		BoolExpr init = generateInitConstraints(initState);
		Expr timeSpent = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBVsort.getSize(), (BitVecExpr) initState.getTime());
		BoolExpr initGlobalTime = z3context.mkEq(initState.getGlobalTime(), Utils.MkConst(this,0));
		solv.add(init);
		solv.add(initGlobalTime);
		solv.add(parameterRangesConstraints());
		
		if (plot) {
			fw_matlab.write("paramSpace=zeros("+ubs[0] + "," + ubs[1] + ");\n");
		}
		
		// Starting radius handed to the first maxRobustRadius call.
		epsilon = 1;
		int[] maxRobustWitness = new int[parametersToSynthesize.size()];
		
		boolean useRobustSolver = false;
		boolean noRobustParameters = false;
		
		solv.add(additionalAssertions);
		
		Expr[] toCheck = null;
		BoolExpr[] propLiterals = new BoolExpr[p.getLength()];

		for (int i = 0; i < p.getLength(); i++) {
			propLiterals[i] = z3context.mkTrue();
		}
		currentGlobalTime = z3context.mkFreshConst("currentGlobalTime", clockValBVsort);
		currentPathPos = z3context.mkFreshConst("currentPathPos", pathPosBVsort);
		List<BoolExpr> CEexprsList = new ArrayList<BoolExpr>();
		for (int i = 0; i < p.getLength() && !noRobustParameters; i++) {
			
			// Removes the previous position's scope with its pins and blocks; they are re-added
			// permanently just below.
			if (i > 0) {				
				solv.pop(1);
			}

			if (CEexprsList.size() > 0) {
				BoolExpr[] previousCEs = new BoolExpr[CEexprsList.size()];
				CEexprsList.toArray(previousCEs);
				solv.add(getCtx().mkAnd(previousCEs));
			}
			
			long time = System.currentTimeMillis();
			long timeSpentRobuComputation = 0;
			
			State s = p.getState(i);
			System.out.println("Step: " + i);

			//Deterministic constraints
			BoolExpr f1 = timeSpentConstraints(s);
			BoolExpr f2 = isResetinStateInterpretation(s);
			BoolExpr f3 = edgeEnabledIntepretation(s);
			BoolExpr inv = generateInvariantAndRangeConstraints(s);
			BoolExpr intrp_inv = invariantIntepretation(s);
			BoolExpr intrp_grd = guardIntepretation(s);
			BoolExpr intrp_reset = resetIntepretation(s);
			BoolExpr nonNoSenseDelays = noNonSenseDelays(s);
			BoolExpr ND_vars_constraints = s.getNonDeterministicVarsConstraints();
			solv.add(f1, f2, f3, inv, intrp_inv, intrp_grd, intrp_reset, nonNoSenseDelays, ND_vars_constraints);
			
			if (i > 0) {
				State prev = p.getState(i-1);
				timeSpent = z3context.mkZeroExt(clockValBVsort.getSize() - simTimeBVsort.getSize(), (BitVecExpr) prev.getTime());
				Expr newTime = Utils.add(this, timeSpent, prev.getGlobalTime());
				BoolExpr globalTimeConstr = z3context.mkEq(s.getGlobalTime(), newTime);
				solv.add(globalTimeConstr);
			}

			//define the transition constraints
			if (i < p.getLength() - 1) { //regular transition
				State next = p.getState(i+1);
				solv.add(transitionConstraints(s, next));
			} else {
				solv.add(halfTransitionConstraints(s));
			}
			
			//add the opportune assertions
			propLiterals[i] = z3context.mkBoolConst("propLiteral" + i);
			if (i > 0) {
				solv.add(z3context.mkEq(propLiterals[i], z3context.mkAnd(propLiterals[i-1], safetyProp.SAT(p, i))));
			} else {
				solv.add(z3context.mkEq(propLiterals[i], safetyProp.SAT(p, i)));
			}
			
			solv.push();
			solv.add(z3context.mkEq(currentGlobalTime, s.getGlobalTime()));
			solv.add(z3context.mkEq(currentPathPos, z3context.mkBV(i, pathPosBVsort.getSize())));
			
			toCheck = new Expr[]{z3context.mkNot(propLiterals[i])};
			
			boolean checkConsistency = true;
			int currentNumCEs = counterExamples.size();
			int successfulGeneralizations = 0;
			
			// When robust restriction is already active, a new position starts by recomputing the
			// radius and pushing the search box.
			if (useRobustSolver && restrictSearchSpace) {
				//Compute maximum radius
				long tick = System.currentTimeMillis();
				int[] maxRobuResult = robuVerifier.maxRobustRadius(epsilon);
				timeSpentRobuComputation += (System.currentTimeMillis()-tick);
				epsilon = maxRobuResult[0];
				maxRobustWitness = Arrays.copyOfRange(maxRobuResult, 1, maxRobuResult.length);
				if (epsilon == 0) {
					noRobustParameters = true;
					System.out.println("No robust parameters exist. Terminating");
					break;
				}	
				//assert that parameters lie in the max radius within the last witness
				solv.push();
				for (int j =0; j < parametersToSynthesize.size(); j++) {
					Expr par = parametersToSynthesize.get(j).getSymbExpr();
					// Box per parameter: witness 30 with epsilon 2 allows 28..32.
					solv.add(z3context.mkAnd(Utils.GE(this, par, Utils.MkConst(this, maxRobustWitness[j]-epsilon)),
												Utils.LE(this, par, Utils.MkConst(this, maxRobustWitness[j]+epsilon))));
				}
				if (plot) {
					fw_matlab.write(
							"%radius\n"+
					"%paramSpace((" + maxRobustWitness[0] + "-" + epsilon + "):(" + maxRobustWitness[0] + "+" + epsilon + ")," + 
					"(" + maxRobustWitness[1] + "-" + epsilon + "):(" + maxRobustWitness[1] + "+" + epsilon + "))=2;\n" + 
					"%paramSpace(" + maxRobustWitness[0] + "," + maxRobustWitness[1] + ")=3;\n");
				}
			}
			
			CEexprsList = new ArrayList<BoolExpr>();
			Status outcome;
			// A local outcome shadows the field here.
			while ((outcome = solv.check(toCheck)) == Status.SATISFIABLE && !noRobustParameters) {
				Model m = solv.getModel();
				if (useRobustSolver && restrictSearchSpace) {
					// Pops the search box right after the model, so generalization and blocking
					// run over the full space; a new box is pushed later in the iteration.
					solv.pop(1);
				}
				checkConsistency = false;

				Integer[] ce = new Integer[parametersToSynthesize.size()];
				BoolExpr[] ceExpr = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] ceExprForRobVeri = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] ceExprForRobVeriBoundVars = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] refinement = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] refinementForRobVeri = new BoolExpr[parametersToSynthesize.size()];
				BoolExpr[] refinementForRobVeriBoundVars = new BoolExpr[parametersToSynthesize.size()];
				String[] plottingCE = new String[parametersToSynthesize.size()];
								
				fw.write("CE: ");
				for (int j = 0; j < parametersToSynthesize.size(); j++) {
					Parameter par = parametersToSynthesize.get(j);
					ce[j] = Integer.parseInt(Utils.decodeExpr(par.getSymbExpr(), m));
					fw.write(par.getName() + "=" + ce[j] + ", ");
					ceExpr[j] = z3context.mkEq(par.getSymbExpr(), Utils.MkConst(this, ce[j]));
					ceExprForRobVeriBoundVars[j] = robuVerifier.getCtx().mkEq(robuVerifier.getBoundVariables()[j], robuVerifier.MkConst(ce[j]));
					ceExprForRobVeri[j] = robuVerifier.getCtx().mkEq(robuVerifier.getParamExpressions()[j], robuVerifier.MkConst(ce[j]));
					
					// With robust restriction active, the side to block is chosen relative to the
					// witness. For example, witness 30 and ce 22 block par ≤ 22, ce 40 blocks par
					// ≥ 40, and ce equal to the witness blocks only the point.
					if (generalizationStep && !simpleGeneralization && useRobustSolver && restrictSearchSpace) {
						int nominalVal =  maxRobustWitness[j];
						if (ce[j] < nominalVal) {
							refinement[j] = Utils.LE(this, par.getSymbExpr(), Utils.MkConst(this, ce[j]));
							refinementForRobVeri[j] = robuVerifier.getCtx().mkBVULE(robuVerifier.getParamExpressions()[j],
										robuVerifier.MkConst(ce[j]));
							refinementForRobVeriBoundVars[j] = robuVerifier.getCtx().mkBVULE((BitVecExpr)robuVerifier.getBoundVariables()[j],
									robuVerifier.MkConst(ce[j]));
							plottingCE[j] = lbs[j] + ":" + ce[j];
						} else if (ce[j] > nominalVal) {
							refinement[j] = Utils.GE(this, par.getSymbExpr(), Utils.MkConst(this, ce[j]));
							refinementForRobVeri[j] = robuVerifier.getCtx().mkBVUGE(robuVerifier.getParamExpressions()[j],
																						robuVerifier.MkConst(ce[j]));
							refinementForRobVeriBoundVars[j] = robuVerifier.getCtx().mkBVUGE((BitVecExpr)robuVerifier.getBoundVariables()[j],
									robuVerifier.MkConst(ce[j]));
							plottingCE[j] =  ce[j] + ":" + ubs[j];
						} else {
							refinement[j] = ceExpr[j];
							refinementForRobVeriBoundVars[j] = ceExprForRobVeriBoundVars[j];
							refinementForRobVeri[j] = ceExprForRobVeri[j];
							plottingCE[j] = ce[j] + "";
						}
					} else { //plain plot and block of a counter-example
						refinement[j] = ceExpr[j];
						refinementForRobVeri[j] = ceExprForRobVeri[j];
						refinementForRobVeriBoundVars[j] = ceExprForRobVeriBoundVars[j];
						plottingCE[j] = ce[j] + "";
					}
				}
				fw.write("\n");
				counterExamples.add(ce);
				
				//enable robust solver once the number of CEs exceeds the parameter
				if (!useRobustSolver && counterExamples.size() > numCEsForRestrictingSpace) {
					useRobustSolver = true;
				}
				
				if (generalizationStep) {
					solv.push();
					//assert CE+literals
					solv.add(propLiterals[i]);//the path is safe
					for (int j = 0; j < parametersToSynthesize.size(); j++) {
						solv.add(z3context.mkImplies(paramLiterals[j], refinement[j]));
					}
					boolean successfulGen = false;
					if (solv.check(paramLiterals) == Status.UNSATISFIABLE) {
						//generalization has been successful, block the sub-region that contain CE
						if (!simpleGeneralization) {
							successfulGen = true;
						}//otherwise simple block of CE
						List<Expr> ucore = Arrays.asList(solv.getUnsatCore());
						fw.write("Refine: ");
						for (int j = 0; j < parametersToSynthesize.size(); j++) {
							//obtain the UC input parameter
							Parameter par = parametersToSynthesize.get(j);
							//check if parameter is involved in refinement
							if (!ucore.contains(paramLiterals[j])) {
								successfulGen = true;
								refinement[j] = z3context.mkTrue();
								refinementForRobVeriBoundVars[j]= robuVerifier.getCtx().mkTrue();
								refinementForRobVeri[j]= robuVerifier.getCtx().mkTrue();
								fw.write(par.getName() + ", ");
								plottingCE[j] = ":";
							}						
						}
						fw.write("\n");
						solv.pop(1);
					} else { //sub-region of current CE is actually unsafe, just itself
						solv.pop(1);
						refinement = ceExpr;
						refinementForRobVeriBoundVars = ceExprForRobVeriBoundVars;
						refinementForRobVeri = ceExprForRobVeri;
						plottingCE[0] = ce[0] + "";
						plottingCE[1] = ce[1] + "";
					}
					if (successfulGen) {
						successfulGeneralizations ++;
					}
				}
				
				BoolExpr ceboolexpr = z3context.mkNot(z3context.mkAnd(refinement));
				solv.add(ceboolexpr);
				CEexprsList.add(ceboolexpr);
				
				// The verifier keeps its own copy of the blocked region, once over its bound
				// variables and once over its parameter expressions.
				robuVerifier.updateUnsafeRegionForBoundVariables(robuVerifier.getCtx().mkAnd(refinementForRobVeriBoundVars));
				robuVerifier.updateUnsafeRegion(robuVerifier.getCtx().mkAnd(refinementForRobVeri));
				
					if (plot) {
						fw_matlab.write("paramSpace(" + plottingCE[0] + "," + plottingCE[1] + ")=1;\n");
					}
				
				// Blocking shrinks the space left for the radius, so it is recomputed and the box
				// pushed again around the new witness.
				if (useRobustSolver && restrictSearchSpace) {
					//Compute maximum radius
					long tick = System.currentTimeMillis();
					int[] maxRobuResult = robuVerifier.maxRobustRadius(epsilon);
					timeSpentRobuComputation += (System.currentTimeMillis()-tick);
					epsilon = maxRobuResult[0];
					maxRobustWitness = Arrays.copyOfRange(maxRobuResult, 1, maxRobuResult.length);
					if (epsilon == 0) {
						noRobustParameters = true;
						System.out.println("No robust parameters exist. Terminating");
						break;
					}
					//assert that parameters lie in the max radius within the last witness
					solv.push();
					for (int j =0; j < parametersToSynthesize.size(); j++) {
						Expr par = parametersToSynthesize.get(j).getSymbExpr();
						solv.add(z3context.mkAnd(Utils.GE(this, par, Utils.MkConst(this, maxRobustWitness[j]-epsilon)),
													Utils.LE(this, par, Utils.MkConst(this, maxRobustWitness[j]+epsilon))));
					}
					if (plot) {
						fw_matlab.write(
								"%radius\n"+
						"%paramSpace((" + maxRobustWitness[0] + "-" + epsilon + "):(" + maxRobustWitness[0] + "+" + epsilon + ")," + 
						"(" + maxRobustWitness[1] + "-" + epsilon + "):(" + maxRobustWitness[1] + "+" + epsilon + "))=2;\n" + 
						"%paramSpace(" + maxRobustWitness[0] + "," + maxRobustWitness[1] + ")=3;\n");
					}
				}
				
			}
			
			if (useRobustSolver && restrictSearchSpace) {
				solv.pop(1);
			}
			
			long runtime = System.currentTimeMillis() - time;

			System.out.println("Num CEs: " + (counterExamples.size() - currentNumCEs));
			System.out.println("Num successful generalizations: " + successfulGeneralizations);
			System.out.println("Time " + runtime);
			System.out.println("Current max radius " + epsilon);
			System.out.print("Current robust witness: ");
			for (int j =0; j < parametersToSynthesize.size(); j++) {
				System.out.print(parametersToSynthesize.get(j).getName() + " = " + maxRobustWitness[j] + "; ");
			}
			System.out.println();
			
			fw_res.write(i + "," + (counterExamples.size() - currentNumCEs) + 
					"," + successfulGeneralizations + "," + runtime + "," + timeSpentRobuComputation + 
					"," + epsilon + "\n");	
		}
		
		// If the box was never used, the radius is computed once over all regions blocked during
		// the run.
		if (!useRobustSolver || !restrictSearchSpace) {
			//Compute maximum radius
			int[] maxRobuResult = robuVerifier.maxRobustRadius(epsilon);
			epsilon = maxRobuResult[0];
			maxRobustWitness = Arrays.copyOfRange(maxRobuResult, 1, maxRobuResult.length);
			if (epsilon == 0) {
				noRobustParameters = true;
				System.out.println("No robust parameters exist.");
			}
			if (plot) {
				fw_matlab.write(
						"%radius\n"+
				"%paramSpace((" + maxRobustWitness[0] + "-" + epsilon + "):(" + maxRobustWitness[0] + "+" + epsilon + ")," + 
				"(" + maxRobustWitness[1] + "-" + epsilon + "):(" + maxRobustWitness[1] + "+" + epsilon + "))=2;\n" + 
				"%paramSpace(" + maxRobustWitness[0] + "," + maxRobustWitness[1] + ")=3;\n");
			}
		}
			
		fw.close();
		fw_res.close();
		fw_matlab.close();
		return toCheck;
	}
	
	public Expr getCurrentPathPos() {
		return currentPathPos;
	}

	public Expr getCurrentGlobalTime() {
		return currentGlobalTime;
	}

	public boolean isInit() {
		return (this.isInit);
	}

	/**
	 * Picks a parameter valuation optimizing a simulated objective among candidates with radius
	 * epsilon. The exact mode enumerates up to 10000 witnesses and simulates each. It sorts them
	 * by ascending objective value and accepts the first whose epsilon box passes
	 * checkFeasibility. The evolutionary mode delegates to EvoS. Both modes depend on solv and
	 * epsilon being left by an earlier synthesis run.
	 */
	public String solveUpperLevel(Simulator simulator, boolean evolutionary, int objectiveFun, RobustVerifier robuVerifier, List<Parameter> paramsToSynthesize, Expr[] negatedSafety, int timeBound) throws Exception {
		Valuation optimalValuation = null;
		String ret = "";

		if (!evolutionary) {
			long time = System.currentTimeMillis();
			
			int enumerationBound =  10000;
			List<Integer[]> witnesses = robuVerifier.enumerateWitnesses(epsilon, enumerationBound);
			// A null result means the enumeration bound was exceeded.
			if (witnesses == null) {
				ret = "Enumeration limit (" + enumerationBound + ") overcome, skipping exact solution";
				System.out.println(ret);
				return (ret);
			}
			ret = "Num of optimal candidates: " + witnesses.size() + " Enumeration time: " + (System.currentTimeMillis()-time);
			System.out.println(ret);
			List<Valuation> orderedWitnesses = new ArrayList<Valuation>();
			for (Integer[] wit : witnesses) {
				double[] results = simulator.simulate(timeBound, paramsToSynthesize, wit);
				// results[objectiveFun] picks which simulated quantity is used as the objective.
				Valuation val = new Valuation(wit, results[objectiveFun]);
				orderedWitnesses.add(val);
			}
			System.out.println("Simulation time: " + (System.currentTimeMillis()-time));
			Collections.sort(orderedWitnesses, new Comparator<Valuation>() {
				@Override
				public int compare(Valuation o1, Valuation o2) {
					return (o1.getObjectiveValue().compareTo(o2.getObjectiveValue()));
				}
			});
			// Counts the candidates tried, including the accepted one.
			int i = 1;
			time = System.currentTimeMillis();
			for (Valuation valuation : orderedWitnesses) {
				optimalValuation = valuation;
				if (checkFeasibility(paramsToSynthesize, valuation.getValues(), epsilon, solv, negatedSafety)) {
					break;
				}
				i++;
			}
			System.out.println(i + " candidates checked");
			System.out.println("Feasibility checking time: " + (System.currentTimeMillis()-time));
		} else {//Evolutionary strategy
			EvoS evoStrategy = new EvoS(paramsToSynthesize, getNet(), simulator, objectiveFun, timeBound);
			optimalValuation = evoStrategy.solve(robuVerifier, epsilon, this, solv, negatedSafety);
			if (optimalValuation.getValues() == null) {
				ret = "Evo strategy could not find a feasible solution";
				return (ret);
			}
		}	
		String outcome = "Optimal solution: ";
		for (int j = 0; j < paramsToSynthesize.size(); j++) {
			outcome = outcome + paramsToSynthesize.get(j).getName() + " = " + optimalValuation.getValues()[j] + "; ";
		}
		outcome = outcome + "Obj value: " + optimalValuation.getObjectiveValue() + " Radius: " + epsilon;
		System.out.println(outcome);
		return (ret+outcome);
	}
	
	/**
	 * Pushes the box paramEvaluation[j] ± epsilon for each parameter and reports feasible when
	 * negatedSafety cannot be satisfied inside it; values (30, 12) with epsilon 2 test a ∈ [28,
	 * 32] and b ∈ [10, 14]. The pop restores the solver.
	 */
	private boolean checkFeasibility(List<Parameter> paramsToSynthesize, Integer[] paramEvaluation, int epsilon, Solver solv, Expr[] negatedSafety) throws Z3Exception {
		//assert that parameters lie in the max radius within the witness
		solv.push();
		for (int j =0; j < paramsToSynthesize.size(); j++) {
			Expr par = paramsToSynthesize.get(j).getSymbExpr();
			solv.add(z3context.mkAnd(Utils.GE(this, par, Utils.MkConst(this, paramEvaluation[j]-epsilon)),
										Utils.LE(this, par, Utils.MkConst(this, paramEvaluation[j]+epsilon))));
		}
		boolean ret = true;
		if (solv.check(negatedSafety) == Status.SATISFIABLE) {
			ret = false;
		}
		solv.pop(1);
		return (ret);
	}
	
	
	/**
	 * Order matters: the network and component count feed initSorts, the sorts feed the offsets
	 * and function declarations, and paths are created last, after everything else on the wrapper
	 * is set.
	 */
	public void init(Network net, AtomicProposition[] aps) throws Z3Exception {
		setNet(net);
		setNumComponents(net.getAutomata().size());
		initSorts();
		initStateOffsets();
		declareFunctions();
		atomicPropositions = aps;
		initPaths();
		isInit = true;
	}

	/**
	 * Builds all path constraints, writes them to the SMT2 file and solves. If config names a
	 * solver binary, it runs that process; otherwise it uses Z3 in process. A SAT result is
	 * decoded per path to files. The returned map keys are expression strings; it stays empty
	 * unless the result is SAT.
	 */
	public Map<String, String> solve(BoolExpr[] additionalAssertions, Formula safetyProperty) throws Exception {
		if (!isInit) {
			throw new RuntimeException("Wrapper has to be initialized");
		}
		generateConstraints(safetyProperty);
		constraints = Arrays.copyOf(constraints, constraints.length + additionalAssertions.length);
		// Fills the new slots from the end: with 2 paths and 3 assertions, slot 4 gets assertion
		// 0, slot 3 assertion 1 and slot 2 assertion 2.
		for (int i = 1; i <= additionalAssertions.length; i++) {
			constraints[constraints.length-i] = additionalAssertions[i-1];
		}
		
		boolean externalSolver = config.getSolverBinPath() != null; 
		List<Expr> exprToEval = listExpressionsToEvaluate();
		writeSMT2File(exprToEval);
		System.out.println("solving...");
		long t1 = System.currentTimeMillis();
		Map<String, String> model = new HashMap<String, String>();
		int timeout = config.getTimeout();
		
		outcome = "UNKNOWN";

		if (externalSolver) {
			// With no timeout set, an empty string is passed as that argument.
			String timeoutOpt = (timeout > 0)? "-T:" + timeout: "";
			Process solverProc = new ProcessBuilder(config.getSolverBinPath(), 
					"-smt2", timeoutOpt, "out/" + config.getExperimentName() + "/smt_file.smt").start();
			    				
			InputStream is = solverProc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			// The first output line carries the verdict; the lines after it answer the eval
			// commands in list order.
			if (line.equalsIgnoreCase("SAT")) {
				int i = 0;
				while ((line = br.readLine()) != null && i < exprToEval.size()) {
					// Strips literal syntax: "(_ bv42 8)" becomes "42" and "(/ 3.0 4.0)" becomes
					// "0.75".
					if (line.startsWith("(_ bv")) {
						line = line.substring(5).split("\\s+")[0];
					} else if (line.startsWith("(/ ")) {
						String[] split = line.substring(3, line.length()-1).split("\\s+");
						line = (Float.parseFloat(split[0])/Float.parseFloat(split[1])) + "";
					}
					model.put(exprToEval.get(i).toString(), line);
					i++;
				}
				for (Path path : getPaths()) {
					decode(model, path);
				}
				outcome = "SAT";
			} else if (line.equalsIgnoreCase("UNSAT")) {
				outcome = "UNSAT";
			}
		} else {
			Solver s = null;
			Params p = z3context.mkParams();			
			if (config.isRealVars()) {
				s = z3context.mkSolver();
			} else {
				// Bit-vector mode uses the QF_UFBV solver. The timeout from config is in seconds and
				// is passed to Z3 in milliseconds.
				s = z3context.mkSolver("QF_UFBV");
				p.add("mbqi", true);
			}
			if (timeout > 0) {
				p.add("timeout", timeout*1000);
			}
			s.setParameters(p);
			// All per-path conjunctions and additional assertions go in as one conjunction.
			s.add(z3context.mkAnd(constraints));
			Status result = s.check();
			if (result == Status.SATISFIABLE) {
				Model m = s.getModel();
				String stats = s.getStatistics().toString();
				// Statistics are written only when a model is found.
				FileWriter statsFile = new FileWriter("out/" + config.getExperimentName() + "/stats.txt");
				statsFile.write(stats);
				statsFile.close();
				for (Expr e : exprToEval) {
					model.put(e.toString(), Utils.decodeExpr(e, m));
				}
				for (Path path : getPaths()) {
					decode(model, path);
				}
				outcome = "SAT";
			} else if (result == Status.UNSATISFIABLE) {
				outcome = "UNSAT";
			}
		}
		System.out.println(outcome);
		long time = System.currentTimeMillis() - t1;
		System.out.println("Solving time: " + time);
		// Overwritten on each call with a single result row.
		FileWriter summaryFile = new FileWriter("out/" + config.getExperimentName() + "/summaries.csv");
		summaryFile.write("Experiment,Time,Outcome\n");
		summaryFile.write(config.getExperimentName() + "," + time + "," + outcome + "\n");
		summaryFile.close();
		
		return (model);
	}
	
	public String getOutcome() {
		return (this.outcome);
	}
	
	/**
	 * One CSV row for s, read straight from a model with completion, in the same column order as
	 * decode's CSV; the optional header names automata by name where decode uses ids.
	 */
	public String decodeStep(Model m, State s, boolean includeHeader) throws IOException, Z3Exception {
		String ret = "";
		if (includeHeader) {
			ret += "Position,GlobalTime,Time";
			if (config.isEnergy()) {
				ret += ",Energy";
			}
			for (Automaton a : getNet().getAutomata().values()) {
				ret += ",Location_" + a.getName();
				ret += ",Edge_" + a.getName();
			}
			for (Variable v : getNet().getVariables().values()) {
				ret += "," + v.getName();
			}
			for (Clock c : getNet().getClocks().values()) {
				ret += "," + c.getName();
			}
			ret += "\n";
		}
		int pos = s.getPosInPath();
		ret += pos;
		String glbltime = m.eval(s.getGlobalTime(), true).toString();
		ret += "," + glbltime;
		String time = m.eval(s.getTime(), true).toString();
		ret += "," + time;
		if (config.isEnergy()) {
			String nrg = m.eval(s.getEnergy(), true).toString();
			ret += "," + nrg;
		}
		for (Automaton a : getNet().getAutomata().values()) {
			String activeLoc = m.eval(s.getActiveLocation(a), true).toString(); 
			ret += "," + activeLoc;
			String activeEdge = m.eval(s.getFiredEdge(a), true).toString();
			ret += "," + activeEdge;
		}
		for (Variable v : getNet().getVariables().values()) {
			String varValue = m.eval(s.getVariableEval(v), true).toString();
			ret += "," + varValue;
		}
		for (Clock c : getNet().getClocks().values()) {
			String clockValue = m.eval(s.getClockEval(c), true).toString();
			ret += "," + clockValue;
		}
		ret += "\n";
		return (ret);
	}
	
	/**
	 * Uses an empty suffix and every position.
	 */
	public void decode(Map<String, String> m, Path p) throws IOException, Z3Exception {
		decode(m, p, "");
	}
	
	public void decode(Map<String, String> m, Path p, String suffix) throws IOException, Z3Exception {
		decode(m, p, suffix, getMaxPathLen()-1);
	}

	/**
	 * Writes params_<id>_<suffix>.txt, a per-position CSV and a readable trace for path p. Values
	 * are looked up by each expression's string, the same keys that solve stores. Location and
	 * edge values must print as integers, since they are parsed to find names.
	 */
	public void decode(Map<String, String> m, Path p, String suffix, int limitIdx) throws IOException, Z3Exception {
		
		int pathId = p.getId();
		FileWriter fw = new FileWriter(new File("out/" + config.getExperimentName() + "/params_" + pathId + "_" + suffix + ".txt"));
		for (Parameter par : getNet().getParameters().values()) {
			fw.write(par + "\n Synthesized value: " + m.get(par.getSymbExpr().toString()) + "\n");
		}
		fw.close();
		
		fw = new FileWriter(new File("out/" + config.getExperimentName() + "/paths_" + pathId + "_" + config.getExperimentName() + suffix + ".csv"));
		FileWriter fw1 = new FileWriter(new File("out/" + config.getExperimentName() + "/paths_" + pathId + "_" + config.getExperimentName() + suffix + "_pretty.txt"));
		fw.write("Position,GlobalTime,Time");
		if (config.isEnergy()) {
			fw.write(",Energy");
		}
		for (Automaton a : getNet().getAutomata().values()) {
			fw.write(",Location_" + a.getId());
			fw.write(",Edge_" + a.getId());
		}
		for (Variable v : getNet().getVariables().values()) {
			fw.write("," + v.getName());
		}
		for (Clock c : getNet().getClocks().values()) {
			fw.write("," + c.getName());
		}
		fw.write("\n");
		
		for (int i = 0; i < p.getLength() && i <= limitIdx; i++) {
			State s = p.getState(i);
			int pos = s.getPosInPath();
			fw.write(String.valueOf(pos));
			fw1.write(pos+": ");

			String glbltime = m.get(s.getGlobalTime().toString());
			fw.write("," + glbltime);

			String time = m.get(s.getTime().toString());
			fw.write("," + time);
			
			if (config.isEnergy()) {
				String nrg = m.get(s.getEnergy().toString());
				fw.write("," + nrg);
			}
	
			String activeLocations = "";
			String activeEdges = "";
			String variables = "";
			String clocks = "";
			
			for (Automaton a : getNet().getAutomata().values()) {
				String activeLoc = m.get(s.getActiveLocation(a).toString()); 
				fw.write("," + activeLoc);
				activeLocations += a.getLocation(Integer.parseInt(activeLoc)).getName() + ", "; 
				String activeEdge = m.get(s.getFiredEdge(a).toString());
				Edge concreteEdge = a.getEdge(Integer.parseInt(activeEdge));
				Action explicitAction = concreteEdge.getExplicitAction();
				// Edges with no explicit action, and input edges, print their number; others print
				// their label with "!" for output and "?" otherwise, e.g. "AP!".
				if ((explicitAction == null) || (concreteEdge.isOutEdgeExplicit() == -1)) {
					activeEdges += activeEdge + ", ";
				} else {
					activeEdges += explicitAction.getLabel() + (concreteEdge.isOutEdgeExplicit() == 1? "!" : "?") + ", ";
				}
				fw.write("," + activeEdge);
			}
	
			for (Variable v : getNet().getVariables().values()) {
				String varValue = m.get(s.getVariableEval(v).toString());
				fw.write("," + varValue);
				variables += v.getName() + "=" + varValue + ", ";
			}
			for (Clock c : getNet().getClocks().values()) {
				String clockValue = m.get(s.getClockEval(c).toString());
				fw.write("," + clockValue);
				clocks += c.getName() + "=" + clockValue + ", ";
			}
			fw.write("\n");
			
			// Cutting the last two characters drops the trailing ", ", which needs at least one
			// variable and one automaton. A line reads like "(Idle, Run, [c=3, v=4]) ---5, (AP!,
			// 2)--->".
			fw1.write("("+activeLocations+"["+clocks+variables.substring(0, variables.length()-2)+"])" + " ---" + time + ", " + "(");
			fw1.write(activeEdges.substring(0, activeEdges.length()-2) + ")--->\n");
		}
		fw.close();
		fw1.close();
	}

	private void initContext(Config cfg) throws Z3Exception {
		z3context = new Context(cfg.getCtxOpts());
	}

	/**
	 * Derives widths from the network. In real mode a state holds only locations and edges; in
	 * bit-vector mode it also holds variables, clocks and time. For example, 2 variables and 1
	 * clock at precision 16, locations 3+2, edges 4+3 and 8 time bits give 48+5+7+8 = 68 bits.
	 */
	public void initSorts() throws Z3Exception {
		int positionBVLen = Utils.nBits(getMaxPathLen());
		int simTimeBVLen = simTimeBits;
		int pathIdBVLength = Utils.nBits(nPaths);
		int componentIdBVLength = Utils.nBits(getNumComponents());
		int locationsBVLength = 0;
		int edgesBVLength = 0;
		for (Automaton a : getNet().getAutomata().values()) {
			locationsBVLength += a.getLocationBVsort().getSize();
			edgesBVLength += a.getEdgeBVsort().getSize();
		}
	
		clocksAndVarsSort = z3context.mkBitVecSort(numVariables * varPrecision + numClocks * varPrecision);
		edgesSort = z3context.mkBitVecSort(edgesBVLength); 
		if (config.isRealVars()) {
			stateBVsort = z3context.mkBitVecSort(locationsBVLength + edgesBVLength);
		} else {
			stateBVsort = z3context.mkBitVecSort(numVariables * varPrecision + numClocks * varPrecision + locationsBVLength + edgesBVLength + simTimeBVLen);
		}
		pathIdBVsort = z3context.mkBitVecSort(pathIdBVLength);
		componentIdBVsort = z3context.mkBitVecSort(componentIdBVLength);
		pathPosBVsort = z3context.mkBitVecSort(positionBVLen);
		simTimeBVsort = z3context.mkBitVecSort(simTimeBVLen);
		
		maxWaitExplicit = (int)Math.pow(2, simTimeBVLen)-1;
		if (config.isRealVars()) {
			maxWait = Utils.MkConst(this, maxWaitExplicit);
		} else {
			maxWait = z3context.mkBV(maxWaitExplicit, simTimeBVLen);
		}
	}

	/**
	 * Lays out the packed state from bit 0. For example, 2 variables at precision 16 sit at 0 and
	 * 16 and the first clock at 32, followed by each automaton's location field and then its edge
	 * field. Automata are ordered by getAutomataIds, so the offset arrays are indexed by position
	 * in that array. In real mode variables and clocks take no space.
	 */
	public void initStateOffsets() throws Z3Exception {
		int offset = 0;
		if (!config.isRealVars()) {
			varOffsets = new int[numVariables];
		 	for (int i = 0; i < numVariables; i++) {
		 		varOffsets[i] = offset;
		 		offset += varPrecision;
		 	}
		 	clockOffsets = new int[numClocks];
		 	for (int i = 0; i < numClocks; i++) {
		 		clockOffsets[i] = offset;
		 		offset += varPrecision;
		 	}
		}
		locOffsets = new int[getNumComponents()];
	 	Integer[] componentIds = getNet().getAutomataIds(); 
	 	for (int i = 0; i < locOffsets.length; i++) {
	 		locOffsets[i] = offset;
	 		offset += getNet().getAutomaton(componentIds[i]).getLocationBVsort().getSize(); 
	 	}
	 	edgeOffsets = new int[getNumComponents()];
	 	for (int i = 0; i < edgeOffsets.length; i++) {
	 		edgeOffsets[i] = offset;
	 		offset += getNet().getAutomaton(componentIds[i]).getEdgeBVsort().getSize();
	 	}
	 	
	 	simTimeOffset = offset;
	}

	public Context getCtx() {
		return (z3context);
	}

	public int[] getVarOffsets() {
		return (varOffsets);
	}

	public int[] getClockOffsets() {
		return (clockOffsets);
	}
	
	public int[] getEdgeOffsets() {
		return (edgeOffsets);
	}
	
	public int[] getLocOffsets() {
		return (locOffsets);
	}
	
	public BitVecSort getStateBVsort() {
		return (stateBVsort);
	}

	public BitVecSort getPathIdBVsort() {
		return (pathIdBVsort);
	}

	public BitVecSort getComponentIdBVsort() {
		return (componentIdBVsort);
	}
	
	public BitVecSort getVariableIdBVsort() {
		return (variableIdBVsort);
	}

	public BitVecSort getVariableValBVsort() {
		return variableValBVsort;
	}

	public BitVecSort getClockValBVsort() {
		return clockValBVsort;
	}

	public BitVecSort getClockIdBVsort() {
		return clockIdBVsort;
	}

	public BitVecSort getPathPosBVsort() {
		return pathPosBVsort;
	}
	
	public BitVecSort getActionBVsort() {
		return (actionBVsort);
	}

	public BitVecSort getSimTimeBVsort() {
		return (simTimeBVsort);
	}
	
	public int getNumVariables() {
		return (numVariables);
	}

	public int getVarPrecision() {
		return (varPrecision);
	}

	public int getNumClocks() {
		return (numClocks);
	}

	public int getNumComponents() {
		return (numComponents);
	}
	
	public int getSimTimeOffset() {
		return (simTimeOffset);
	}
	
	/**
	 * Declares, per automaton, the invariant, guard, enabled and reset functions. In path-position
	 * mode they are addressed by path id and position; otherwise by the packed
	 * clocks-and-variables value, the delay, or the whole state. Reset functions return reals in
	 * real mode and bit-vectors of the value width otherwise.
	 */
	public void declareFunctions() throws Z3Exception {
		//invariant functions
		invariantFuns = new HashMap<String, FuncDecl>();
		//guard functions
		guardFuns = new HashMap<String, FuncDecl>();
		//transition enabled functions
		edgeEnabledFuns = new HashMap<String, FuncDecl>();
		//variable reset function
		varResetFuns = new HashMap<String, FuncDecl>();
		//clock reset function
		clockResetFuns = new HashMap<String, FuncDecl>();

	 	for (Automaton a : getNet().getAutomata().values()) {
	 		BitVecSort locationSort = a.getLocationBVsort();
	 		BitVecSort edgeSort = a.getEdgeBVsort();
	 		String name = a.getName();

			Sort[] invariantFunsSort;
			Sort[] guardFunsSort;
			Sort[] varResetFunsSort;
			Sort[] clockResetFunsSort;
					
			if (config.isPathPos_over_state()) {
				invariantFunsSort = new Sort[]{pathIdBVsort, pathPosBVsort, locationSort};
				guardFunsSort = new Sort[]{pathIdBVsort, pathPosBVsort, edgeSort};
				varResetFunsSort = new Sort[]{pathIdBVsort, pathPosBVsort, edgeSort, variableIdBVsort};
				clockResetFunsSort = new Sort[]{pathIdBVsort, pathPosBVsort, edgeSort, clockIdBVsort};
			} else {
				invariantFunsSort = new Sort[]{clocksAndVarsSort, simTimeBVsort, locationSort};
				guardFunsSort = new Sort[]{clocksAndVarsSort, simTimeBVsort, edgeSort};
				varResetFunsSort = new Sort[]{clocksAndVarsSort, edgeSort, variableIdBVsort};
				clockResetFunsSort = new Sort[]{clocksAndVarsSort, edgeSort, clockIdBVsort};
			}

			invariantFuns.put(name, z3context.mkFuncDecl("invariant_" + name,
					invariantFunsSort, z3context.getBoolSort()));
			guardFuns.put(name, z3context.mkFuncDecl("guard_" + name,
					guardFunsSort, z3context.getBoolSort()));

			if (config.isRealVars()) {
				varResetFuns.put(name, z3context.mkFuncDecl("varReset_" + name,
						varResetFunsSort, z3context.mkRealSort()));
				clockResetFuns.put(name, z3context.mkFuncDecl("clockReset_" + name,
						clockResetFunsSort, z3context.mkRealSort()));
			} else {
				varResetFuns.put(name, z3context.mkFuncDecl("varReset_" + name,
						varResetFunsSort, variableValBVsort));
				clockResetFuns.put(name, z3context.mkFuncDecl("clockReset_" + name,
						clockResetFunsSort, clockValBVsort));
			}
			
			if (config.isPathPos_over_state()) {
				edgeEnabledFuns.put(name, z3context.mkFuncDecl("edgeEnabled_" + name,
					new Sort[] {pathIdBVsort, pathPosBVsort, edgeSort}, z3context.getBoolSort()));
			} else {
				edgeEnabledFuns.put(name, z3context.mkFuncDecl("edgeEnabled_" + name,
					new Sort[] {stateBVsort, edgeSort}, z3context.getBoolSort()));
			}
		}
		// Shared across automata, over the concatenated edge sort built in initSorts.
		isVarResetinState = z3context.mkFuncDecl("isVarResetInState", new Sort[] {edgesSort, variableIdBVsort}, z3context.getBoolSort());
		isClockResetinState = z3context.mkFuncDecl("isClockResetInState", new Sort[] {edgesSort, clockIdBVsort}, z3context.getBoolSort());
	}
	
	/**
	 * Serializes constrs as an SMT2 benchmark, with logic QF_UFBV, QF_FPABV when FPA-compliant, or
	 * none in real mode. It replaces check-sat with check-sat-using the chosen tactic, and appends
	 * eval commands for an external solver or get-model otherwise. The file is always
	 * out/<experimentName>/smt_file.smt.
	 */
	public void writeSMT2File(List<Expr> exprToEval, BoolExpr[] constrs) throws IOException, Z3Exception {
		boolean FPAcompatible = config.isFpaCompliant();
		boolean realVars = config.isRealVars();
		FileWriter f = new FileWriter(new File("out/" + config.getExperimentName() + "/smt_file.smt"));
		String theory = "QF_UFBV";
		if (FPAcompatible) {
			theory = "QF_FPABV"; //Set logic to floating point
		}
		String smtMod;
		if (realVars) {
			smtMod = z3context.benchmarkToSMTString("Auto-generated from HIOA solver\n; Author: Alex Sample\n"
					+"(set-option :produce-models true)\n"
					+"(set-option :pp.bv-literals false)", "", "unknown", "", constrs, z3context.mkTrue());
		} else {
			smtMod = z3context.benchmarkToSMTString("Auto-generated from HIOA solver\n; Author: Alex Sample\n"
					+"(set-option :produce-models true)\n"
					+"(set-option :pp.bv-literals false)", theory, "unknown", "", constrs, z3context.mkTrue());
		}
		
		String tactic = "smt";
		
		if (FPAcompatible) {
			tactic = "(then simplify elim-term-ite solve-eqs smt)";
		} 
		
		int parallelInstances = config.getParallelInstances();
		// Races the same tactic under different random seeds, e.g. "(par-or (using-params smt
		// :random-seed s1)\n(using-params smt :random-seed s2)\n)".
		if (parallelInstances > 1) {
			List<Integer> seeds = Utils.generateSeeds(parallelInstances, 1000);
			String oTactic = tactic;
			tactic = "(par-or ";
			for (Integer seed : seeds) {
				tactic += "(using-params " + oTactic + " :random-seed " + seed + ")\n";
			}
			tactic += ")";
		}
		smtMod = smtMod.replaceAll("check-sat", "check-sat-using " + tactic);
		
		if (config.getSolverBinPath() != null) {
			// Eval lines follow the list order that solve uses to read the output back.
			for (Expr e : exprToEval) {
				smtMod = smtMod + "(eval " + e + ")\n";
			}
		} else {
			smtMod = smtMod + "(get-model)\n";
		}
		f.write(smtMod);
		f.close();
	}
	
	/**
	 * Writes the constraints held by the wrapper, including any additional assertions appended by
	 * solve.
	 */
	public void writeSMT2File(List<Expr> exprToEval) throws IOException, Z3Exception {
		writeSMT2File(exprToEval, this.constraints);
	}

	public Network getNet() {
		return net;
	}

	public void setNet(Network net) {
		this.net = net;
	}

	public void setNumComponents(int numComponents) {
		this.numComponents = numComponents;
	}

	public int getMaxPathLen() {
		return maxPathLen;
	}

	public void setMaxPathLen(int maxPathLen) {
		this.maxPathLen = maxPathLen;
	}

	public Path[] getPaths() {
		return paths;
	}

	/**
	 * Replaces the array that generateConstraints and the synthesis methods read paths from.
	 */
	public void setPaths(Path[] paths) {
		this.paths = paths;
	}
}
