package com.telvator.xmpp_client_wrapper.socialgraph.friends;

/**
 * A friend request between two user ids, in a game or (game null) in all games.
 */
public class FriendRequest {
    private String from;
    private String to;
    private String game;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }
}
