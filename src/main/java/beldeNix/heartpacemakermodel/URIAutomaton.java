/*
 * Builds the URI automaton: a single location URI whose three self loops drive the clock t_URI and
 * the variable clk, with PM_TURI as a symbolic bound looked up from the Network. Inputs VS and VP
 * each set clk to 0 and restart t_URI. The output void is guarded by t_URI reaching PM_TURI, and
 * it sets clk to 1 while also restarting t_URI. A tau self loop with id 3 follows the three edges.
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

public class URIAutomaton extends Automaton {

	public URIAutomaton(int id, Network net, int maxPriority) throws Exception {
		super(id, "URI", maxPriority, net);

		Clock localClock = net.getClock("t_URI");
		addLocalClock(localClock);

		// clk is registered as a local variable, separate from the clock t_URI; every edge below
		// writes it.
		Variable var_clk = net.getVariable("clk");
		addLocalVariable(var_clk);

		Parameter pm_turi = net.getParameter("PM_TURI");

		// loc URI : inv: True;
		final SolverWrapper z3wrap = z3;
		// URI is the only location and is added with the flag true; its invariant is the constant
		// true.
		Location uriLoc = new Location(0, "URI") {

			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(uriLoc, true);

		// VS -> clk := 0, t_URI := 0 {guard: True, action: VS?}
		Edge e0 = new Edge(0, "e_URI_0", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_URI")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				// VS writes 0 to clk; getReset and isReset for variables both key on the name clk,
				// so they must change together.
				if (var.getName().equals("clk")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("clk"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_URI"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e0.setAction(net.getAction("VS"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(uriLoc);
		e0.setTrg(uriLoc);
		addEdge(e0);

		// void -> clk := 1, t_URI := 0 {guard:t_URI>= PM_TURI, action: void!}
		Edge e1 = new Edge(1, "e_URI_1", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_URI")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("clk")) {
					// void is the one edge that writes 1 to clk instead of 0, so whichever of the
					// three edges ran last decides whether clk is 0 or 1.
					return Utils.MkConst(z3wrap, 1);
				} else {
					return null;
				}
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// Guard t_URI >= PM_TURI; because t_URI restarts on every edge shown, PM_TURI is
				// the least gap between void and the previous VS, VP or void.
				return Utils.GE(z3wrap, s.getClockEval(localClock),
						pm_turi.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("clk"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_URI"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Zone is PM_TURI minus t_URI via Utils.naturalSub: PM_TURI 10 with t_URI 7 gives
				// 3.
				return Utils.naturalSub(z3wrap, pm_turi.getSymbExpr(),
						s.getClockEval(localClock));
			}

		};
		e1.setAction(net.getAction("void"));
		e1.setOutput(true);
		// The three self loops carry priorities 0, 1 and 2, with void between the VS and VP
		// inputs.
		e1.setPriority(1);
		e1.setSrc(uriLoc);
		e1.setTrg(uriLoc);
		addEdge(e1);

		// VP -> clk := 0, t_URI := 0 {guard:True, action: VP?}
		Edge e2 = new Edge(2, "e_URI_2", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_URI")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("clk")) {
					return Utils.MkConst(z3wrap, 0);
				} else {
					return null;
				}
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("clk"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_URI"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

		};
		e2.setAction(net.getAction("VP"));
		e2.setOutput(false);
		e2.setPriority(2);
		e2.setSrc(uriLoc);
		e2.setTrg(uriLoc);
		addEdge(e2);

		// add a tau self loop
		addTauEdge(3);
	}
}
