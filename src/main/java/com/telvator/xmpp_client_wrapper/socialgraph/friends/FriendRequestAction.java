package com.telvator.xmpp_client_wrapper.socialgraph.friends;

/**
 * Used to specify the action to take when handling an incoming friend request.
 */
public enum FriendRequestAction {

    /**
     * Accept the friend request.
     * */
    ACCEPT,

    /**
     * Decline the friend request.
     * */
    DECLINE
}
