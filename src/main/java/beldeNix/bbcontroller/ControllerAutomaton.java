/*
 * Builds the thermostat controller as a three-location automaton (Off, On, Onp). It works over its
 * own clock t_controller, the variable temp and the parameters T_ON, T_OFF and T_POLL, all fetched
 * from the network by name, so the network must register them first. Every edge is an output on
 * the void action, resets only t_controller to 0 and changes no variable. For each edge, getGuard
 * gives the enabling condition on a symbolic state and getZone a delay expression tied to it.
 * Priorities differ between the choices leaving On and leaving Onp, and a tau edge with id 5
 * completes the set.
 */
package beldeNix.bbcontroller;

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

public class ControllerAutomaton extends Automaton {

	public ControllerAutomaton(int id, Network net, int maxPriority) throws Exception {
		super(id, "Controller", maxPriority, net);
		
		// The controller owns t_controller as its local clock, while temp is only read here and
		// never reset by any controller edge.
		Clock localClock = net.getClock("t_controller");
		addLocalClock(localClock);
		Variable tempVar = net.getVariable("temp");
		
		Parameter toff = net.getParameter("T_OFF");
		Parameter ton = net.getParameter("T_ON");
		Parameter tpoll = net.getParameter("T_POLL");
				
		// This is copied into a local so that the anonymous Location and Edge classes below
		// capture one fixed wrapper reference.
		SolverWrapper z3wrap = z3;

		// All three invariants are plain true, so no location bounds its stay through an
		// invariant. Off is the only location added with the flag set to true.
		Location offLoc = new Location(0, "Off") {				
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(offLoc, true); 	

		Location onLoc = new Location(1, "On") {				
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(onLoc, false); 	

		Location onpLoc = new Location(2, "Onp") {				
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(onpLoc, false);

		// Off --> On
		Edge e = new Edge(0, "e_controller_0", z3) {
			@Override
			public Expr getReset(State s, Clock clock) throws Z3Exception {
				// This returns 0 for the automaton's own clock and null for any other clock, in
				// step with isReset below, which is true only for t_controller.
				if (clock.getName().equals("t_controller"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var)	throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// Switching on needs both conditions: the clock has reached T_ON and temp is below
				// 600. Example: with T_ON = 40, a clock value of 40 with temp 590 enables the
				// edge, but with temp 600 it does not.
				BoolExpr expr1 = Utils.GE(z3wrap, s.getClockEval(localClock), ton.getSymbExpr());
				BoolExpr expr2 = Utils.LT(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				return z3wrap.getCtx().mkAnd(expr1, expr2); // temp < 600
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clock) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clock.getName().equals("t_controller"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				// When temp is at least 600 the temperature half of the guard fails, so the zone
				// is the wrapper's maximum explicit wait. Otherwise the zone is naturalSub of T_ON
				// and the clock, the part set by the clock bound.
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				BoolExpr expr2 = Utils.LT(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(expr2), maxDelay, Utils.naturalSub(z3wrap, ton.getSymbExpr(), s.getClockEval(localClock)));
			}		
		};
		// This edge goes from Off to On with priority 0.
		e.setAction(net.getAction("void"));
    	e.setOutput(true);
    	e.setPriority(0);
		e.setSrc(offLoc);
		e.setTrg(onLoc);
		
		addEdge(e);

		// On --> Off
		e = new Edge(1, "e_controller_1", z3) {
			@Override
			public Expr getReset(State s, Clock clock) throws Z3Exception {
				if (clock.getName().equals("t_controller"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var)	throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// Leaving On for Off depends only on the clock reaching T_OFF, not on temp.
				return Utils.GE(z3wrap, s.getClockEval(localClock), toff.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clock) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clock.getName().equals("t_controller"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(z3wrap, toff.getSymbExpr(), s.getClockEval(localClock));
			}		
		};
		e.setAction(net.getAction("void"));
    	e.setOutput(true);
    	e.setPriority(0);
		e.setSrc(onLoc);
		e.setTrg(offLoc);
		
		addEdge(e);

		// On --poll--> On'
		e = new Edge(2, "e_controller_2", z3) {
			@Override
			public Expr getReset(State s, Clock clock) throws Z3Exception {
				if (clock.getName().equals("t_controller"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var)	throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return Utils.GE(z3wrap, s.getClockEval(localClock), tpoll.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clock) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clock.getName().equals("t_controller"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(z3wrap, tpoll.getSymbExpr(), s.getClockEval(localClock));
			}		
		};
		e.setAction(net.getAction("void"));
    	e.setOutput(true);
    	// The two edges leaving On differ in priority: 1 here against 0 for the edge to Off. That
    	// matters when both guards hold at once, for example when T_POLL equals T_OFF.
    	e.setPriority(1);
		e.setSrc(onLoc);
		e.setTrg(onpLoc);
		
		addEdge(e);

		// On' --> Off
		e = new Edge(3, "e_controller_3", z3) {
			@Override
			public Expr getReset(State s, Clock clock) throws Z3Exception {
				if (clock.getName().equals("t_controller"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var)	throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// The guards out of Onp read only temp, and this one and the guard back to On are
				// written as complements (temp >= 600 versus temp < 600).
				BoolExpr expr = Utils.GE(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				return expr; // temp >= 600
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clock) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clock.getName().equals("t_controller"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				BoolExpr expr = Utils.GE(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				// The zone is 0 when the guard holds and the maximum explicit wait when it does
				// not.
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(expr), maxDelay, Utils.MkConst(z3wrap, 0));
			}		
		};
		e.setAction(net.getAction("void"));
    	e.setOutput(true);
    	e.setPriority(0);
		e.setSrc(onpLoc);
		e.setTrg(offLoc);
		
		addEdge(e);

		// On' --> On
		e = new Edge(4, "e_controller_4", z3) {
			@Override
			public Expr getReset(State s, Clock clock) throws Z3Exception {
				if (clock.getName().equals("t_controller"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var)	throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				BoolExpr expr = Utils.LT(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				return expr; // temp < 600
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clock) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clock.getName().equals("t_controller"));
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				BoolExpr expr = Utils.LT(z3wrap, s.getVariableEval(tempVar), Utils.MkConst(z3wrap, 600));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(expr), maxDelay, Utils.MkConst(z3wrap, 0));
			}		
		};
		e.setAction(net.getAction("void"));
    	e.setOutput(true);
    	// Priority 1 here against 0 on the edge from Onp to Off, even though their guards are
    	// written as complements.
    	e.setPriority(1);
		e.setSrc(onpLoc);
		e.setTrg(onLoc);
		
		addEdge(e);
		
		// Id 5 follows the five explicit edges, numbered 0 to 4.
		addTauEdge(5);
	}
}
