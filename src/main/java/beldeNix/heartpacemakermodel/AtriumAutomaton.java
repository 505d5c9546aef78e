/*
 * Builds a four-location timed automaton, "Atrium", driven by the clock t_Atrium. Refractory moves
 * to Excitable by the output action void once the clock reaches the parameter Atr_refrD; that edge
 * also picks sa_rate from the constructor's range. Excitable moves to GenerateAnteWave either by
 * output Aget once the clock reaches sa_rate, or by non-output AP at any time. It moves to
 * AsenseRetro by non-output AtrRetroReached at any time. Both GenerateAnteWave (via arg) and
 * AsenseRetro (via Aget) return to Refractory and reset t_Atrium. That reset is the only place the
 * clock restarts.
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

public class AtriumAutomaton extends Automaton {
	
	/**
	 * minSArate and maxSArate bound the value that edge e0 assigns to sa_rate each time it fires.
	 */
	public AtriumAutomaton(int id, Network net, int maxPriority, int minSArate, int maxSArate) throws Exception {
		super(id, "Atrium", maxPriority, net);
		final Clock localClock = net.getClock("t_Atrium");
		addLocalClock(localClock); 
		
		final Variable sa_rate   =  net.getVariable("sa_rate");
		addLocalVariable(sa_rate );
		
		// Atr_refrD is a symbolic parameter used through getSymbExpr, so its value is left to the
		// solver instead of being fixed here.
		final Parameter  Atr_refrD  =  net.getParameter("Atr_refrD");
		final SolverWrapper z3wrap = z3;
		
		final int minRate  =  minSArate ;
		final int maxRate  =  maxSArate ;
		
		
		 // Create and add locations
		 
		Location refrLoc = new Location(0, "Refractory") {
			// Every location's invariant is true; timing comes only from the guards of e0 and e1.
			public BoolExpr getInvariant(State s) throws Z3Exception {
			  return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(refrLoc,true);
		
		Location exictblLoc = new Location(1, "Excitable") { 
			public BoolExpr getInvariant(State s) throws Z3Exception {
			  return z3wrap.getCtx().mkTrue();
			}
		};
	    addLocation(exictblLoc, false);
	   
		Location anteWLoc = new Location(2 , "GenerateAnteWave") {
			public BoolExpr getInvariant(State s) throws Z3Exception {
			  return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(anteWLoc, false);
	    
		 
	    Location retroLoc = new Location(3, "AsenseRetro") {
		 	public BoolExpr getInvariant(State s) throws Z3Exception {
			   return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(retroLoc, false);
		 
       
		// Create and add edges
		 
		 // void
		Edge e0 = new Edge(0, "e_Atrium_0", z3) {

			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}
			// With equal bounds the rate is a constant, for example 800 and 800 give 800;
			// otherwise a fresh variable named sa_rate is generated over the range.
			public Expr getReset(State s, Variable var) throws Z3Exception {
				if (var.getName().equals("sa_rate")) {
				    if (minRate == maxRate) 
				      return 	Utils.MkConst(z3wrap, minRate);
				    else 
				      return  s.generateNonDeterministicVar("sa_rate", minRate, maxRate);
				}
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				// The clock is measured from the last reset on entering Refractory; with Atr_refrD
				// at 50, void becomes enabled at t_Atrium 50 or later.
				return Utils.GE(z3wrap, s.getClockEval(localClock), Atr_refrD.getSymbExpr());
			}
			public Expr getZone(State s) throws Z3Exception {
				// Remaining wait is Atr_refrD minus the clock via Utils.naturalSub, for example 50
				// and 20 give 30.
				return Utils.naturalSub(z3wrap, Atr_refrD.getSymbExpr(), s.getClockEval(localClock));
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("sa_rate"));
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
		};
		e0.setAction(net.getAction("void"));
		e0.setOutput(true);
		e0.setPriority(0);
		e0.setSrc(refrLoc);
		e0.setTrg(exictblLoc);
		addEdge(e0);
		 
		// Aget
	    Edge  e1 =		new Edge(1, "e_Atrium_1", z3) {
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				
				// e0 does not reset the clock, so sa_rate counts from the same reset as Atr_refrD:
				// with 50 and 800, Aget is enabled at t_Atrium 800, which is 750 after entering
				// Excitable.
				return Utils.GE(z3wrap, s.getClockEval(localClock), s.getVariableEval(sa_rate));
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(z3wrap, s.getVariableEval(sa_rate), s.getClockEval(localClock));
			}
		 };
		 e1.setAction(net.getAction("Aget"));
		 e1.setOutput(true);
		 e1.setPriority(0);
		 e1.setSrc(exictblLoc);
		 e1.setTrg(anteWLoc);
		 addEdge(e1);
		
		 
		 // AP
		Edge e2 = new Edge(2, "e_Atrium_2", z3) {
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}
			// AP has no guard and no resets, so it can leave Excitable at any time, ahead of the
			// sa_rate timeout.
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e2.setAction(net.getAction("AP"));
		e2.setOutput(false);
		e2.setPriority(1);
		e2.setSrc(exictblLoc);
		e2.setTrg(anteWLoc);
		addEdge(e2);
		
		
		Edge e3 = new Edge(3, "e_Atrium_3", z3) {
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}
			// AtrRetroReached is likewise unguarded and resets nothing.
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e3.setAction(net.getAction("AtrRetroReached"));
		e3.setOutput(false);
		e3.setPriority(2);
		e3.setSrc(exictblLoc);
		e3.setTrg(retroLoc);
		addEdge(e3);
		 // arg
		Edge e4 = new Edge(4,  "e_Atrium_4", z3) {
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				// Restarting t_Atrium here starts the next refractory period from zero.
				if (clk.getName().equals("t_Atrium")) {
					 return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Atrium"));
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e4.setAction(net.getAction("arg"));
		e4.setOutput(true);
		e4.setPriority(0);
		e4.setSrc(anteWLoc);
		e4.setTrg(refrLoc);
		addEdge(e4);
		
		// Aget
        Edge e5 = new Edge(5, "e_Atrium_5", z3) {
			 public Expr getReset(State s, Clock clk) throws Z3Exception {
				// Same clock reset as e4, so both paths into Refractory start the refractory
				// timing alike.
				if (clk.getName().equals("t_Atrium")) {
					 return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}
			 public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}
			 public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			 public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			 public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_Atrium"));
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e5.setAction(net.getAction("Aget"));
		e5.setOutput(true);
		e5.setPriority(0);
		e5.setSrc(retroLoc);
		e5.setTrg(refrLoc);
		addEdge(e5);
		 
		// Tau Edge
		addTauEdge(6);
	   }
}
