package online;

// A message for the player: getText is its heading, getTitle its body.
public final class Notice {
    private final String heading;
    private final String body;

    public Notice(String heading, String body) {
        this.heading = heading;
        this.body = body;
    }

    public String getText() {
        return heading;
    }

    public String getTitle() {
        return body;
    }
}
