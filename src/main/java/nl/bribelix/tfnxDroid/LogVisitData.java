package nl.bribelix.tfnxDroid;

public class LogVisitData {
    public long first;
    public long second;
    /**
     * Moves both counters by one in the same direction, keeping their difference.
     */
    public void adjust(boolean plus) {
        if (plus) {
            first++;
            second++;
        }
        else {
            first--;
            second--;
        }
    }
}
