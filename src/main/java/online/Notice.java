package online;

// A message for the player: a heading and a body.
public final class Notice {
    private final String heading;
    private final String body;

    /**
     * Both parts are kept as given and never change afterwards.
     */
    public Notice(String heading, String body) {
        this.heading = heading;
        this.body = body;
    }

    public String getHeading() {
        return heading;
    }

    public String getBody() {
        return body;
    }
}
