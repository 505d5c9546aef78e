/*
 * Builds automaton A2 with one location z and two self-loop output edges over the clocks x_Clock
 * and y_Clock; A2 owns beta and reads alpha, param_J and param_P by name from the network. The VP
 * edge fires once y_Clock reaches param_J, restarting y_Clock and setting beta to 5, which A1's AP
 * guard reads. The AS edge fires once x_Clock reaches param_P minus alpha, and it restarts
 * x_Clock.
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

public class ExampleAutomaton2 extends Automaton {

	public ExampleAutomaton2(int id, Network net, int maxPriority) throws Exception {
		// maxPriority arrives from ExampleNetwork as 2, one above the highest edge priority (1)
		// used below.
		super(id, "A2", maxPriority, net);

		Clock localClock_x = net.getClock("x_Clock");
		Clock localClock_y = net.getClock("y_Clock");
		this.addLocalClock(localClock_x);
		this.addLocalClock(localClock_y);

		/*
		 * Variables 
		 */
		Variable alpha = net.getVariable("alpha");
		Variable beta = net.getVariable("beta");
		// Only beta is registered as local; alpha is read in e1 but owned by ExampleAutomaton1.
		this.addLocalVariable(beta);
		
		Parameter param_J = net.getParameter("param_J");
		Parameter param_P = net.getParameter("param_P");
		SolverWrapper z3wrap = this.z3;
		Location zLoc = new Location(0, "z") {

			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		this.addLocation(zLoc, true);


		Edge e0 = new Edge(0, "e_A2_0", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// y_Clock is the only clock this edge restarts; x_Clock gets null, matching
				// isReset.
				if (clk.getName().equals("y_Clock"))
					return Utils.MkConst(z3wrap, 0);
				else
					return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("beta"))
					return Utils.MkConst(z3wrap, 5);
				else
					return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
                // For param_J = 3 and y_Clock = 1 the guard is false, and the zone below gives the
                // remaining 2.
                return Utils.GE(z3wrap, s.getClockEval(localClock_y), param_J.getSymbExpr());
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(z3wrap, param_J.getSymbExpr(), s.getClockEval(localClock_y));
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("beta"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("y_Clock"));
            }

		};
		e0.setAction(net.getAction("VP"));
		e0.setOutput(true);
		e0.setPriority(0);

		e0.setSrc(zLoc);
		e0.setTrg(zLoc);
		this.addEdge(e0);

		Edge e1 = new Edge(1, "e_A2_1", z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("x_Clock"))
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
				// alpha starts at 0, so the threshold is param_P until A1's e_A1_3 sets alpha to
				// 10; after that, param_P = 11 gives x_Clock >= 1.
				Expr rightHS = Utils.naturalSub(z3wrap, param_P.getSymbExpr(), s.getVariableEval(alpha));
				return Utils.GE(z3wrap, s.getClockEval(localClock_x), rightHS);
			}

			@Override
			public Expr getZone(State s) throws Z3Exception {
				Expr rightHS = Utils.naturalSub(z3wrap, param_P.getSymbExpr(), s.getVariableEval(alpha));
				return Utils.naturalSub(z3wrap, rightHS, s.getClockEval(localClock_x));
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("x_Clock"));
			}
		};

		e1.setAction(net.getAction("AS"));
		e1.setOutput(true);
		// Within A2 the VP edge has priority 0 and the AS edge priority 1.
		e1.setPriority(1);

		e1.setSrc(zLoc);
		e1.setTrg(zLoc);
		this.addEdge(e1);

		// The tau edge takes id 2, after edge ids 0 and 1.
		this.addTauEdge(2);
	}

}
