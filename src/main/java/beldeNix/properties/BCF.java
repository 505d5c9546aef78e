/*
 * Bounded count over one subformula. From position i to the end of the path, it counts the
 * positions where the subformula holds and the time elapsed lies in [time_lb, time_ub]. The count
 * is a Z3 bit-vector sum, and it must stay within [sum_lb, sum_ub].
 */
package beldeNix.properties;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Network;

public class BCF extends Operator {
    private Expr time_lb;
    private Expr time_ub;
    private int sum_lb;
    private int sum_ub;

    public BCF (Network net, Formula[] arguments, int time_lb, int time_ub, int sum_lb, int sum_ub, SolverWrapper z3) throws Z3Exception {
        super(net, arguments, z3);
        this.time_lb = Utils.MkConst(this.z3, time_lb);
        this.time_ub = Utils.MkConst(this.z3, time_ub);
        this.sum_lb = sum_lb;
        this.sum_ub = sum_ub;

        if (time_lb > time_ub || sum_lb > sum_ub)
            throw new IllegalArgumentException("Start index cannot be larger than end index");
    }
    
    public BoolExpr SAT(Path p, int i) throws Z3Exception {
        Context z3ctx = z3.getCtx();
        Formula phi = getArguments()[0];
        BitVecNum one = z3ctx.mkBV(1, Utils.nBits(p.getLength()));
        BitVecNum zero =  z3ctx.mkBV(0, Utils.nBits(p.getLength()));
        BitVecNum bv_l =  z3ctx.mkBV(this.sum_lb, Utils.nBits(p.getLength()));
        BitVecNum bv_u =  z3ctx.mkBV(this.sum_ub, Utils.nBits(p.getLength()));
        BitVecExpr sum = zero;
        // The reference is the global time of the previous state, or zero when i is 0, so the
        // elapsed time at position i is measured from the step before it.
        Expr timeAti = (i > 0 ? p.getState(i - 1).getGlobalTime() : Utils.MkConst(z3, 0));
        int pos = i;
        for (; pos < p.getLength(); pos++) {
            State cur = p.getState(pos);
            Expr timePassed = Utils.sub(z3, cur.getGlobalTime(), timeAti);
            BoolExpr cond = z3ctx.mkAnd(phi.SAT(p,pos), 
							 Utils.GE(z3, timePassed, this.time_lb), 
							 Utils.LE(z3, timePassed, this.time_ub));
            // Each position adds 1 or 0 through an if-then-else; for example, three positions that
            // qualify give a sum of 3.
            sum = z3ctx.mkBVAdd(sum, (BitVecExpr)z3ctx.mkITE(cond, one, zero));
        }

		BoolExpr enoughPathLenUB = Utils.GE(z3, Utils.sub(z3, 
													p.getState(p.getLength() - 1).getGlobalTime(), 
													timeAti), 
										this.time_ub);
        BoolExpr enoughPathLenLB = Utils.GE(z3, Utils.sub(z3, 
													p.getState(p.getLength() - 1).getGlobalTime(), 	
													timeAti), 
										this.time_lb);
        
        // If the last state comes before time_lb, the result is true. Between time_lb and time_ub
        // only the upper count bound is checked, and both bounds apply once the path reaches
        // time_ub.
        return z3ctx.mkImplies(enoughPathLenLB, z3ctx.mkAnd(z3ctx.mkBVULE(sum, bv_u), 
                                z3ctx.mkImplies(enoughPathLenUB, z3ctx.mkBVUGE(sum, bv_l))));
    }
}
