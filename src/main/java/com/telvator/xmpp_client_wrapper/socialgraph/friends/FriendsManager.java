package com.telvator.xmpp_client_wrapper.socialgraph.friends;

import com.telvator.xmpp_client_wrapper.socialgraph.Contact;

import java.util.List;

/**
 * Interface for managing "friend" social graph features.
 */
public interface FriendsManager {

    /**
     * Sends a new friend request to the given user.
     * @param toUserId the recipient user id.
     * @return true if the request was sent without error, false otherwise.
     */
    boolean sendFriendRequest(String toUserId);

    /**
     * Remove a friend from this user's roster.
     * @param userId the user id of the friend to be removed.
     */
    void removeFriend(String userId);

    /**
     * Sends a new friend request to the given user.
     * @param toUserId the recipient user id.
     * @param game the game for which to send the friend request
     * @return true if the request was sent without error, false otherwise.
     */
    boolean sendGameFriendRequest(String toUserId, String game);

    /**
     * Gets a list of inbound friend requests.
     * @return an list of all pending inbound friend request in all games.
     */
    List<FriendRequest> getInboundFriendRequests();

    /**
     * Gets a list of outbound friend requests.
     * @return a list of all pending outbound friend requests in all games.
     */
    List<FriendRequest> getOutboundFriendRequests();

    /**
     * Gets a list of friend requests sent to a specific game.
     * @param game the game for which to retrieve inbound friend requests.
     * @return an list of al pending inbound friend requests in the given game.
     */
    List<FriendRequest> getInboundGameFriendRequests(String game);

    /**
     * Gets a list of friend requests sent to a specific game.
     * @param game the game for which to retrieve outbound friend requests.
     * @return an list of al pending outbound friend requests in the given game.
     */
    List<FriendRequest> getOutboundGameFriendRequests(String game);

    /**
     * Respond to a new friend request. If the request is accepted, this user and the sender will
     * be added to each other's roster in all games.
     * @param userId user id of the sender of the friend request.
     * @param action the action to be performed on the specified friend request.
     * @return true if the request was responded to, false otherwise.
     */
    boolean respondToRequest(String userId, FriendRequestAction action);

    /**
     * Respond to a new friend request specific to a game. If the request is accepted, this user
     * and the sender will be added to each other's roster in the given game.
     * @param userId user id of the sender of the friend request.
     * @param game the game for which to approve or decline the request.
     * @param action the action to be performed on the specified friend request.
     * @return true if the request was responded to, false otherwise.
     */
    boolean respondToGameRequest(String userId, String game, FriendRequestAction action);

    /**
     * Get the list of this user's friends in all games.
     * @return a list of friends.
     */
    List<Contact> getFriends();

    /**
     * Get the list of this user's friends in a specific game.
     * @param game the game for which to retrieve this user's friends.
     * @return a list of friends.
     */
    List<Contact> getGameFriends(String game);

    /**
     * Adds a FriendRequestListener to receive notifications of new incoming friend requests.
     * @param listener the friend request listener to be registered.
     */
    void addFriendRequestListener(FriendRequestListener listener);

    /**
     * Removes a friend request listener.
     * @param listener the friend request listener to be removed.
     */
    void removeFriendRequestListener(FriendRequestListener listener);
}
