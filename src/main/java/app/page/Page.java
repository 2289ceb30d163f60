package app.page;

// The rows of the list a screen shows: a label each, and a count (1 or more marks the row).
public interface Page {
    /**
     * The text of the row; row runs from 0 up to the length of the list.
     */
    String getLabel(int row);

    /**
     * 0 leaves the row unmarked; any value of 1 or more marks it.
     */
    int getCount(int row);
}
