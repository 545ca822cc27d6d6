/*
 * Keeps a total and a day find count; adjust moves both by one, up when plus is true, otherwise
 * down.
 */
package nl.bribelix.tfnxDroid;

public class LogVisitData {
    public long finds;
    public long dayFinds;
    public void adjust(boolean plus) {
        if (plus) {
            finds++;
            dayFinds++;
        }
        else {
            finds--;
            dayFinds--;
        }
    }
}
