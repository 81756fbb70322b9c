package com.telvator.xmpp_client_wrapper.socialgraph.follow;

import com.telvator.xmpp_client_wrapper.socialgraph.Contact;

import java.util.List;

/**
 * Interface for managing "follow" social graph features.
 */
public interface FollowManager {

    /**
     * Follow the given user.
     * @param userId the user id to follow.
     */
    void followUser(String userId);

    /**
     * Follow the given user in a specific game.
     * @param game the game id to for which to follow the user.
     * @param userId the user id to follow in the given game.
     */
    void followUserInGame(String game, String userId);

    /**
     * Stop following the given user.
     * @param userId the user id to stop following.
     */
    void stopFollowing(String userId);

    /**
     * Stop following the given user in the given game.
     * @param game the game id for which to stop following the user.
     * @param userId the user id to stop following in the given game.
     */
    void stopFollowingInGame(String game, String userId);

    /**
     * Get all followers of the given user.
     * @param userId the user id for which to retrieve its followers.
     * @return a list of the given user's followers.
     */
    List<Contact> getFollowers(String userId);

    /**
     * Get all followers of the given user in the given game.
     * @param game the game id for which to retrieve followers of the given user.
     * @param userId the user id for which to retrieve its followers in the given game.
     * @return a list of the given user's followers in the given game.
     */
    List<Contact> getFollowersInGame(String game, String userId);

    /**
     * Get all the followees of the given user.
     * @param userId the user id for which to retrieve followees.
     * @return a list of the given user's followees.
     */
    List<Contact> getFollowees(String userId);

    /**
     * Get all the followees of the given user in the given game.
     * @param game the game id for which to retrieve the followees of the given user.
     * @param userId the user id for which to retrieve its followees in the given game.
     * @return a list of the given user's followees.
     */
    List<Contact> getFolloweesInGame(String game, String userId);

}
