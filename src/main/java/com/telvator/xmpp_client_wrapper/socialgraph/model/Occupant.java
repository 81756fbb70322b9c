/*
 * Holds one member of a private group: a lower-cased user id, a role and a join time kept as text;
 * equality and hashing go by user id only, with the role compared only when both sides have one.
 */
package com.telvator.xmpp_client_wrapper.socialgraph.model;

import org.joda.time.DateTime;

public class Occupant {

    private String userId;
    /**
     * Any occupant built without a role is a member.
     */
    private Role role = Role.MEMBER;
    /**
     * Set when the object is created, as the Joda-Time ISO string of the current local time.
     */
    private String joinDateTime = DateTime.now().toString();

    public Occupant() {}

    public Occupant(final String userId) {
        setUserId(userId);
    }

    public Occupant(final String userId, final Role role) {
        this(userId);
        setRole(role);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        // Lower-casing means "U1" and "u1" are the same occupant; a null id throws
        // NullPointerException.
        this.userId = userId.toLowerCase();
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getJoinDateTime() {
        return joinDateTime;
    }

    public void setJoinDateTime(String joinDateTime) {
        this.joinDateTime = joinDateTime;
    }

    @Override
    public boolean equals(Object that) {
        // Matches on the userId. A null role on either side matches any role.
        return (that != null && that instanceof Occupant
                && this.userId.equals(((Occupant) that).userId)
                && (this.role == null || ((Occupant)that).role == null || this.role == ((Occupant) that).role));
    }

    @Override
    public int hashCode() {
        return this.userId.hashCode();
    }

}
