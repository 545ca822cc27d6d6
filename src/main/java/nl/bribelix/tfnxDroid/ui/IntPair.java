package nl.bribelix.tfnxDroid.ui;

/**
 * A pair of ints, used for a background colour (first) and a text colour (second).
 */
public class IntPair {
	public int first;
	public int second;

	public IntPair() {
	}

	public IntPair(IntPair other) {
		this.first = other.first;
		this.second = other.second;
	}
}
