/*
 * Row model for a room list, with no setters. It holds an identifier, a display name, group and
 * privacy flags, and an occupant collection that only the three-argument constructor fills.
 */
package com.telvator.xmpp_client_wrapper.roomlist;

import com.telvator.xmpp_client_wrapper.model.MUCRoomEntity;

import java.util.Collection;

public class RoomListItem {

    private String identifier;
    private String displayName;
    private boolean isGroupChat;
    private boolean isPrivate;
    private Collection<String> occupants;

    public RoomListItem(String identifier, String displayName, boolean isGroupChat, boolean isPrivate) {
        this.identifier = identifier;
        this.displayName = displayName;
        this.isGroupChat = isGroupChat;
        this.isPrivate = isPrivate;
    }

    /**
     * Constructor for private group rows: both flags are forced true and occupants is set. The
     * other constructor leaves occupants null.
     */
    public RoomListItem(String identifier, String displayName, Collection<String> occupants) {
        this(identifier, displayName, true, true);
        this.occupants = occupants;
    }

    public String getIdentifier() {return identifier;}

    public String getDisplayName() {return displayName;}

    public boolean isPrivate() {return isPrivate;}

    public boolean isGroupChat() {return isGroupChat;}

    public Collection<String> getOccupants() { return occupants; }

    ///////////////////////////////////////////////
    //utility creators
    ///////////////////////////////////////////////

    public static RoomListItem fromMUCRoomEntity(MUCRoomEntity entity, boolean isPrivate) {
        // The room name serves as the identifier and the subject as the display name.
        return new RoomListItem(entity.getRoomName(), entity.getSubject(), true, isPrivate);
    }

    public RoomListItem makeCopy(String displayName) {
        // Occupants are not carried over, so getOccupants on the copy returns null.
        return new RoomListItem(identifier, displayName, isGroupChat, isPrivate);
    }

}
