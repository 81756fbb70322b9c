package com.telvator.xmpp_client_wrapper.socialgraph;

/**
 * A user in this user's social graph, with the game it belongs to (null for all games).
 */
public class Contact {
    private String user;
    private String game;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }
}
