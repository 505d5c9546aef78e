/*
 * Builds the RA timed automaton with three locations, Empty, Ante and Retro. It uses one local
 * clock t_RA and two symbolic parameters, RA_anteD and RA_retroD, all looked up by name in the
 * Network and turned into Z3 terms through the shared SolverWrapper. From Empty, an arg input
 * enters Ante and a retroAVJ input enters Retro, and each resets t_RA to 0. In Ante the output
 * AVJAnteReached fires once t_RA reaches RA_anteD, while a retroAVJ input returns to Empty without
 * output. Retro mirrors this with arg and AtrRetroReached after RA_retroD, and a tau self loop
 * closes the edge set.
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

public class RAAutomaton extends Automaton {

	public RAAutomaton(int id, Network net, int maxPriority) throws Exception {
		super(id, "RA", maxPriority, net);

		// Clock and parameters are fetched by name before the edges are built because e2 and e5
		// capture these locals in their guard and zone methods, which Java allows only for
		// effectively final variables.
		Clock localClock = net.getClock("t_RA");
		addLocalClock(localClock);

		Parameter RA_anteD = net.getParameter("RA_anteD");
		Parameter RA_retroD = net.getParameter("RA_retroD");

		// loc RA_Empty : inv: True;
		final SolverWrapper z3wrap = z3;
		// z3wrap is a final copy of the inherited solver wrapper so every anonymous Location and
		// Edge below can build Z3 terms with it; all three invariants are the constant true.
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

		// RA_Empty -> Ante {guard:True, action: arg, reset:t_RA}
		Edge e0 = new Edge(0, "e_RA_0", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// getReset and isReset both key on the name t_RA: this edge sets t_RA to 0 and
				// returns null for any other clock, so renaming the clock in one method but not
				// the other makes them disagree.
				if (clk.getName().equals("t_RA")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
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
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_RA"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		// arg is flagged as input, not output; e0 and e1 both leave Empty, with priorities 0 and
		// 1.
		e0.setAction(net.getAction("arg"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(emptyLoc);
		e0.setTrg(anteLoc);

		addEdge(e0);

		// RA_Empty -> Retro {guard:True, action: retroAVJ, reset:t_RA}
		Edge e1 = new Edge(1, "e_RA_1", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_RA")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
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
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_RA"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		e1.setAction(net.getAction("retroAVJ"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(emptyLoc);
		e1.setTrg(retroLoc);
		addEdge(e1);

		// Ante -> RA_Empty {guard: t_RA>=RA_anteD, action: AVJAnteReached!}
		Edge e2 = new Edge(2, "e_RA_2", z3) {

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
				// t_RA >= RA_anteD is built as a solver term, so RA_anteD stays symbolic and the
				// clock value comes from the state s.
				return Utils.GE(z3wrap, s.getClockEval(localClock),
						RA_anteD.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				// Neither edge leaving Ante resets t_RA; it is zeroed again by e0 or e1 when Empty
				// is left.
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Zone is RA_anteD minus t_RA through Utils.naturalSub: with RA_anteD at 5 and
				// t_RA at 3 it is 2, the time still missing before the guard above holds.
				return Utils.naturalSub(z3wrap, RA_anteD.getSymbExpr(),
						s.getClockEval(localClock));
			}

		};
		e2.setAction(net.getAction("AVJAnteReached"));
		// Output edge, matching the ! in its comment; it shares source Ante and target Empty with
		// e3 but has priority 0 against e3's 1.
		e2.setOutput(true);
		e2.setPriority(0);
		e2.setSrc(anteLoc);
		e2.setTrg(emptyLoc);
		addEdge(e2);

		// Ante -> RA_Empty {guard: True, action: retroAVJ}
		Edge e3 = new Edge(3, "e_RA_3", z3) {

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
		// retroAVJ arriving in Ante ends the wait: the guard is true and nothing is reset, so
		// control returns to Empty whatever t_RA is.
		e3.setAction(net.getAction("retroAVJ"));
		e3.setOutput(false);
		e3.setPriority(1);
		e3.setSrc(anteLoc);
		e3.setTrg(emptyLoc);
		addEdge(e3);

		// Retro -> RA_Empty {guard: True, action: arg}
		Edge e4 = new Edge(4, "e_RA_4", z3) {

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
		// In Retro, arg plays the part retroAVJ plays in Ante and returns to Empty with no output.
		e4.setAction(net.getAction("arg"));
		e4.setOutput(false);
		e4.setPriority(0);
		e4.setSrc(retroLoc);
		e4.setTrg(emptyLoc);
		addEdge(e4);

		// Retro -> RA_Empty {guard: t_RA>=RA_retroD, action: AtrRetroReached!}
		Edge e5 = new Edge(5, "e_RA_5", z3) {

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
				// Same shape as e2's guard, but against RA_retroD; getZone below gives RA_retroD
				// minus t_RA, e.g. 4 for RA_retroD 10 and t_RA 6.
				return Utils.GE(z3wrap, s.getClockEval(localClock),
						RA_retroD.getSymbExpr());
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
				return Utils.naturalSub(z3wrap, RA_retroD.getSymbExpr(),
						s.getClockEval(localClock));
			}
		};
		e5.setAction(net.getAction("AtrRetroReached"));
		e5.setOutput(true);
		// Here the output edge has priority 1 and the arg input e4 has 0, the reverse of the order
		// between e2 and e3 in Ante.
		e5.setPriority(1);
		e5.setSrc(retroLoc);
		e5.setTrg(emptyLoc);
		addEdge(e5);

		// add a tau self loop
		addTauEdge(6);
	}

}
