/*
 * Bridges a Unity game to XMPP multi-user chat rooms through one shared instance: static entry
 * points store setup data, start the chat service, connect, join rooms and send group messages.
 * Results go back to Unity as JSON text through UnityPlayer.UnitySendMessage, to the object and
 * method names given in bfgChat_Setup. The code needs this call order: initChat builds the service
 * connection, bfgChat_Setup stores host, port, domain and callback names, bfgChat_Connect logs in,
 * and only then do bfgChat_JoinRoom and bfgChat_SendMessage work. Joined rooms are kept in a list
 * used as a stack whose last entry is the current room. Listeners handed to the service report
 * authentication and incoming room messages back to Unity.
 */
package com.telvator.bfgunityandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;
import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;
import com.telvator.xmpp_client_wrapper.model.ConnectionDetails;
import com.telvator.xmpp_client_wrapper.model.LoginDetails;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.telvator.xmpp_client_wrapper.service.ClientService;
import com.telvator.xmpp_client_wrapper.service.ClientServiceConnection;
import com.telvator.xmpp_client_wrapper.service.ClientServiceListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All state sits in the single instance returned by getInstance; the static entry points and the
 * listener objects all reach it through that call, so they share one set of setup, login and room
 * data.
 */
public class bfgChatUnityWrapper
{
	bfgChatUnityWrapper() {}
	
	private static bfgChatUnityWrapper sInstance = null;
	private static String TAG = "BFG-CHAT-UNITY-WRAPPER";
	
	/**
	 * Creates the instance on first call and returns that same object afterwards, so data stored
	 * by bfgChat_Setup is what Connect and the message formatter later read.
	 */
	public static bfgChatUnityWrapper getInstance()
	{
		if(sInstance == null) {
			sInstance = new bfgChatUnityWrapper();
		}
		return sInstance;
	}
	
	/**
	 * Must run before bfgChat_Connect, because Connect gets its client from the connection object
	 * created here. The listener bundle passes this instance's connection, chat-manager and
	 * service listeners to the service connection, which is how authentication and room events get
	 * back to Unity.
	 */
	public static void initChat(Context context)
	{
		Log.d(TAG, "XMPP -- Initializing chat service");
		bfgChatUnityWrapper inst = getInstance();
		inst.activityContext = context;
			
		AppListenerBundle appListenerBundle = new AppListenerBundle();
		appListenerBundle.setConnectionListener(inst.connectionListener);
		appListenerBundle.setChatManagerListener(inst.chatManagerListener);
		appListenerBundle.setClientServiceListener(inst.clientServiceListener);
	
		inst.activityContext.startService(new Intent(inst.activityContext, ClientService.class));
		// The cast requires the given context to be an Activity; any other Context throws
		// ClassCastException here, after the service has already been started.
		inst.connState.conn = new ClientServiceConnection((Activity)inst.activityContext, appListenerBundle);
		inst.connState.conn.start();
	}

	/**
	 * Tears down in a set order: it leaves the rooms first, then clears the stack, then
	 * disconnects the client and stops the service connection. A NotConnectedException while
	 * leaving one room is logged and the loop goes on to the next room.
	 */
	public static void shutdownChat()
	{
		Log.d(TAG, "XMPP -- Instructed to shutdown the chat service.  Terminating all connections");

		bfgChatUnityWrapper inst = getInstance();		
		ChatSession curr;
		for(int i = 0; i < inst.connState.sessionStack.size(); i++) {
			curr = inst.connState.sessionStack.get(i);
			if(curr.chatSession != null) {
				try {
					curr.chatSession.getMultiUserChat().leave();
				} catch (SmackException.NotConnectedException e) {
					Log.d(TAG, "XMPP -- Shutting down room connection, but was not connected (network error?)");
				}
			}
		}
		// Cleared only after the loop, so the indexes used while leaving rooms stay valid.
		inst.connState.sessionStack.clear();
		
		if(inst.connState.conn != null) {
			if(inst.connState.conn.getClient() != null) {
				inst.connState.conn.getClient().disconnect();
			}
			
			inst.connState.conn.stop();
		}
		// With the context dropped, initChat has to run again before the service is used.
		inst.activityContext = null;
	}
	
