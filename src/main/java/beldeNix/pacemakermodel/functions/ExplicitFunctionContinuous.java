package beldeNix.pacemakermodel.functions;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.Utils;
import beldeNix.automata.ExplicitFunction;

import java.io.FileReader;
import java.io.LineNumberReader;

public class ExplicitFunctionContinuous extends ExplicitFunction {
	private float[] splittingPoints;
	private float[] aCoeff;
	private float[] bCoeff;
	//the first line of the coefficient file holds the a coefficients, the second the b coefficients
	//the b coefficients and the splitting points are divided by timeStep
	public ExplicitFunctionContinuous(String name, String PWLCoeffPath, String PWLPointsPath, int timeStep, SolverWrapper z3) throws Exception {
		// The function takes one real-valued argument, so no bit-vector input sorts are given.
		super(name, new BitVecSort[] {/*args[0] is a double*/}, null, z3);
		LineNumberReader reader = new LineNumberReader(new FileReader(PWLCoeffPath));
		// Each file must have at least one line per expected row; a missing line makes readLine
		// return null and the split fails.
		String[] split = reader.readLine().split(",");
		aCoeff = new float[split.length];
		for(int i=0; i<aCoeff.length; i++) {
			aCoeff[i] = Float.parseFloat(split[i]);
		}
		split = reader.readLine().split(",");
		bCoeff = new float[split.length];
		for(int i=0; i<bCoeff.length; i++) {
			// Only b is divided by timeStep. The slopes a stay as read, since the splitting points
			// are scaled as well.
			bCoeff[i] =  Float.parseFloat(split[i])/timeStep;
		}
		reader.close();
		
		reader = new LineNumberReader(new FileReader(PWLPointsPath));
		split = reader.readLine().split(",");
		// There must be exactly one more splitting point than coefficient pairs, because segment i
		// spans points i and i+1.
		splittingPoints = new float[split.length];
		for(int i=0; i<splittingPoints.length; i++) {
			splittingPoints[i] = Float.parseFloat(split[i])/timeStep;
		}
		reader.close();
	}
	
	//inputs: Expr-RealExpr x index
	private Expr recursiveBuild(Expr arg, int i) throws Z3Exception {
		Expr a = Utils.MkReal(z3, aCoeff[i], 3);
		Expr b = Utils.MkReal(z3, bCoeff[i], 3);
		Expr x_s = Utils.MkReal(z3, splittingPoints[i], 3);
		Expr x_e = Utils.MkReal(z3, splittingPoints[i+1], 3);
		
		// Segment i covers splittingPoints[i] <= arg < splittingPoints[i+1].
		BoolExpr cond = z3.getCtx().mkAnd(Utils.GE(z3,arg,x_s),Utils.LT(z3,arg,x_e));
		
		Expr linFun = z3.getCtx().mkAdd(z3.getCtx().mkMul((ArithExpr)a, (ArithExpr)arg),(ArithExpr)b);
		if(i<aCoeff.length-1) {
			if(i==0) {
				//below the first splitting point the value of the first segment at its start is used
				BoolExpr condPre = Utils.LT(z3,arg,x_s);
				// This keeps the function continuous at the left edge. For example, a=2, b=1 and a
				// start of 3 give 7.
				float constVal = splittingPoints[0]*aCoeff[0]+bCoeff[0];
				Expr constExpr = Utils.MkReal(z3, constVal, 3);
				return z3.getCtx().mkITE(condPre, constExpr, z3.getCtx().mkITE(cond, linFun, recursiveBuild(arg,i+1)));
			}
			return z3.getCtx().mkITE(cond, linFun, recursiveBuild(arg,i+1));
		}else {
			//beyond the last splitting point the value of the last segment at its end is used
			float constValFinal = splittingPoints[i+1]*aCoeff[i]+bCoeff[i];
			Expr constExprFinal = Utils.MkReal(z3, constValFinal, 3);
			return z3.getCtx().mkITE(cond, linFun, constExprFinal);
		}
	}
	@Override
	public Expr macroDefinition(Expr[] args) throws Z3Exception {
		
		return recursiveBuild(args[0],0);
	}

	@Override
	public int explicitIntepretation(Integer[] args) throws Z3Exception {
		return -1;
	}

}
