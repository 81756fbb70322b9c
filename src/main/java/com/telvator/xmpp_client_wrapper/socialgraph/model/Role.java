package com.telvator.xmpp_client_wrapper.socialgraph.model;

/**
 * A private group occupant's role.
 */
public enum Role {

    /**
     * The owner of a private group.
     */
    OWNER,

    /**
     * An administrator of a private group.
     */
    ADMIN,

    /**
     * All other contacts get member status in private groups.
     */
    MEMBER
}
