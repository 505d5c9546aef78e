/*
 * Builds the RV timed automaton on the same three-location pattern as RA, with clock t_RV and
 * symbolic parameters RV_anteD and RV_retroD taken by name from the Network. An anteAVJ input
 * moves Empty to Ante and a vrg input moves it to Retro, both setting t_RV to 0. Ante emits
 * VtrAnteReached once t_RV reaches RV_anteD, or falls back to Empty on vrg. Retro emits
 * AVJRetroReached once t_RV reaches RV_retroD, or falls back on anteAVJ. Invariants are all true,
 * and a tau self loop ends the edge list.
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
import beldeNix.automata.Location;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;

public class RVAutomaton extends Automaton {
	public RVAutomaton(int id, Network net, int maxPriority) throws Exception {
		super(id, "RV", maxPriority, net);

		// localClock, RV_anteD and RV_retroD must stay effectively final: the anonymous edges e2
		// and e5 read them each time their guard or zone is asked for.
		Clock localClock = net.getClock("t_RV");
		addLocalClock(localClock);

		Parameter RV_anteD = net.getParameter("RV_anteD");
		Parameter RV_retroD = net.getParameter("RV_retroD");

		// loc RV_Empty : inv: True;
		final SolverWrapper z3wrap = z3;
		// Every location here uses z3wrap, the final local copy of the inherited wrapper, and
		// returns the constant true as its invariant, whatever the state s.
		Location emptyLoc = new Location(0, "Empty") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(emptyLoc, true);

		// loc Ante : inv: True;
		Location anteLoc = new Location(1, "Ante") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(anteLoc, false);

		// loc Retro : inv: True;
		Location retroLoc = new Location(2, "Retro") {
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(retroLoc, false);

		// RV_Empty -> Ante {action: anteAVJ, reset:t_RV}
		Edge e0 = new Edge(0, "e_RV_0", z3) {

			// Only t_RV gets a reset value, 0; other clocks get null. isReset below must name the
			// same clock to stay consistent with this.
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_RV")) {
					return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_RV"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		// anteAVJ is taken as an input into Ante; the sibling edge e1 to Retro has priority 1.
		e0.setAction(net.getAction("anteAVJ"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(emptyLoc);
		e0.setTrg(anteLoc);
		addEdge(e0);

		// RV_Empty -> Retro {action: vrg, reset:t_RV}
		Edge e1 = new Edge(1, "e_RV_1", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_RV")) {
					return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_RV"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e1.setAction(net.getAction("vrg"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(emptyLoc);
		e1.setTrg(retroLoc);
		addEdge(e1);

		// Ante -> RV_Empty {guard: t_RV>=RV_anteD, action: VtrAnteReached!}
		Edge e2 = new Edge(2, "e_RV_2", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// The guard compares the evaluated t_RV of state s with the symbolic RV_anteD, so
				// it is a solver term rather than a yes or no for a fixed parameter value.
				return Utils.GE(z3wrap, s.getClockEval(localClock),
						RV_anteD.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			// e2 resets nothing, so t_RV keeps counting from the reset done by e0 on entry to
			// Ante.
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Zone is RV_anteD minus t_RV built by Utils.naturalSub; with RV_anteD 8 and t_RV
				// 2 it is 6, and it is 0 once t_RV equals RV_anteD.
				return Utils.naturalSub(z3wrap, RV_anteD.getSymbExpr(),
						s.getClockEval(localClock));
			}

		};
		// Emitted as output, in line with the ! of VtrAnteReached, at priority 0 over the same
		// source and target as e3.
		e2.setAction(net.getAction("VtrAnteReached"));
		e2.setOutput(true);
		e2.setPriority(0);
		e2.setSrc(anteLoc);
		e2.setTrg(emptyLoc);
		addEdge(e2);

		// Ante -> RV_Empty {guard: True, action: vrg}
		Edge e3 = new Edge(3, "e_RV_3", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		// vrg here is an input that leaves Ante early, with a true guard and no resets or output.
		e3.setAction(net.getAction("vrg"));
		e3.setOutput(false);
		e3.setPriority(1);
		e3.setSrc(anteLoc);
		e3.setTrg(emptyLoc);
		addEdge(e3);

		// Retro -> RV_Empty {guard: True, action: anteAVJ}
		Edge e4 = new Edge(4, "e_RV_4", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		// anteAVJ in Retro returns to Empty without touching t_RV; the next entry into Ante or
		// Retro resets it through e0 or e1.
		e4.setAction(net.getAction("anteAVJ"));
		e4.setOutput(false);
		e4.setPriority(0);
		e4.setSrc(retroLoc);
		e4.setTrg(emptyLoc);
		addEdge(e4);

		// Retro -> RV_Empty {guard: t_RV>= RV_retroD, action: AVJRetroReached!}
		Edge e5 = new Edge(5, "e_RV_5", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return Utils.GE(z3wrap, s.getClockEval(localClock),
						RV_retroD.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Same distance as e2 but against RV_retroD; e.g. RV_retroD 12 and t_RV 12 give 0,
				// the point where the guard above first holds.
				return Utils.naturalSub(z3wrap, RV_retroD.getSymbExpr(),
						s.getClockEval(localClock));
			}

		};
		// Output at priority 1, while the anteAVJ input e4 from Retro has priority 0.
		e5.setAction(net.getAction("AVJRetroReached"));
		e5.setOutput(true);
		e5.setPriority(1);
		e5.setSrc(retroLoc);
		e5.setTrg(emptyLoc);
		addEdge(e5);

		// add a tau self loop
		addTauEdge(6);
	}
}
