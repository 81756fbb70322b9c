/*
 * Holds a private group's id, subject and occupants, keeping at most one occupant per lower-cased
 * user id, which is why adding the same user again replaces the earlier occupant.
 */
package com.telvator.xmpp_client_wrapper.socialgraph.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PrivateGroup {

    private String subject;

    private HashMap<String, Occupant> occupantsMap = new HashMap<String, Occupant>();

    private String id;

    public PrivateGroup() {}

    public PrivateGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Occupant> getOccupants() {
        // Returns a copy, so changes to the list do not reach the group.
        return new ArrayList<Occupant>(occupantsMap.values());
    }

    @JsonIgnore
    public Collection<String> getOccupantIds() {
        // A live view of the map's keys, hidden from JSON so that only the occupants list is
        // written.
        return occupantsMap.keySet();
    }

    public void setOccupants(List<Occupant> occupants) {
        // Clearing first replaces the whole membership; among duplicate user ids in the list, the
        // last one wins.
        occupantsMap.clear();
        for (Occupant o : occupants) {
            addOccupant(o);
        }
    }

    public void addOccupant(Occupant occupant) {
        occupantsMap.put(occupant.getUserId(), occupant);
    }

    public void removeOccupant(Occupant occupant) {
        occupantsMap.remove(occupant.getUserId());
    }

    public boolean contains(Occupant occupant) {
        final Occupant o = this.occupantsMap.get(occupant.getUserId());
        // True only when the same user is present and the roles match, or either role is null, per
        // Occupant.equals.
        return o != null && o.equals(occupant);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}
