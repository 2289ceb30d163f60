package online;

// The offline tournament: whether a level is being played, and which.
public final class Tournament {
    private int level;
    private boolean active;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reports only the active flag; the level is kept while inactive.
     */
    public boolean hasLevel() {
        return active;
    }
}