	/**
	 * Must run before bfgChat_Connect: Connect reads the domain and port stored here, and every
	 * callback to Unity uses these object and method names. systemUserName is the nickname shown
	 * for room messages that have no sender nickname.
	 */
	public static void bfgChat_Setup(
		String host,
		String port,
		String domain,
		String systemUserName,
		String rootObjectName,
		String connectFuncName,
		String roomFuncName,
		String msgRecvFuncName
	) 
	{
		Log.d(TAG, "XMPP -- Setting up chat");

		bfgChatUnityWrapper inst = getInstance();
		inst.callbacks.callbackObjectName = rootObjectName; 
		inst.callbacks.connectCallbackName = connectFuncName;
		inst.callbacks.roomCallbackName = roomFuncName;
		inst.callbacks.messageCallbackName = msgRecvFuncName;
		inst.callbacks.systemUserName = systemUserName;
		inst.connData.host = host;
		// A port that is not a number throws NumberFormatException here. The callback names and
		// host are already stored by then, but the old port and domain are kept.
		inst.connData.port = Integer.parseInt(port);
		inst.connData.domain = domain;
		
	}
	
	/**
	 * Stores the login values and connects at once. Success is not reported here; the connection
	 * listener reports it later, when authentication completes.
	 */
	public static void bfgChat_Connect(
		String raveId,
		String authToken,
		String gameName
	) 
	{
		Log.d(TAG, "XMPP -- Starting connection process...");

		bfgChatUnityWrapper inst = getInstance();
		inst.authData.raveId = raveId;
		inst.authData.authToken = authToken;
		inst.authData.gameName = gameName;
		inst.Connect(inst.connState, inst.connData, inst.authData);
	}
	
	public static void bfgChat_JoinRoom(String jid, String nickname)
	{		
		Log.d(TAG, "XMPP -- joining room :: " + jid);

		bfgChatUnityWrapper inst = getInstance();
		String JID = jid + "@conference." + inst.connData.domain;
		String UID = JID + "/" + nickname;
		
		if (inst.connState.conn != null && inst.connState.conn.getClient() != null) {
			Client client = inst.connState.conn.getClient();
			
			// A room already joined under the same nickname is not joined again. It is swapped to
			// the top of the stack and reported to Unity as joined. The same room under a
			// different nickname fails the UID match and is joined as a separate entry.
			if(!inst.connState.sessionStack.isEmpty()) {
				for(int i = 0; i < inst.connState.sessionStack.size(); i++) {
					ChatSession s = inst.connState.sessionStack.get(i);				
					if(s.chatSession != null && JID.equals(s.JIDRoomName) && UID.equals(s.UID)) {
						Log.w(TAG, "XMPP -- Attempted to join the same room under the same nickname.  Making this room current");
						inst.connState.MakeRoomAtIndexCurrent(i);
						getInstance().IssueJoinRoomCallbackToUnity(JID);
						return;
					}
				}
			}

			MUChatSession rawSession;
			try {
				rawSession = client.getOrCreateMultiUserChatSession(JID, false);
				// A null session returns before anything is added to the stack, and no callback is
				// sent to Unity.
				if(rawSession == null) {
					Log.e(TAG, "XMPP -- Attempt to join MultiUserChat room failed :: Unable to initiate multiuserchatsession.");
					return;
				}
								
				// Added before join so that, while join runs, the new entry is the top of the
				// stack.
				inst.connState.sessionStack.add(new ChatSession(rawSession, JID, UID));
				rawSession.getMultiUserChat().join(nickname);
				rawSession.getMultiUserChat().changeAvailabilityStatus("Here!", Presence.Mode.available);
			} catch (SmackException.NotConnectedException | SmackException.NoResponseException
					| XMPPException.XMPPErrorException e) {				
				Log.e(TAG, "XMPP -- Attempt to join MultiUserChat room failed :: " + e.getMessage());
				// The session added above is current; the failed join takes it off the stack
				inst.connState.sessionStack.remove(inst.connState.GetCurrentChatSession());
				return;
			}
			
			// Every room shares one message handler, which works out the source room from the
			// sender address.
			rawSession.getMultiUserChat().addMessageListener(inst.messageReceivedHandler);
			inst.connState.conn.getClient().getConnection().addPacketInterceptor(inst.packetInterceptorHandler, null);
			inst.connState.conn.getClient().getConnection().addSyncStanzaListener(inst.packetInterceptorHandler, null);
			
			// Unity receives the full room JID, not the short name it passed in.
			getInstance().IssueJoinRoomCallbackToUnity(JID);
		}
		else {
			Log.e(TAG, "XMPP -- Unable to join room, connection was invalid");
		}
	}
	
