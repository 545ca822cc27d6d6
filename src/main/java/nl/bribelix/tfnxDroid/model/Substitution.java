package nl.bribelix.tfnxDroid.model;

/**
 * A named formula variable of a cache and its value.
 */
public class Substitution {
	public final String name;
	public String value;

	public Substitution(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
