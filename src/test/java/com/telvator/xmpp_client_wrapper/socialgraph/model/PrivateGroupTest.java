/*
 * Checks PrivateGroup membership: occupant ids match without regard to case, and a probe with a
 * null role matches any role while a probe with a role must match it. Adding an id already present
 * replaces its occupant, and removing matches ids ignoring case.
 */
package com.telvator.xmpp_client_wrapper.socialgraph.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PrivateGroupTest {

    @Test
    public void membershipIgnoresTheCaseOfIdsAndMatchesRoles() {
        PrivateGroup group = new PrivateGroup("g1");
        group.setOccupants(Arrays.asList(new Occupant("Alice", Role.OWNER), new Occupant("bob")));

        // "ALICE" with OWNER matches the "Alice" owner: ids ignore case and the roles are equal.
        assertTrue(group.contains(new Occupant("ALICE", Role.OWNER)));
        // Same id but a different role, so there is no match.
        assertFalse(group.contains(new Occupant("alice", Role.MEMBER)));
        // A null role leaves the role out of the match.
        assertTrue(group.contains(new Occupant("alice", null)));
        assertTrue(group.contains(new Occupant("BOB")));
        assertFalse(group.contains(new Occupant("carol")));
        // contains changes nothing: the group still holds its two occupants.
        assertEquals(2, group.getOccupants().size());
    }

    @Test
    public void addingAUserAgainReplacesThemAndRemovingIgnoresCase() {
        PrivateGroup group = new PrivateGroup();
        group.addOccupant(new Occupant("bob", Role.MEMBER));
        // "Bob" is the same id as "bob" ignoring case, so this replaces the MEMBER entry instead
        // of adding one.
        group.addOccupant(new Occupant("Bob", Role.ADMIN));

        // Only the later occupant remains, now with the ADMIN role.
        assertEquals(1, group.getOccupants().size());
        assertTrue(group.contains(new Occupant("bob", Role.ADMIN)));
        assertFalse(group.contains(new Occupant("bob", Role.MEMBER)));

        // Removal matches by id ignoring case, and the probe here carries no role.
        group.removeOccupant(new Occupant("BOB"));
        assertTrue(group.getOccupantIds().isEmpty());
    }
}
