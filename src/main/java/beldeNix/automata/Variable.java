/*
 * Declares a model variable whose id and value use the solver wrapper's variable bit-vector sorts.
 */
package beldeNix.automata;

import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;

public class Variable extends Evaluable {

	
    
    public Variable(int id, String name, boolean isGlobal, SolverWrapper z3) throws Z3Exception {
		super(id, name, isGlobal, z3.getVariableIdBVsort(), z3.getVariableValBVsort(), z3);
	}


}
