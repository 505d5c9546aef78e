/*
 * Models the ventricle as a cycle of four locations: Refractory, Excitable, then either
 * GenerateRetroWave or VsenseAnte, and back to Refractory. Every step of that cycle is timed by
 * the single local clock t_Ventricle. The two edges back into Refractory reset that clock and
 * store its value in ventr_period, so ventr_period holds the length of the cycle just finished.
 * The other edges either wait on parameter bounds against the clock (Vtr_refrD, VRG_d) or react to
 * the inputs VP and VtrAnteReached. Each edge reports its timing window to the solver through
 * getZone.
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

public class VentricleAutomaton extends Automaton
{

	public VentricleAutomaton (int id, Network net, int maxPriority) throws Exception
	{
		super (id, "Ventricle", maxPriority, net);
	
		// Clocks
		Clock localClock = net.getClock("t_Ventricle");
		// t_Ventricle is the only clock here; e4 and e5 are the only edges that reset it.
		addLocalClock(localClock);

		// Parameters.
		Parameter Vtr_refrD= net.getParameter("Vtr_refrD");
		Parameter VRG_d= net.getParameter("VRG_d");

		// Variables
		Variable ventr_period = net.getVariable("ventr_period");
		// Written only by e4 and e5, which both lead back to Refractory.
		addLocalVariable(ventr_period);

		// Captured in a local so the anonymous Location and Edge classes below can reach the
		// automaton's solver; inside them, this refers to the anonymous instance.
		SolverWrapper z3wrap = this.z3;
		
		// Locations

		Location refrLoc = new Location(0, "Refractory"){
			// All four invariants are true, so no location forces time to stop; timing comes only
			// from the edge guards and zones.
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};

		this.addLocation(refrLoc, true);
		
		Location exictblLoc = new Location(1, "Excitable"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();

			}
		};

		this.addLocation(exictblLoc, false);
		
		Location retroWLoc = new Location(2, "GenerateRetroWave"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();

			}
		};

		this.addLocation(retroWLoc, false);
		
		Location anteLoc = new Location(3, "VsenseAnte"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();

			}
		};

		this.addLocation(anteLoc, false);

		// Edges.
		
		Edge e0 = new Edge(0, "e_Ventricle_0", this.z3) {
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
                // Measured from the last entry into Refractory, because e4 and e5 reset
                // t_Ventricle on the way in.
                return Utils.GE(z3wrap, s.getClockEval(localClock) , Vtr_refrD.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			// Remaining wait until the guard holds: with Vtr_refrD = 10 and a clock of 3, the zone
			// is 10 - 3 = 7.
			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.naturalSub(z3wrap, Vtr_refrD.getSymbExpr(), s.getClockEval(localClock));
			}
		};

		e0.setAction(net.getAction("void"));
		e0.setOutput(true);
		e0.setPriority(0);
		e0.setSrc(refrLoc);
		e0.setTrg(exictblLoc);
		
		this.addEdge(e0);

		Edge e1 = new Edge(1, "e_Ventricle_1", this.z3) {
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
                // t_Ventricle is not reset on e0, so VRG_d counts from the entry into Refractory,
                // not from the entry into Excitable.
                return Utils.GE(z3wrap, s.getClockEval(localClock) , VRG_d.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			// Same form as e0's zone, with VRG_d as the bound in place of Vtr_refrD.
			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.naturalSub(z3wrap, VRG_d.getSymbExpr(), s.getClockEval(localClock));
			}
		};

		// Output Vget once VRG_d has passed. e1, e2 and e3 all leave Excitable, with priorities 2,
		// 1 and 0 respectively.
		e1.setAction(net.getAction("Vget"));
		e1.setOutput(true);
		e1.setPriority(2);
		e1.setSrc(exictblLoc);
		e1.setTrg(retroWLoc);
		
		this.addEdge(e1);
		
		Edge e2 = new Edge(2, "e_Ventricle_2", this.z3) {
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

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		// Input VP moves to GenerateRetroWave at once; its guard is true and its zone is 0.
		e2.setAction(net.getAction("VP"));
		e2.setOutput(false);
		e2.setPriority(1);
		e2.setSrc(exictblLoc);
		e2.setTrg(retroWLoc);
		
		this.addEdge(e2);
		
		
		Edge e3 = new Edge(3, "e_Ventricle_3", this.z3) {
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

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		// Input VtrAnteReached leads to VsenseAnte instead of GenerateRetroWave.
		e3.setAction(net.getAction("VtrAnteReached"));
		e3.setOutput(false);
		e3.setPriority(0);
		e3.setSrc(exictblLoc);
		e3.setTrg(anteLoc);
		
		this.addEdge(e3);
		
		Edge e4 = new Edge(4, "e_Ventricle_4", this.z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// getReset and isReset must name the same clock. Here both single out t_Ventricle,
				// so the 0 returned is applied only to that clock; any other clock gets null and
				// is left alone.
				if (clk.getName().equals("t_Ventricle")) {
					return Utils.MkConst(z3wrap, 0);
				}

				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("ventr_period")) {
					// Evaluated in the state s that the edge leaves, so ventr_period receives the
					// time since t_Ventricle was last reset, just before this edge sets it back to
					// 0.
					return s.getClockEval(localClock);
				}

				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				// Must stay in step with getReset above; a variable flagged here but given null
				// there would have no reset value.
				return z3wrap.getCtx().mkBool(var.getName().equals("ventr_period"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Ventricle"));
			}

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		// Output vrg closes the retrograde branch. Its resets match e5, so both ways back into
		// Refractory start the next cycle from 0.
		e4.setAction(net.getAction("vrg"));
		e4.setOutput(true);
		e4.setPriority(0);
		e4.setSrc(retroWLoc);
		e4.setTrg(refrLoc);
		
		this.addEdge(e4);

		Edge e5 = new Edge(5, "e_Ventricle_5", this.z3) {
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_Ventricle")) {
					return Utils.MkConst(z3wrap, 0);
				}

				return null;
			}

			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("ventr_period")) {
					return s.getClockEval(localClock);
				}

				return null;
			}

			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("ventr_period"));
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Ventricle"));
			}

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		// A second Vget output, this one from VsenseAnte. Unlike e1, it carries no time guard and
		// resets the clock and ventr_period.
		e5.setAction(net.getAction("Vget"));
		e5.setOutput(true);
		e5.setPriority(0);
		e5.setSrc(anteLoc);
		e5.setTrg(refrLoc);
		this.addEdge(e5);

		// Setup Tau Edeges
		addTauEdge(6);
	}
}