	/**
	 * Sends only to the current room, the last entry on the stack. An empty stack is logged and
	 * nothing is sent; a lost connection is logged and Unity gets no callback either way.
	 */
	public static void bfgChat_SendMessage(String text) {
		Log.d(TAG, "XMPP -- Sending chat message");

		bfgChatUnityWrapper inst = getInstance();
		if (inst.connState.sessionStack.isEmpty()) {
			Log.e(TAG, "XMPP -- Attempted to send a message on a null chat session");
		} else {
			try {
				ChatSession currSession = inst.connState.GetCurrentChatSession();
				Message msg = currSession.chatSession.getMultiUserChat().createMessage();
				msg.setType(Message.Type.groupchat);
				msg.setBody(text);
				// Sent as a groupchat message addressed to the room JID, not to any one member.
				msg.setTo(currSession.JIDRoomName);
				currSession.chatSession.getMultiUserChat().sendMessage(msg);
			} catch (SmackException.NotConnectedException e) {
				Log.e(TAG, "XMPP -- SendMessage() failed: " + e.getMessage());			
			}
		}
	}
	
	//=========================================================================================
	
	private void Connect(ConnectionState connState, ConnectionData connData, AuthInfo authData)
	{
		Log.d(TAG, "XMPP -- Attempting to connect");	

		// Needs initChat to have run first, because the client comes from connState.conn. Only
		// errors from building the SSL context are caught here, and those are reported to Unity as
		// "Login error".
		try {
			SSLContext sslContext;
			if (connData.domain.contains("xmpp-test.example")) {
				sslContext = Insecure_GetTrustAllSSLContext();
			}
			else {
				sslContext = SSLContext.getInstance("TLS");
				// Passing null key managers, trust managers and random source makes the JSSE
				// provider use its default ones.
				sslContext.init(null, null, null);
			}

			Client client = connState.conn.getClient();
			client.init(
				new ConnectionDetails(connData.host, connData.port, connData.domain, authData.authToken),
				"Guest",
					sslContext
			);
			
			client.connect(new LoginDetails(authData.raveId, authData.authToken, ""));
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			Log.e(TAG, "XMPP -- XMPP LOGIN ERROR :: " + e.getMessage());
			this.IssueConnectionCallbackToUnity("Login error");
		}
	}
	
	private static SSLContext Insecure_GetTrustAllSSLContext() throws NoSuchAlgorithmException, KeyManagementException {		
		Log.e(TAG, "XMPP -- XMPP Creating a DUMMY SSL CONTEXT -- DO NOT SHIP THIS!!!!  ALL CERTS WILL BE ACCEPTED");
		
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {			
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
		
		context.init(null, new TrustManager[]{tm}, null);
		
		return context;
	}
	
	/**
	 * Writes the shared instance's context even when called on another instance.
	 */
	public void SetContext(Context context) {
		getInstance().activityContext = context;
	}
	
	//================================= Unity Callback Issuers ==============================================================
	
	private void IssueConnectionCallbackToUnity() {
		// An empty error string is how Unity is told the connection succeeded.
		IssueConnectionCallbackToUnity("");
	}
	
	private void IssueConnectionCallbackToUnity(String errorMsg) {
		String host = connData.host;
		// Example: host "chat.example" with error "Login error" gives { "host": "chat.example",
		// "error": "Login error" }.
		String jsonResponse = "{ \"host\": \"" + host + "\", \"error\": \"" + errorMsg + "\" }";
		UnityPlayer.UnitySendMessage(callbacks.callbackObjectName, callbacks.connectCallbackName, jsonResponse);
	}
	
	private void IssueJoinRoomCallbackToUnity(String joinedRoom) {
		IssueRoomCallbackToUnity(joinedRoom, "Joined");
	}
	
	@SuppressWarnings("unused")
	private void IssueLeaveRoomCallbackToUnity(String leftRoom) {
		IssueRoomCallbackToUnity(leftRoom, "Left");
	}
	
	private void IssueRoomCallbackToUnity(String roomName, String direction) {		
		String jsonResponse = "{\"direction\":\"" + direction + "\", \"roomName\":\"" + roomName + "\"}";
		UnityPlayer.UnitySendMessage(callbacks.callbackObjectName, callbacks.roomCallbackName, jsonResponse);
	}
	
	private void IssueMessageReceivedCallbackToUnity(String jsonMessage) {
		UnityPlayer.UnitySendMessage(callbacks.callbackObjectName, callbacks.messageCallbackName, jsonMessage);
	}
	
	//================================= Utility Functions ==============================================================
	
	private static String TimestampFromMessage(Message msg) {
		// Stays empty if the stanza cannot be parsed, so Unity then gets an empty timestamp.
		String ret = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The stanza is turned back into XML text and parsed again, so that its delay element
			// can be read.
			InputSource is = new InputSource(new StringReader(msg.toString()));
			Document doc = builder.parse(is);
			NodeList nodes = doc.getElementsByTagName("delay");
			// The stamp of the first delay element is returned as is. With no delay element, the
			// device's current time is formatted in the default locale's date-time style, so the
			// two cases give strings in different formats.
			if(nodes.getLength() > 0) {
				Node delayNode = nodes.item(0);
				Node stampNode = delayNode.getAttributes().getNamedItem("stamp");
				ret = stampNode.getNodeValue();
			}
			else {
				ret = DateFormat.getDateTimeInstance().format(new Date());
			}
			
		} catch (ParserConfigurationException | IOException | SAXException e) {
			Log.e(TAG, "Error extracting timestamp from incoming XMPP message.  Error: " + e.getMessage());
		}
		return ret;
	}
	
