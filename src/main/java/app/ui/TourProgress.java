package app.ui;

// The running score and the best score of the offline tournament.
public final class TourProgress {
    private static int score;
    private static int best;

    private TourProgress() {
    }

    /**
     * Both scores are always set together.
     */
    public static void setScores(int newScore, int newBest) {
        score = newScore;
        best = newBest;
    }

    public static int getScore() {
        return score;
    }

    public static int getBest() {
        return best;
    }
}
