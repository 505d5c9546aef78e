/*
 * Builds a four-location timed automaton on the network, whose edges give their guards, resets and
 * zones as Z3 expressions read from a symbolic State. Recovery is left by input to Ante or Retro,
 * or by an output edge once the local clock t_AVJ reaches avj_tRec, and each of these paths ends
 * in Refractory. Refractory returns to Recovery once t_AVJ reaches avj_refr_0, and two self-loops
 * recompute avj_refr_0 on further inputs. The clock, variables, functions and overapproximation
 * flag are resolved once here and captured by the edges.
 */
package beldeNix.heartpacemakermodel;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Edge;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Location;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;

public class AVJAutomaton extends Automaton {

	/**
	 * Resolves the clock, both variables, the upper-bound functions and the parameter from net by
	 * name before any edge is built; the anonymous edges close over these final locals, while the
	 * _LB functions are instead fetched inside each reset call in overapproximation mode.
	 */
	public AVJAutomaton(int id, Network net, int maxPriority) throws Exception {
		super(id, "AVJ", maxPriority, net);
		final Clock localClock = net.getClock("t_AVJ");
		addLocalClock(localClock);
		final Variable avj_tRec = net.getVariable("avj_tRec");
		addLocalVariable(avj_tRec);
		final Variable avj_refr_0 = net.getVariable("avj_refr_0");
		addLocalVariable(avj_refr_0);
		
		// Read once at construction, so every edge keeps the mode the solver configuration had
		// here; in this mode resets return a nondeterministic variable built from a lower-bound
		// and an upper-bound expression instead of the upper-bound expression alone.
		final boolean overapproximation = z3.getConfig().isOverApproximation();
		final ExplicitFunction initRefrPeriod = net.getFunction("initRefrPeriod");
		final ExplicitFunction modulateRefrAnte = net.getFunction("modulateRefrAnte_UB");
		final ExplicitFunction modulateRefrRetro = net.getFunction("modulateRefrRetro_UB");
		final Parameter AV_refrDMin = net.getParameter("AV_refrDMin");
		// Captured by the anonymous locations and edges to build every constant and boolean
		// through the same context as z3.
		final SolverWrapper solverWrapper = z3;
		
		// Every location's invariant is the constant true, so no location forces an exit; leaving
		// is governed only by edge guards and actions.
		final Location recLoc = new Location(0, "Recovery") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}
		};
		addLocation(recLoc, false);
		
		final Location anteLoc = new Location(1, "Ante") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}
		};
		addLocation(anteLoc, false);
		
		final Location retroLoc = new Location(2, "Retro") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}
		};
		addLocation(retroLoc, false);
		
		final Location refrLoc = new Location(3, "Refractory") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}
		};
		// Refractory alone is added with true as the second argument; the other three locations
		// pass false.
		addLocation(refrLoc, true);
		
		// Recovery to Ante on AVJAnteReached, unguarded: it stores the current t_AVJ in avj_tRec
		// and sets avj_refr_0 to initRefrPeriod(t) plus AV_refrDMin for clock value t, leaving the
		// clock running.
		Edge e0 = new Edge(0, "e_AVJ_0", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				// Both upper-bound terms are built for any variable asked about and then picked by
				// name; names other than avj_tRec and avj_refr_0 get null, matching isReset below.
				final Expr funAppl = initRefrPeriod.macroDefinition(new Expr[] {s.getClockEval(localClock)});
				final Expr initRefr = Utils.add(solverWrapper, funAppl, AV_refrDMin.getSymbExpr());
				if (var.getName().equals("avj_tRec"))
					return s.getClockEval(localClock);
				if (var.getName().equals("avj_refr_0")) {
					// The _LB function is looked up on every call, only in this mode, and its sum
					// with AV_refrDMin is paired with the upper bound in a nondeterministic
					// variable named initRefrPeriod.
					if (overapproximation) {
						final ExplicitFunction initRefrPeriod_LB = net.getFunction("initRefrPeriod_LB");
						final Expr funAppl_LB = initRefrPeriod_LB.macroDefinition(new Expr[] {s.getClockEval(localClock)});
						final Expr initRefr_LB = Utils.add(solverWrapper, funAppl_LB, AV_refrDMin.getSymbExpr());
						return s.generateNonDeterministicVar("initRefrPeriod", initRefr_LB, initRefr);
					}
					return initRefr;
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			// Must name exactly the variables for which getReset returns non-null; changing one
			// without the other leaves them out of step.
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_tRec") || var.getName().equals("avj_refr_0"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			// Zone is 0 here as on every unguarded edge of this automaton; only the guarded e1 and
			// e5 compute one.
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
			
		};
		// Not marked as output, as with e2, e6 and e7; the edges leaving Recovery carry priorities
		// 0, 1 and 2, and so do e5, e6 and e7 leaving Refractory.
		e0.setAction(net.getAction("AVJAnteReached"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(recLoc);
		e0.setTrg(anteLoc);
		addEdge(e0);
			
		// Recovery to Refractory as output void once t_AVJ reaches avj_tRec; it applies the same
		// variable resets as e0 and also resets t_AVJ to 0.
		Edge e1 = new Edge(1, "e_AVJ_1", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_AVJ"))
					return Utils.MkConst(solverWrapper, 0);
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				final Expr funAppl = initRefrPeriod.macroDefinition(new Expr[] {s.getClockEval(localClock)});
				final Expr initRefr = Utils.add(solverWrapper, funAppl, AV_refrDMin.getSymbExpr());
				if (var.getName().equals("avj_tRec"))
					return s.getClockEval(localClock);
				if (var.getName().equals("avj_refr_0")) {
					if (overapproximation) {
						final ExplicitFunction initRefrPeriod_LB = net.getFunction("initRefrPeriod_LB");
						final Expr funAppl_LB = initRefrPeriod_LB.macroDefinition(new Expr[] {s.getClockEval(localClock)});
						final Expr initRefr_LB = Utils.add(solverWrapper, funAppl_LB, AV_refrDMin.getSymbExpr());
						return s.generateNonDeterministicVar("initRefrPeriod", initRefr_LB, initRefr);
					}
					return initRefr;
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// For example, with avj_tRec at 167 this holds only from t_AVJ equal to 167
				// onward.
				return Utils.GE(solverWrapper, s.getClockEval(localClock), s.getVariableEval(avj_tRec));
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_tRec") || var.getName().equals("avj_refr_0"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(clk.getName().equals("t_AVJ"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Zone is the naturalSub of avj_tRec and the current clock, the gap to this edge's
				// guard; e5 uses the same form with avj_refr_0.
				return Utils.naturalSub(solverWrapper, s.getVariableEval(avj_tRec), s.getClockEval(localClock));
			}
			
		};
		e1.setAction(net.getAction("void"));
		e1.setOutput(true);
		e1.setPriority(1);
		e1.setSrc(recLoc);
		e1.setTrg(refrLoc);
		addEdge(e1);
		
		// Recovery to Retro on AVJRetroReached; guard, resets and zone mirror e0, only the target,
		// action and priority differ.
		Edge e2 = new Edge(2, "e_AVJ_2", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				final Expr funAppl = initRefrPeriod.macroDefinition(new Expr[] {s.getClockEval(localClock)});
				final Expr initRefr = Utils.add(solverWrapper, funAppl, AV_refrDMin.getSymbExpr());
				if (var.getName().equals("avj_tRec"))
					return s.getClockEval(localClock);
				if (var.getName().equals("avj_refr_0")) {
					if (overapproximation) {
						final ExplicitFunction initRefrPeriod_LB = net.getFunction("initRefrPeriod_LB");
						final Expr funAppl_LB = initRefrPeriod_LB.macroDefinition(new Expr[] {s.getClockEval(localClock)});
						final Expr initRefr_LB = Utils.add(solverWrapper, funAppl_LB, AV_refrDMin.getSymbExpr());
						return s.generateNonDeterministicVar("initRefrPeriod", initRefr_LB, initRefr);
					}
					return initRefr;
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_tRec") || var.getName().equals("avj_refr_0"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
			
		};
		e2.setAction(net.getAction("AVJRetroReached"));
		e2.setOutput(false);
		e2.setPriority(2);
		e2.setSrc(recLoc);
		e2.setTrg(retroLoc);
		addEdge(e2);
		
		// Ante to Refractory as output AVJAnteExit, unguarded, resetting only t_AVJ, so the
		// avj_refr_0 set on entry to Ante is compared against time counted from this exit.
		Edge e3 = new Edge(3, "e_AVJ_3", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVJ"))
					return Utils.MkConst(solverWrapper, 0);
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(clk.getName().equals("t_AVJ"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
			
		};
		e3.setAction(net.getAction("AVJAnteExit"));
		e3.setOutput(true);
		e3.setPriority(0);
		e3.setSrc(anteLoc);
		e3.setTrg(refrLoc);
		addEdge(e3);
		
		// Same as e3 for the Retro path, with action AVJRetroExit.
		Edge e4 = new Edge(4, "e_AVJ_4", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVJ"))
					return Utils.MkConst(solverWrapper, 0);
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(clk.getName().equals("t_AVJ"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
			
		};
		e4.setAction(net.getAction("AVJRetroExit"));
		e4.setOutput(true);
		e4.setPriority(0);
		e4.setSrc(retroLoc);
		e4.setTrg(refrLoc);
		addEdge(e4);
		
		// Refractory back to Recovery once t_AVJ reaches avj_refr_0; it resets t_AVJ to 0 and sets
		// avj_tRec to 167, or to a nondeterministic value from 166 and 167 in overapproximation
		// mode, so e1 becomes enabled once the clock reaches that value unless e0 or e2 leave
		// Recovery first.
		Edge e5 = new Edge(5, "e_AVJ_5", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVJ"))
					return Utils.MkConst(solverWrapper, 0);
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("avj_tRec")) {
					if (overapproximation)
						return s.generateNonDeterministicVar("avj_tRec", 166, 167);
					return Utils.MkConst(solverWrapper, 167);
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// With avj_refr_0 at 120 and t_AVJ at 100 this fails until the clock reaches 120;
				// the zone below is then the naturalSub of 120 and 100.
				return Utils.GE(solverWrapper, s.getClockEval(localClock), s.getVariableEval(avj_refr_0));
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_tRec"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(clk.getName().equals("t_AVJ"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(solverWrapper, s.getVariableEval(avj_refr_0), s.getClockEval(localClock));
			}
			
		};
		e5.setAction(net.getAction("void"));
		e5.setOutput(true);
		e5.setPriority(0);
		e5.setSrc(refrLoc);
		e5.setTrg(recLoc);
		addEdge(e5);
		
		// Self-loop on Refractory for AVJAnteReached: avj_refr_0 becomes its old value plus
		// modulateRefrAnte(t_AVJ, old value), so a later e5 compares the clock against the new
		// sum; the clock keeps running.
		Edge e6 = new Edge(6, "e_AVJ_6", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("avj_refr_0")) {
					final Expr refr0 = s.getVariableEval(avj_refr_0);
					final Expr funAppl = modulateRefrAnte.macroDefinition(new Expr[] {s.getClockEval(localClock), refr0});
					final Expr retVal = Utils.add(solverWrapper, refr0, funAppl);
					// The lower bound adds modulateRefrAnte_LB to the same old avj_refr_0, so both
					// bounds start from the value before this reset.
					if (overapproximation) {
						final ExplicitFunction modulateRefrAnte_LB = net.getFunction("modulateRefrAnte_LB");
						final Expr funAppl_LB = modulateRefrAnte_LB.macroDefinition(new Expr[] {s.getClockEval(localClock), refr0});
						final Expr retVal_LB = Utils.add(solverWrapper, refr0, funAppl_LB);
						return s.generateNonDeterministicVar("modulateRefrAnte", retVal_LB, retVal);
					}
					return retVal;
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_refr_0"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
		};
		e6.setAction(net.getAction("AVJAnteReached"));
		e6.setOutput(false);
		e6.setPriority(1);
		e6.setSrc(refrLoc);
		e6.setTrg(refrLoc);
		addEdge(e6);
		
		// Retro counterpart of e6, adding modulateRefrRetro to avj_refr_0 on AVJRetroReached, with
		// the same lower-bound pairing in overapproximation mode.
		Edge e7 = new Edge(7, "e_AVJ_7", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("avj_refr_0")) {
					final Expr refr0 = s.getVariableEval(avj_refr_0);
					final Expr funAppl = modulateRefrRetro.macroDefinition(new Expr[] {s.getClockEval(localClock), refr0});
					final Expr retVal = Utils.add(solverWrapper, refr0, funAppl);
					if (overapproximation) {
						final ExplicitFunction modulateRefrRetro_LB = net.getFunction("modulateRefrRetro_LB");
						final Expr funAppl_LB = modulateRefrRetro_LB.macroDefinition(new Expr[] {s.getClockEval(localClock), refr0});
						final Expr retVal_LB = Utils.add(solverWrapper, refr0, funAppl_LB);
						return s.generateNonDeterministicVar("modulateRefrRetro", retVal_LB, retVal);
					}
					return retVal;
				}
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return solverWrapper.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return solverWrapper.getCtx().mkBool(var.getName().equals("avj_refr_0"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return solverWrapper.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(solverWrapper, 0);
			}
		};
		e7.setAction(net.getAction("AVJRetroReached"));
		e7.setOutput(false);
		e7.setPriority(2);
		e7.setSrc(refrLoc);
		e7.setTrg(refrLoc);
		addEdge(e7);
		
		// Edge ids 0 to 7 are taken above, so the tau edge gets 8.
		this.addTauEdge(8);
		
	}
	
}