	// Escapes a value for use inside a JSON string literal; null stays null
	private static String EscapeJsonString(String value) {
		if (value == null)
			return null;
		// JSONObject.quote adds surrounding quotes and escapes the contents; the substring removes
		// only those outer quotes. Example: He said "hi" becomes He said \"hi\".
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	private static String FormatMessageJSONToUnity(Message message) {
		bfgChatUnityWrapper inst = getInstance();
		
		String nickname = inst.callbacks.systemUserName;
		
		int slashIdx = message.getFrom().indexOf('/');
		if(slashIdx > -1) {
			String possibleNickname = message.getFrom().substring(slashIdx+1, message.getFrom().length());
			if(!possibleNickname.isEmpty())
				nickname = possibleNickname;
		}
		
		String timestamp = TimestampFromMessage(message);
		
		// The room the message came from, under this user's nickname there
		String roomName = inst.connState.GetCurrentChatSession().UID;
		// If no room matches, the current room's UID is kept. If several match, the last one in
		// the stack wins. The trailing slash stops a room JID from matching a longer JID that
		// merely begins with the same text.
		for(int i = 0; i < inst.connState.sessionStack.size(); i++) {
			ChatSession s = inst.connState.sessionStack.get(i);
			if(message.getFrom().startsWith(s.JIDRoomName + "/")) {
				roomName = s.UID;
			}
		}
		
		// A message without a body gives EscapeJsonString null, and string concatenation turns
		// that into the text null inside the quotes.
		return "{"+
			"\"body\":\"" + EscapeJsonString(message.getBody()) + "\", " +
			"\"nickname\":\""+EscapeJsonString(nickname)+"\", " +
			"\"timestamp\":\""+timestamp+"\", " +
			"\"roomName\":\"" + roomName +"\"}";
	}
	
	//================================= Internal State / Connection Info ============================================
	
	private Context activityContext;
	
	/**
	 * Filled by bfgChat_Setup; the three callback names are the Unity methods that receive the
	 * connect, room and message JSON.
	 */
	private class UnitySetupData
	{
		private String callbackObjectName;
		private String connectCallbackName;
		private String roomCallbackName;
		private String messageCallbackName;
		private String systemUserName;
	}
	
	private UnitySetupData callbacks = new UnitySetupData();
	private ConnectionData connData = new ConnectionData();
	private AuthInfo authData = new AuthInfo();
	private ConnectionState connState = new ConnectionState();
	
	private class ConnectionData
	{
		private String host;
		private int port;
		private String domain;
	}
	
	private class AuthInfo
	{
		private String raveId;
		private String authToken;
		private String gameName;
	}
	
	/**
	 * JIDRoomName is the room's full JID; UID is that JID followed by this user's nickname in the
	 * room. The pair is the key used to spot a repeat join.
	 */
	private static class ChatSession
	{
		public MUChatSession chatSession;
		public String JIDRoomName;
		public String UID;
		
		public ChatSession(MUChatSession _chatSession, String _JID, String _UID) {
			this.chatSession = _chatSession;
			this.JIDRoomName = _JID;
			this.UID = _UID;
		}
	}
	
	/**
	 * sessionStack keeps joined rooms in join order, except when a repeat join swaps a room to the
	 * end. The last entry is the current room.
	 */
	private class ConnectionState
	{
		public ClientServiceConnection conn;
		public SSLContext sslCtx;
		public List<ChatSession> sessionStack = new ArrayList<ChatSession>();
		
		/**
		 * Swaps rather than moves. Example: stack [A,B,C] with idx 0 becomes [C,B,A], so the old
		 * top takes the chosen room's slot.
		 */
		public void MakeRoomAtIndexCurrent(int idx)
		{
			ChatSession tmp = sessionStack.get(sessionStack.size()-1);
			sessionStack.set(sessionStack.size()-1, sessionStack.get(idx));
			sessionStack.set(idx, tmp);
		}
		
		public ChatSession GetCurrentChatSession()
		{
			// Returns null on an empty stack, so callers that read fields from it need at least
			// one joined room.
			return sessionStack.size() > 0 ? sessionStack.get(sessionStack.size()-1) : null;
		}
	}
		
	// ============================================= Chat Handlers/Listeners ===========================
	
	private final ClientServiceListener clientServiceListener = new ClientServiceListener(){

		@Override
		public void onServiceConnected(ClientServiceConnection conn) {
			Log.d(TAG, "XMPP -- Service Connected");
		}

		@Override
		public void onBeforeServiceDisconnected(ClientServiceConnection conn) {
			Log.d(TAG, "XMPP -- Service Disconnected");
		}
	};
	
	/**
	 * One-to-one chats are only logged; the listener attached to them discards their messages, so
	 * only room messages reach Unity.
	 */
	private final ChatManagerListener chatManagerListener = new ChatManagerListener() {
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			Log.d(TAG, "XMPP -- Chat Manager Listener - chatCreated");
			if(!createdLocally){
				Log.d(TAG, "XMPP -- chatCreated remotely");
			}

			chat.addMessageListener(new ChatMessageListener(){

				@Override
				public void processMessage(Chat chat, Message message) {
					return;
				}
			});
		}
	};

