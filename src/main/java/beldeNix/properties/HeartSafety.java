/*
 * Safety condition on named network elements: at a state it requires the variable ventr_period to
 * be at least lbound and the clock t_Ventricle to be at most ubound.
 */
package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Network;

/**
 * HeartSafety tells us all the things that should be a part of a healthy
 * heart:
 *
 * 1. ventr_period >= lbound
 * 2. t_Ventricle <= ubound
 *
 */

public class HeartSafety implements Formula{
   private int lbound;
   private int ubound;
   private Network net;
   private SolverWrapper solvWrap;

   public HeartSafety(int lbound, int ubound, Network net, SolverWrapper solvWrap){
     this.lbound = lbound;
     this.net = net;
     this.ubound = ubound;
     this.solvWrap = solvWrap;
   }

   @Override
   public BoolExpr SAT(Path p, int i) throws Z3Exception {
     State s = p.getState(i);
     Expr v = s.getVariableEval(net.getVariable("ventr_period"));
     Expr t = s.getClockEval(net.getClock("t_Ventricle"));


     // The bounds become solver constants on every call; for example, lbound 300 yields the check
     // ventr_period >= 300, joined by conjunction with the clock check.
     Expr lb = Utils.MkConst(solvWrap, lbound);
     Expr ub = Utils.MkConst(solvWrap, ubound);
     return solvWrap.getCtx().mkAnd(Utils.GE(solvWrap, v, lb), Utils.LE(solvWrap, t, ub));

   }

}
