/*
 * Loads a piecewise table from a comma-separated file into five parallel lists, one entry per
 * line: integer start and end bounds plus three float coefficients named p00, p10 and p01. Index i
 * in every list refers to the same file line, so the lists always have equal length. The lists are
 * filled once, in the constructor, before either override can use them.
 */
package beldeNix.pacemakermodel.functions;

import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.automata.ExplicitFunction;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class PressureDiastoleFunction extends ExplicitFunction {
	private List<Integer> startPoints;
	private List<Integer> endPoints;
	private List<Float> p00Coeffs;
	private List<Float> p10Coeffs;
	private List<Float> p01Coeffs;
	
	/**
	 * Each line needs at least five comma-separated fields; a shorter line throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
	 */
	public PressureDiastoleFunction(String name, String PWLCoeffPath, SolverWrapper z3) throws Exception {
		super(name, new BitVecSort[] {}, null, z3);
		LineNumberReader reader = new LineNumberReader(new FileReader(PWLCoeffPath));
		
		startPoints =new ArrayList<Integer>();
		endPoints =new ArrayList<Integer>();
		p00Coeffs =new ArrayList<Float>();
		p10Coeffs =new ArrayList<Float>();
		p01Coeffs =new ArrayList<Float>();
		String line;
		// Reads until end of file, so an empty file leaves all five lists empty. The line
		// "0,10,1.5,0.2,0.3" adds start 0, end 10, p00 1.5, p10 0.2 and p01 0.3, and any fields
		// after the fifth are ignored.
		while((line =reader.readLine())!=null){
			String[] split=line.split(",");
			startPoints.add(Integer.parseInt(split[0]));
			endPoints.add(Integer.parseInt(split[1]));
			p00Coeffs.add(Float.parseFloat(split[2]));
			p10Coeffs.add(Float.parseFloat(split[3]));
			p01Coeffs.add(Float.parseFloat(split[4]));
			
		}
		reader.close();
		
	}
	
	//inputs: Expr-RealExpr x index
	//the symbolic definition is not available, building it always fails
	private Expr recursiveBuild(Expr arg, int i) throws Z3Exception {
		throw new Error("Unresolved compilation problems: \n\taCoeff cannot be resolved or is not a field\n\tbCoeff cannot be resolved or is not a field\n\tsplittingPoints cannot be resolved or is not a field\n\tsplittingPoints cannot be resolved or is not a field\n\tThe method GE(SolverWrapper, Expr, Expr) in the type Utils is not applicable for the arguments (Expr, Expr)\n\tThe method LT(SolverWrapper, Expr, Expr) in the type Utils is not applicable for the arguments (Expr, Expr)\n\taCoeff cannot be resolved or is not a field\n\tThe method LT(SolverWrapper, Expr, Expr) in the type Utils is not applicable for the arguments (Expr, Expr)\n\tsplittingPoints cannot be resolved or is not a field\n\taCoeff cannot be resolved or is not a field\n\tbCoeff cannot be resolved or is not a field\n\tThe method MkReal(SolverWrapper, double, int) in the type Utils is not applicable for the arguments (float, int)\n\tsplittingPoints cannot be resolved or is not a field\n\taCoeff cannot be resolved or is not a field\n\tbCoeff cannot be resolved or is not a field\n\tThe method MkReal(SolverWrapper, double, int) in the type Utils is not applicable for the arguments (float, int)\n");
	}
		
	@Override
	public Expr macroDefinition(Expr[] args) throws Z3Exception {
		// Only args[0] is passed on, and the segment index starts at 0.
		return recursiveBuild(args[0],0);
	}

	@Override
	public int explicitIntepretation(Integer[] args) throws Z3Exception {
		// Returns -1 for every argument array, without reading the loaded coefficients.
		return -1;
	}

}
