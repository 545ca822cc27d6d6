package nl.bribelix.tfnxDroid.model;

/**
 * The corrected-coordinate formula of one waypoint (a row of the formulas table), with the
 * coordinate text it evaluated to.
 */
public class CorrectionEntry {
	public String latFormula;
	public String lonFormula;
	public boolean enabled;
	/** Evaluated latitude as "D M.mmm" text, set when the formula is applied. */
	public String latitude;
	/** Evaluated longitude as "D M.mmm" text, set when the formula is applied. */
	public String longitude;

	public CorrectionEntry(String latFormula, String lonFormula, boolean enabled) {
		this.latFormula = latFormula;
		this.lonFormula = lonFormula;
		this.enabled = enabled;
	}
}
