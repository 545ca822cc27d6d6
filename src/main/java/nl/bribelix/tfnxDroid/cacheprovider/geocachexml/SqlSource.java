/*
 * Supplies the SQL text a writer compiles into its main statement.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

public interface SqlSource {

    String sql();

}
