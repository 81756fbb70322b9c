/*
 * Checks the REST actions against the local chat server: the room list, a room's chat preview, and
 * creating and listing private groups. Each action reports through a callback that stores its
 * answer in one shared AtomicReference, and errors land there too. execute therefore clears the
 * reference, starts the action and runs the main looper until something arrives. Alice connects
 * before each test and disconnects after it, and she makes the rooms and messages that the actions
 * then read back.
 */
package com.telvator.xmpp_client_wrapper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;
import com.telvator.xmpp_client_wrapper.model.ChatPreview;
import com.telvator.xmpp_client_wrapper.model.ChatPreviewRecord;
import com.telvator.xmpp_client_wrapper.model.MUCRoomEntities;
import com.telvator.xmpp_client_wrapper.model.MUCRoomEntity;
import com.telvator.xmpp_client_wrapper.roomlist.RoomListItem;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.telvator.xmpp_client_wrapper.socialgraph.model.Occupant;
import com.telvator.xmpp_client_wrapper.socialgraph.model.PrivateGroup;
import com.telvator.xmpp_client_wrapper.socialgraph.model.Role;

import chatserver.ChatServer;
import example.AndroidSystem;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestActionsTest {
    private static final String DOMAIN = ChatServer.DOMAIN;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds either a result or a Throwable, and callers tell them apart by type, as the
     * unknown-room preview does.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    /**
     * Shared by every action: an error stored as the answer ends the wait just as a result would.
     */
    private final BaseAction.ErrorCallback errors = new BaseAction.ErrorCallback() {
        @Override
        public void onError(Throwable error) {
            answer.set(error);
        }
    };
    private ChatServer server;
    private Client alice;

    @Before
    public void connect() throws Exception {
        int port = ChatServer.freePort();
        // Only alice is given a login here; the other users named later appear only as group
        // members.
        server = ChatServer.start(port, "alice", "alice-token");
        alice = AndroidSystem.connectedClient(port, "alice", "alice-token", "Alice");
    }

    @After
    public void disconnect() {
        try {
            // Inside try so the server is stopped even if disconnecting throws.
            alice.disconnect();
        } finally {
            server.stop();
        }
    }

    /** Runs the action and waits on the main looper for its answer, a result or an error. */
    private <T> T execute(BaseAction action) throws Exception {
        // Cleared first, because a value left by the previous action would end the wait at once.
        answer.set(null);
        action.execute();
        AndroidSystem.waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        @SuppressWarnings("unchecked")
        T result = (T) answer.get();
        return result;
    }

    private MUCRoomEntities rooms(boolean privateRoom) throws Exception {
        // The boolean picks the private service over the public one: false lists the conference
        // room below and true the friends room.
        return execute(new RoomListRetriever(context, "localhost", DOMAIN, privateRoom, errors,
                new RoomListRetriever.RoomListResultCallback() {
                    @Override
                    public void onResultReceived(MUCRoomEntities entities) {
                        answer.set(entities);
                    }
                }));
    }

    private Object preview(String room) throws Exception {
        // Returns Object because the answer may be a ChatPreview or a Throwable; the room is given
        // by its short name.
        return execute(new ChatPreviewRetriever(context, "localhost", errors, "game", room,
                new ChatPreviewRetriever.ChatPreviewResultCallback() {
                    @Override
                    public void onResultReceived(ChatPreview messages) {
                        answer.set(messages);
                    }
                }));
    }

    private List<PrivateGroup> groupsOf(String user) throws Exception {
        return execute(new PrivateGroupChatsRetriever(context, "localhost", user, errors,
                new PrivateGroupChatsRetriever.PrivateGroupsResultCallback() {
                    @Override
                    public void onResultReceived(List<PrivateGroup> privateGroups) {
                        answer.set(privateGroups);
                    }
                }));
    }

    @Test
    public void roomListsNameTheRoomsOfEachService() throws Exception {
        // The subject set here is what the room list reports and what RoomListItem shows as the
        // display name.
        alice.getOrCreateMultiUserChatSession("lobby@conference." + DOMAIN, false)
                .getMultiUserChat().changeSubject("The lobby");
        // Created with true, so it belongs to the private service and must not appear in the
        // public list.
        alice.getOrCreateMultiUserChatSession("party@friends." + DOMAIN, true);

        List<MUCRoomEntity> publicRooms = rooms(false).getChatRooms();
        assertEquals(1, publicRooms.size());
        // The item's identifier is the full room name and its display name the subject.
        RoomListItem lobby = RoomListItem.fromMUCRoomEntity(publicRooms.get(0), false);
        assertEquals("lobby@conference." + DOMAIN, lobby.getIdentifier());
        assertEquals("The lobby", lobby.getDisplayName());

        List<MUCRoomEntity> privateRooms = rooms(true).getChatRooms();
        assertEquals(1, privateRooms.size());
        assertEquals("party@friends." + DOMAIN, privateRooms.get(0).getRoomName());
    }

    @Test
    public void aPreviewGivesTheRoomsLastMessagesAndAnUnknownRoomAnError() throws Exception {
        final MUChatSession lobby = alice.getOrCreateMultiUserChatSession("lobby@conference." + DOMAIN, false);
        lobby.sendMessage("first");
        lobby.sendMessage("second");
        // Waiting until both messages are back in the session makes sure they have passed through
        // the server before the preview asks for them.
        AndroidSystem.waitFor("both messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lobby.getMessages().size() == 2;
            }
        });

        // Records come oldest first, and each names the sender both by room nickname and by real
        // address, which begins with alice's bare address.
        List<ChatPreviewRecord> records = ((ChatPreview) preview("lobby")).getChatPreviewRecords();
        assertEquals(2, records.size());
        assertEquals("first", records.get(0).getBody());
        assertEquals("second", records.get(1).getBody());
        assertEquals("Alice", records.get(1).getFromNickname());
        assertTrue(records.get(1).getFromRealJID().startsWith("alice@" + DOMAIN));
        assertEquals("lobby@conference." + DOMAIN, records.get(1).getRoomJID());

        // An unknown room answers through the error callback, and execute hands the Throwable back
        // as the answer.
        assertTrue(preview("nowhere") instanceof Throwable);
    }

    @Test
    public void aCreatedPrivateGroupIsListedForItsOccupantsOnly() throws Exception {
        PrivateGroup group = new PrivateGroup();
        group.setSubject("Team");
        // Alice is given the OWNER role, while Bob is added with only a name.
        group.setOccupants(Arrays.asList(new Occupant("alice", Role.OWNER), new Occupant("Bob")));

        PrivateGroup created = execute(new PrivateGroupChatsCreator(context, "localhost", errors,
                new PrivateGroupChatsCreator.PrivateGroupCreatedCallback() {
                    @Override
                    public void onPrivateGroupCreated(PrivateGroup privateGroup) {
                        answer.set(privateGroup);
                    }
                }, group));
        // The id is assigned on creation, so it is known only from the created group.
        assertNotNull(created.getId());
        // contains compares occupants by value, since a new Occupant is passed in.
        assertTrue(created.contains(new Occupant("alice", Role.OWNER)));

        // A member finds the group by id and subject, while carol, who is outside it, gets an
        // empty list rather than an error.
        List<PrivateGroup> bobsGroups = groupsOf("bob");
        assertEquals(1, bobsGroups.size());
        assertEquals(created.getId(), bobsGroups.get(0).getId());
        assertEquals("Team", bobsGroups.get(0).getSubject());
        assertTrue(groupsOf("carol").isEmpty());
    }
}
