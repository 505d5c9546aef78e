/*
 * Models a heater as a timed automaton with one location and two self-loop edges, plus a tau edge.
 * Each edge fires once the local clock t_heater reaches 10, resets that clock to 0, and changes
 * temp: one lowers it by 1 through Utils.naturalSub and the other raises it by 10. Which edge is
 * enabled depends on the current location of the automaton named Controller in the same Network:
 * location 0 enables the decrement, and locations 1 and 2 enable the increment. Each edge gives
 * the solver Z3 terms built from a State: its guard, its reset values, which clocks and variables
 * it resets, and a zone giving the delay before it can fire.
 */
package beldeNix.bbcontroller;

import com.microsoft.z3.BitVecExpr;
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
import beldeNix.automata.Variable;

public class HeaterAutomaton extends Automaton {
	
	public HeaterAutomaton (final int id, final Network net, final int maxPriority) throws Exception {
		// Automaton type: "Heater"
		super(id, "Heater", maxPriority, net);

		// =====================================================================
		// Gather Local/Global Clocks/Variables (Heater)
		// =====================================================================
		
		final Clock localClock = net.getClock("t_heater");
		// The edges below recognise this clock and temp by the strings "t_heater" and "temp", so
		// the names fetched here must match those string checks.
		addLocalClock(localClock);
		
		final Variable tempVar = net.getVariable("temp");
		addLocalVariable(tempVar);
		// Held in a final local so the anonymous Location and Edge subclasses can capture it.
		final SolverWrapper z3wrap = super.z3;
		
		// =====================================================================
		// Locations (Heater)
		// =====================================================================
		
		// Location: heater (idx:0)
		Location heaterLoc = new Location(0, "heater"){
			// The invariant is constant true, so the location itself sets no time limit; timing
			// comes only from the edge guards and zones.
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(heaterLoc, true);
		
		// =====================================================================
		// Edges (Heater)
		// =====================================================================
		
		// Edge: e_heater_0
		Edge e0 = new Edge(0, "e_heater_0", super.z3){
			// Gives the constant 0 for t_heater and null for every other clock, which matches
			// isReset(Clock) returning true only for that name.
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_heater")) {
					return Utils.MkConst(z3wrap, 0);
				} 
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("temp")) {
					// decrement the temperature: temp_new := temp_old - 1
					Expr currentTemp = s.getVariableEval(tempVar);
					return Utils.naturalSub(z3wrap, currentTemp, Utils.MkConst(z3wrap, 1));
				} 
				return null;
			}

			public BoolExpr getGuard(State s) throws Z3Exception {
				BoolExpr cond1 = Utils.GE(z3wrap, s.getClockEval(localClock), Utils.MkConst(z3wrap, 10));
				// The Controller is looked up on each call rather than at construction, so it only
				// has to be in the network by the time the guard is evaluated.
				Automaton controller = net.getAutomaton("Controller");
				BitVecExpr offloc = controller.getLocation(0).getSymbExpr();
				BoolExpr cond2 = z3wrap.getCtx().mkEq(offloc, s.getActiveLocation(controller));
				return z3wrap.getCtx().mkAnd(cond1, cond2);
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("temp"));
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_heater"));
			}

			// When the Controller is not in location 0 this edge cannot fire, so the solver's
			// explicit maximum wait is returned. Otherwise the result is Utils.naturalSub(10,
			// t_heater); for example, with t_heater at 4 the clock bound of 10 is 6 units away.
			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				Automaton controller = net.getAutomaton("Controller");
				BitVecExpr offloc = controller.getLocation(0).getSymbExpr();
				BoolExpr cond2 = z3wrap.getCtx().mkEq(offloc, s.getActiveLocation(controller));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(cond2), maxDelay,
						Utils.naturalSub(z3wrap, Utils.MkConst(z3wrap, 10), s.getClockEval(localClock)));
			}
		};
		e0.setAction(net.getAction("void"));
		e0.setOutput(true);
		// Both heater edges are outputs on action "void", with priorities 0 and 1. Their
		// Controller conditions (location 0, or location 1 or 2) can never hold together.
		e0.setPriority(0);
		e0.setSrc(heaterLoc);
		e0.setTrg(heaterLoc);
		addEdge(e0);
		
		// Edge: e_heater_1
		Edge e1 = new Edge(1, "e_heater_1", super.z3){
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_heater")) {
					return Utils.MkConst(z3wrap, 0);
				} 
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("temp")) {
					// increment the temperature: temp_new := temp_old + 10
					Expr currentTemp = s.getVariableEval(tempVar);
					return Utils.add(z3wrap, currentTemp, Utils.MkConst(z3wrap, 10));
				} 
				return null;
			}

			// Uses the same clock bound as e_heater_0 but requires the Controller to be in
			// location 1 or 2, so the two heater edges split the Controller's locations between
			// them.
			public BoolExpr getGuard(State s) throws Z3Exception {
				BoolExpr cond1 = Utils.GE(z3wrap, s.getClockEval(localClock), Utils.MkConst(z3wrap, 10));
				Automaton controller = net.getAutomaton("Controller");
				BitVecExpr onloc = controller.getLocation(1).getSymbExpr();
				BitVecExpr onploc = controller.getLocation(2).getSymbExpr();
				BoolExpr cond2 = z3wrap.getCtx().mkOr(
						z3wrap.getCtx().mkEq(onloc, s.getActiveLocation(controller)),
						z3wrap.getCtx().mkEq(onploc, s.getActiveLocation(controller)));
				return z3wrap.getCtx().mkAnd(cond1, cond2);
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("temp"));
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_heater"));
			}

			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				Automaton controller = net.getAutomaton("Controller");
				BitVecExpr onloc = controller.getLocation(1).getSymbExpr();
				BitVecExpr onploc = controller.getLocation(2).getSymbExpr();
				BoolExpr cond2 = z3wrap.getCtx().mkOr(
						z3wrap.getCtx().mkEq(onloc, s.getActiveLocation(controller)),
						z3wrap.getCtx().mkEq(onploc, s.getActiveLocation(controller)));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(cond2), maxDelay,
						Utils.naturalSub(z3wrap, Utils.MkConst(z3wrap, 10), s.getClockEval(localClock)));
			}
		};
		e1.setAction(net.getAction("void"));
		e1.setOutput(true);
		e1.setPriority(1);
		e1.setSrc(heaterLoc);
		e1.setTrg(heaterLoc);
		addEdge(e1);
		
		// Tau edge (idx:2)
		addTauEdge(2);
		
	}

}
