/*
 * Builds automaton A1 of the running example from two locations, q and q_prime, the clock t_Clock,
 * the owned variable alpha, and reads of beta and param_T, all looked up in the network by name,
 * so they must be declared there first. Each edge is an anonymous Edge whose getReset, isReset,
 * getGuard and getZone build Z3 expressions for a given State. A VP input moves q to q_prime.
 * There A1 emits AP once t_Clock reaches param_T minus beta, accepts further VP inputs, and
 * returns to q on an AS input that sets alpha to 10. In every edge, getReset and isReset name the
 * same clock or variable, so the two views agree.
 */
package beldeNix.runningexample;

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

public class ExampleAutomaton1 extends Automaton {

	public ExampleAutomaton1(int id, Network net, int maxPriority) throws Exception {
		// maxPriority arrives from ExampleNetwork as 3, one above the highest edge priority (2)
		// set below.
		super(id, "A1", maxPriority, net);

		Clock localClock = net.getClock("t_Clock");
		this.addLocalClock(localClock);

		/*
		 * Variables
		 */
		Variable alpha = net.getVariable("alpha");
		// A1 registers only alpha as local; beta is read by e1 but registered as local by
		// ExampleAutomaton2.
		this.addLocalVariable(alpha);
		Variable beta = net.getVariable("beta");
		
		Parameter param_T = net.getParameter("param_T");
		// Captured by the anonymous Location and Edge classes below, which build every constant
		// and comparison through it.
		SolverWrapper z3wrap = this.z3;
		Location qLoc = new Location(0, "q") {

			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				// An invariant of true puts no time bound on staying in q.
				return z3wrap.getCtx().mkTrue();
			}
		};
		// q is the only A1 location added with the flag true; q_prime gets false.
		this.addLocation(qLoc, true);
		
		/*
		 *  ************************
		 *  Locations
		 *  ************************
		 */
		Location q_primeLoc = new Location(1, "q_prime") {

			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

		};
		this.addLocation(q_primeLoc, false);



		Edge e0 = new Edge(0, "e_A1_0", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// Every other clock gets null, matching isReset returning false for it below.
				if (clk.getName().equals("t_Clock"))
					return Utils.MkConst(z3wrap, 0);
				else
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
			public Expr getZone(State s) throws Z3Exception {
				// With a constant true guard the zone is the constant 0; in e1 it is instead the
				// gap between the clock and its threshold.
				return Utils.MkConst(z3wrap, 0);
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Clock"));
            }
            
		};
		e0.setAction(net.getAction("VP"));
		// e0 and e2 take VP with output false, while A2's e_A2_0 takes VP with output true.
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(qLoc);
		e0.setTrg(q_primeLoc);
		this.addEdge(e0);
		
		Edge e1 = new Edge(1, "e_A1_1", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_Clock"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// The threshold is param_T minus beta: with param_T fixed at 10 and beta set to 5
				// by A2's e_A2_0, AP is enabled once t_Clock >= 5.
				Expr rightHS = Utils.naturalSub(z3wrap, param_T.getSymbExpr(), s.getVariableEval(beta));
				return Utils.GE(z3wrap, s.getClockEval(localClock), rightHS);
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				Expr rightHS = Utils.naturalSub(z3wrap, param_T.getSymbExpr(), s.getVariableEval(beta));
				// The zone is the threshold minus the clock, so with threshold 5 and t_Clock = 2
				// it is 3.
				return Utils.naturalSub(z3wrap, rightHS, s.getClockEval(localClock));
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Clock"));
            }
            
		};
		e1.setAction(net.getAction("AP"));
		e1.setOutput(true);
		e1.setPriority(0);
		e1.setSrc(q_primeLoc);
		e1.setTrg(q_primeLoc);
		this.addEdge(e1);

		Edge e2 = new Edge(2, "e_A1_2", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_Clock"))
					return Utils.MkConst(z3wrap, 0);
				else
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
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Clock"));
			}
		};
		e2.setAction(net.getAction("VP"));
		e2.setOutput(false);
		// e2 shares action VP with e0, but it leaves q_prime rather than q and has priority 1
		// instead of 0.
		e2.setPriority(1);
		e2.setSrc(q_primeLoc);
		e2.setTrg(q_primeLoc);
		this.addEdge(e2);

		Edge e3 = new Edge(3, "e_A1_3", z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {

				// e3 resets no clock, so t_Clock keeps running across the return to q until e0
				// resets it.
				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				// Only alpha is reset, to 10; A2's e_A2_1 guard subtracts alpha from param_P, so
				// this lowers that threshold.
				if (var.getName().equals("alpha"))
					return Utils.MkConst(z3wrap, 10);
				else
					return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("alpha"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

		};
		e3.setAction(net.getAction("AS"));
		e3.setOutput(false);
		e3.setPriority(2);
		e3.setSrc(q_primeLoc);
		e3.setTrg(qLoc);
		this.addEdge(e3);

		// The tau edge takes id 4, after the edge ids 0 to 3 used above.
		this.addTauEdge(4);
	}

}
