/*
 * Properties implement SAT to encode their truth at path position i as a Z3 boolean.
 */
package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;

public interface Formula {
	public BoolExpr SAT(Path p, int i) throws Z3Exception;
}