	private final MessageListener messageReceivedHandler = new MessageListener() {
		@Override
		public void processMessage(final Message message) {
			Log.d(TAG, "XMPP -- Message received");
			// Each room message is formatted into the JSON message shape and passed to Unity's
			// message callback unchanged.
			getInstance().IssueMessageReceivedCallbackToUnity(FormatMessageJSONToUnity(message));
		}
	};
	
	private final StanzaListener packetInterceptorHandler = new StanzaListener()
	{
		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
		}
	};
	
	/**
	 * Only authentication is reported to Unity, with an empty error string. Closed connections and
	 * reconnect results are only logged, so Unity gets no callback when the link drops.
	 */
	private final ConnectionListener connectionListener = new AbstractConnectionListener() {
		@Override
		public void authenticated(final XMPPConnection connection, final boolean resumed) {
			Log.d(TAG, "XMPP -- Authenticated");
			getInstance().IssueConnectionCallbackToUnity();
		}
		
		@Override
		public void connectionClosed() {
			Log.d(TAG, "XMPP Connection closed");
			onConnectionTerminated(null);
		}
		
		@Override
		public void connectionClosedOnError(final Exception error) {
			Log.e(TAG, "XMPP -- Connection closed with error :: " + error.getMessage());
			onConnectionTerminated(error);
		}

		private void onConnectionTerminated(final Exception exception){
			Log.d(TAG, "XMPP -- Connection terminated.  Reason :: " + (exception == null ? null : exception.getMessage()));
		}
		
		@Override
		public void reconnectionSuccessful() {
			Log.d(TAG, "XMPP -- Reconnect was successful");
		}
		
		@Override
		public void reconnectionFailed(final Exception error) {
			Log.e(TAG, "XMPP -- Reconnect failed");
		}

	};
}
