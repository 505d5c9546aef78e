/*
 * Pairs an integer assignment with its objective value; equality compares both, while toString
 * prints only the assignment.
 */
package beldeNix;

import java.util.Arrays;

public class Valuation {
	private Integer[] values;
	private Double objectiveValue;
	
	public Valuation(Integer[] values, Double objectiveValue) {
		// The caller's array is stored without copying, so later changes to it show through
		// getValues.
		this.values = values;
		this.objectiveValue = objectiveValue;
	}
	
	public Integer[] getValues() {
		return values;
	}
	public Double getObjectiveValue() {
		return objectiveValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Valuation other = (Valuation) obj;
		if (objectiveValue == null) {
			if (other.objectiveValue != null)
				return false;
		} else if (!objectiveValue.equals(other.objectiveValue))
			return false;
		
		// Values are compared after unboxing, so a null entry in either array throws
		// NullPointerException.
		int primValues[] = Utils.toIntArray(values);
		int primOValues[] = Utils.toIntArray(other.values);
		if (!Arrays.equals(primValues, primOValues))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
