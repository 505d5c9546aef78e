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

/**
 * Automaton named "VRP" with locations Idle, Vsig and VRP over clock t_VRP. Idle is the initial
 * location; every invariant is true, so only edge guards limit timing.
 */
public class VRPAutomaton extends Automaton
{

	public VRPAutomaton (int id, Network net, int maxPriority) throws Exception
	{
		super (id, "VRP", maxPriority, net);

		//Clocks
		Clock localClock = net.getClock("t_VRP");
		addLocalClock(localClock);

		// Parameters.
		Parameter pm_tvrp = net.getParameter("PM_TVRP");

		SolverWrapper z3wrap = this.z3;

		// Locations.

		Location idleLoc = new Location(0, "Idle"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};

		this.addLocation(idleLoc, true);

		Location vsigLoc = new Location(1, "Vsig"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};

		this.addLocation(vsigLoc, false);

		Location vrpLoc = new Location(2, "VRP"){
			@Override public BoolExpr getInvariant (State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};

		this.addLocation(vrpLoc, false);

		// Edges.
		Edge e0 = new Edge(0, "e_VRP_0", this.z3) {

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

		// Input edge on Vget from Idle to Vsig with no guard. It enters Vsig without touching the
		// clock, so a VP taken later from Idle still starts a fresh count.
		e0.setAction(net.getAction("Vget"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(idleLoc);
		e0.setTrg(vsigLoc);
		this.addEdge(e0);

		Edge e1 = new Edge(1, "e_VRP_1", this.z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// Returns null for every other clock, including clocks owned by other automata in
				// the network.
				if(clk.getName().equals("t_VRP")) {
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
				// Must agree with getReset: the only clock reset here is t_VRP, so both methods
				// name the same clock.
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_VRP"));
			}

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		e1.setAction(net.getAction("VP"));
		e1.setOutput(false);
		// Priority 1 on VP sets this edge apart from the priority-0 edges; each priority must stay
		// within the maxPriority passed to the constructor.
		e1.setPriority(1);
		e1.setSrc(idleLoc);
		e1.setTrg(vrpLoc);
		this.addEdge(e1);

		Edge e2 = new Edge(2, "e_VRP_2", this.z3) {

			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_VRP")) {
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
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_VRP"));
			}

			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.MkConst(z3wrap, 0);
			}
		};

		// Output VS leaving Vsig for VRP. It resets t_VRP, like e1.
		e2.setAction(net.getAction("VS"));
		e2.setOutput(true);
		e2.setPriority(0);
		e2.setSrc(vsigLoc);
		e2.setTrg(vrpLoc);
		this.addEdge(e2);

		Edge e3 = new Edge(3, "e_VRP_3", this.z3) {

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
                // Enabled only once t_VRP has reached PM_TVRP. t_VRP is reset on e1 and e2, the edges
                // into the VRP location, so this bound is measured from that entry.
                return Utils.GE(z3wrap, s.getClockEval(localClock) , pm_tvrp.getSymbExpr());
			}

			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			// Remaining time before the guard opens. With PM_TVRP = 150 and t_VRP = 40 the value
			// is 110, and once the clock passes the parameter the value stays at 0.
			public Expr getZone(State s) throws Z3Exception {
				// Zone Semantics - Upper and Lower bound for Edges, i.e., how long can an Edge Stay enabled
				return Utils.naturalSub(z3wrap, pm_tvrp.getSymbExpr(), s.getClockEval(localClock));
			}
		};

		// Uses action "void" together with setOutput(true).
		e3.setAction(net.getAction("void"));

		e3.setOutput(true);
		e3.setPriority(0);
		e3.setSrc(vrpLoc);
		e3.setTrg(idleLoc);
		this.addEdge(e3);

		// Setup Tau Edeges
		addTauEdge(4);
	}	
}
