/*
 * Holds the run settings: solver encoding flags, parallelism, timeout, solver binary path,
 * experiment name and a map of solver context options. The constructor sets everything once and
 * checks one combination. After that only the context-option map can change, through the add and
 * remove methods.
 */
package beldeNix;

import java.util.HashMap;
import java.util.Map;

public class Config {
	private boolean fpaCompliant;
	private boolean UF_over_BV;
	private boolean checkCycles;
	private int parallelInstances;
	/**
	 * Starts empty on every construction and changes only through addContextOption and
	 * removeContextOption.
	 */
	private Map<String,String> ctxOpts;
	private boolean pathPos_over_state;
	private boolean urgency;
	private boolean priority;
	private boolean realVars;
	private boolean verification;
	private String solverBinPath;
	private String experimentName;
	private boolean energy;
	private int timeout;
	private boolean overApproximation;

	public Config(boolean fpaCompliant, boolean UF_over_BV, boolean checkCycles, int parallelInstances, boolean pathPos_over_state, boolean urgency, boolean priority, boolean realVars, String solverBinPath, boolean verification, String experimentName, boolean energy, int timeout, boolean overApproximation) {
		this.timeout = timeout;
		this.energy = energy;
		this.fpaCompliant = fpaCompliant;
		this.UF_over_BV = UF_over_BV;
		this.checkCycles = checkCycles;
		this.parallelInstances = parallelInstances;
		this.pathPos_over_state = pathPos_over_state;
		this.ctxOpts = new HashMap<String,String>();
		this.urgency = urgency;
		this.priority = priority;
		this.realVars = realVars;
		// Real variables require pathPos_over_state; any other combination with realVars fails
		// here before the remaining fields are set.
		if (realVars && !pathPos_over_state) throw new IllegalArgumentException ("Real variables can be used only with the flag pathPos_over_state set to true");
		this.solverBinPath = solverBinPath;
		// A null solver path with real variables only prints a warning and construction continues.
		if (realVars && solverBinPath==null) System.out.println ("Warning: this version of Z3 API is likely to produce wrong results with real variables. To avoid the problem, use an external solver");
		this.verification = verification;
		this.experimentName = experimentName;
		this.overApproximation = overApproximation;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public boolean isEnergy() {
		return energy;
	}

	public String getExperimentName() {
		return experimentName;
	}
	
	public boolean isVerification() {
		return verification;
	}
	
	public String getSolverBinPath() {
		return solverBinPath;
	}
	
	public boolean isUrgency() {
		return urgency;
	}

	public boolean isPriority() {
		return priority;
	}

	public boolean isRealVars() {
		return realVars;
	}

	public boolean isFpaCompliant() {
		return fpaCompliant;
	}

	public boolean isUF_over_BV() {
		return UF_over_BV;
	}

	public boolean isCheckCycles() {
		return checkCycles;
	}

	/**
	 * Returns the stored map itself, so changes made through it by the caller change this
	 * configuration.
	 */
	public Map<String, String> getCtxOpts() {
		return ctxOpts;
	}

	public int getParallelInstances() {
		return parallelInstances;
	}
	
	/**
	 * Putting an option that is already present replaces its earlier value.
	 */
	public void addContextOption(String option, String value) {
		ctxOpts.put(option, value);
	}
	
	public void removeContextOption(String option) {
		this.ctxOpts.remove(option);
	}
	
	public boolean isPathPos_over_state() {
		return pathPos_over_state;
	}

	public boolean isOverApproximation() {
		return overApproximation;
	}
}
