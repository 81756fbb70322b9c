package com.telvator.xmpp_client_wrapper.socialgraph.friends;

/**
 * Receives incoming friend request events.
 */
public interface FriendRequestListener {

    /**
     * Called when a new friend request is received. The user will have to accept or decline the
     * request by calling {@link FriendsManager#respondToRequest(String, FriendRequestAction)}.
     * @param request the new friend request
     */
    void onIncomingFriendRequest(FriendRequest request);
}
