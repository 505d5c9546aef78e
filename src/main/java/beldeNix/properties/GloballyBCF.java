/*
 * Windowed count checked from position i. Starting there, a Z3 bit-vector sum counts the positions
 * where three things hold: the subformula is true, the position lies within the unrolled path, and
 * the time elapsed since i lies in [time_lb, time_ub]. The sum must lie in [sum_lb, sum_ub]. This
 * is required only when i's global time falls inside [globallyTime_lb, globallyTime_ub] and the
 * run extends at least time_ub past i. When the solver wrapper has a current path position and
 * global time, these replace the path's own length and final time.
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

public class GloballyBCF extends Operator {
    private Expr time_lb;
    private Expr time_ub;
    private int sum_lb;
    private int sum_ub;
    private Expr globallyTime_lb;
    private Expr globallyTime_ub;
    /**
     * When this is true, each position's elapsed time also adds the state's own time,
     * zero-extended to the clock width, to its global time.
     */
    private boolean argDependOnFiredEdge;

    public GloballyBCF (Network net, Formula[] arguments, int time_lb, int time_ub, int sum_lb, int sum_ub, int globallyTime_lb, int globallyTime_ub, boolean argDependOnFiredEdge, SolverWrapper z3) throws Z3Exception {
        super(net, arguments, z3);
        this.argDependOnFiredEdge = argDependOnFiredEdge;
        this.time_lb = Utils.MkConst(this.z3, time_lb);
        this.time_ub = Utils.MkConst(this.z3, time_ub);
        this.globallyTime_lb = Utils.MkConst(this.z3, globallyTime_lb);
        this.globallyTime_ub = Utils.MkConst(this.z3, globallyTime_ub);
        this.sum_lb = sum_lb;
        this.sum_ub = sum_ub;

        if (time_lb > time_ub || sum_lb > sum_ub || globallyTime_lb > globallyTime_ub)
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
        // The reference is position i's own global time, so position i has an elapsed time of zero
        // unless argDependOnFiredEdge adds the state's time.
        Expr timeAti = p.getState(i).getGlobalTime();
        Expr currentPathPos = z3.getCurrentPathPos();
        for (int pos = i; pos < p.getLength(); pos++) {
            State cur = p.getState(pos);
            Expr timePassed;
            if (argDependOnFiredEdge) {
                // Zero-extending by the difference in widths brings the simulation-time bit-vector
                // to the clock-value width before the addition.
                Expr timeSpent = z3ctx.mkZeroExt(z3.getClockValBVsort().getSize() - z3.getSimTimeBVsort().getSize(), (BitVecExpr)cur.getTime());
                timePassed = Utils.sub(z3, Utils.add(z3, cur.getGlobalTime(), timeSpent), timeAti);
            }
            else
                timePassed = Utils.sub(z3, cur.getGlobalTime(), timeAti);
            BoolExpr enoughPathLen;
            // Positions past the solver's current path position do not count; when none is set,
            // any position may count.
            if (currentPathPos != null)
                enoughPathLen = Utils.LE(z3, z3ctx.mkBV(pos, z3.getPathPosBVsort().getSize()), currentPathPos);
            else
                enoughPathLen = z3ctx.mkTrue();
            BoolExpr cond = z3ctx.mkAnd(phi.SAT(p,pos), enoughPathLen,
							 Utils.GE(z3, timePassed,this.time_lb), 
							 Utils.LE(z3, timePassed,this.time_ub));
            sum = z3ctx.mkBVAdd(sum, (BitVecExpr)z3ctx.mkITE(cond, one, zero));
        }

		BoolExpr isWithinGloballyWindow = z3ctx.mkAnd(Utils.GE(z3, timeAti, this.globallyTime_lb),
                                        Utils.LE(z3, timeAti, this.globallyTime_ub));

        BoolExpr enoughPathUnrolled;
        Expr currGlbTime = z3.getCurrentGlobalTime();
        
        // When a current global time is set, the check uses it instead of the last state's time;
        // for example, timeAti 10 and time_ub 5 need 15 or more.
        if (currGlbTime != null)
            enoughPathUnrolled = Utils.GE(z3, z3.getCurrentGlobalTime(), Utils.add(z3, timeAti,this.time_ub));
        else {
            Expr finalTime = p.getState(p.getLength() - 1).getGlobalTime();
            enoughPathUnrolled = Utils.GE(z3, finalTime, Utils.add(z3, timeAti,this.time_ub));
        }

        
        BoolExpr sumWithinBounds = z3ctx.mkAnd(Utils.GE(z3, sum, bv_l), Utils.LE(z3, sum, bv_u));

        return z3ctx.mkImplies(z3ctx.mkAnd(isWithinGloballyWindow, enoughPathUnrolled), sumWithinBounds);
    }
}
