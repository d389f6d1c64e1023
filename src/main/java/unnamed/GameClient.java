/*
 * Keeps one client session with a game server: it builds numbered text commands, posts them over
 * HTTP, and runs a thread that reads the replies and updates shared static state. Outgoing
 * commands pass through sendWithTimeout or its siblings to writeMessage, which either adds them to
 * batchBuffer while inGameBatch is set or posts them at once; the reply text is split on '~' into
 * messageQueue. The run loop takes each reply from readPacket, cancels the timeout timer for that
 * sequence, applies the reply code to roomId, tableId, gameState, playerTable, tables and
 * relations, and tells Main. It then calls handleCommand, so a multi-step command can send its
 * next batch. connectLogin or connectGame must run before any reply is read, since they set
 * connected and start the thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * Acts both as the reader thread and as the DataListener whose onResult receives timer payloads.
 * Nearly all state is static, so every instance shares one session, while the sequence counter
 * belongs to the instance.
 */
public class GameClient extends Thread implements DataListener {

        // Threading & state flags
        public static boolean enabled = true;
        /**
         * The run loop checks this before each pass and exits once it is true.
         */
        public static boolean stopped = false;

        /**
         * Filled by enqueueResponses and drained head-first by readPacket. Both lock the vector
         * itself, so the posting thread and the reader thread can use it together. Each entry
         * begins with a four-digit sequence.
         */
        public static final Vector messageQueue = new Vector();  // Inbound messages
        /**
         * Makes sure the thread is started only once by connectLogin or connectGame; Thread.start
         * may be called only once on an instance.
         */
        private static boolean threadStarted = false;

        // Sequence/correlation ID (1000-1899)
        private int sequenceNumber = 1000;

        // Pending response timers keyed by sequence string
        private static final Hashtable pendingTimers = new Hashtable();
        /**
         * Milliseconds before a command sent by sendWithTimeout counts as unanswered; its timer
         * then leads onResult to drop the session.
         */
        public static int timeoutMs = 30000;
        private static Main mainApp = null;

        /**
         * Index into stateNames. The run loop sets 1 waiting, 2 seated, 3 hand raised, 4 started
         * and 6 spectating; -1 means no state yet. rebuildState and readPacket branch on it.
         */
        public static int gameState = -1;
        /**
         * True between a connect call and closeConnection. The run loop reads replies and
         * readPacket polls only while it is set.
         */
        public static boolean connected = false;

        public static String userId = "";
        public static String serverId = "";
        public static String serverHost = "";
        public static String serverPort = "";
        public static String serverAddress = "";
        public static String roomId = "";
        public static String tableId = "";
        public static String seatNumber = "";

        public static String messageSender = "";
        public static String messageRecipient = "";
        public static long lastTimeStamp = -1L;

    // The room's players and tables
    public static Hashtable playerTable = new Hashtable();
        /**
         * Table state of the current room. It is rebuilt from 9011, 9014 and 9021 replies, patched
         * seat by seat on 9082, and set to null when a 9009 or 9027 reply changes the room.
         */
        public static BaseTable tables = null;
        /**
         * Labels indexed by gameState.
         */
        public static final String[] stateNames = new String[]{
            "\u521d\u59cb", // initial
            "\u7b49\u5f85", // waiting
            "\u5750\u4e0b", // seated
            "\u4e3e\u624b", // raise hand
            "\u5f00\u59cb", // start
            "\u65ad\u7ebf", // disconnected
            "\u89c2\u6218"  // spectating
        };
        /**
         * Labels for relation codes; the first two match the values kept in relations.
         */
        public static final String[] relationNames = new String[]{
            "\u670b\u53cb", // friend
            "\u4e0d\u6b22\u8fce\u7684\u4eba", // not welcome
            "\u5bc6\u53cb"  // close friend
        };

    // Socket I/O and parsed command state
    private static StreamConnection socketConnection = null;
    private static InputStream socketInput = null;
    private static OutputStream spareOutput = null;
    private static StreamConnection socketConn = null;
    private static InputStream socketIn = null;
    private static OutputStream socketOut = null;
        public static String currentCommand = "";
        private static Hashtable commandParams = null;

    // Relations to other users by id: "0" friend, "1" not welcome
    public static Hashtable relations = new Hashtable();
        private static final Random random = new Random();
        public static final Vector unreadMessages = new Vector();
        /**
         * Starts true. The connect calls clear it and setClosing sets it, and setClosing cancels
         * the pending timers only when it sets it to true.
         */
        public static boolean closing = true;
        /**
         * Idle time in milliseconds after which readPacket posts a 5031 poll; readPacket sets it
         * anew on every waiting pass.
         */
        public static int timeoutThreshold = 5000;

        // HTTP flags
        public static boolean httpBusy = false;
        /**
         * Set by the connect calls and cleared by a 9008 reply; a 9043 reply ends the session only
         * while this is false.
         */
        public static boolean loggedIn = false;
        /**
         * Time of the latest lobby or game POST, stamped both before and after each exchange;
         * readPacket measures idle time from it.
         */
        public static long lastRequestTime = 0L;

        // HTTP command batching (buffer and flag)
        public static boolean inGameBatch = false;
        /**
         * Holds sequence-prefixed commands joined by '~' while inGameBatch is set; flushBatch
         * posts it as one request and empties it.
         */
        public static String batchBuffer = "";

        public static String nickName = "";
        public static int gender;
        public static int avatar;

        /**
         * The Main instance goes into a static field, so the owner of the most recently built
         * client receives every event.
         */
        public GameClient(Main main) {
            super();
            mainApp = main;
        }



        /**
         * Restores the session after a break: a started game (gameState 4) is resumed with
         * restart_game, and anything else with rebuilt. currentCommand is blanked first so that
         * handleCommand treats the call as new. The equals check keeps a flow that is already
         * running from being started again.
         */
        public void rebuildState() {
            if (gameState == 4) {
                if (!currentCommand.equals("restart_game")) {
                    currentCommand = "";
                    handleCommand("restart_game", null, new Hashtable());
                }
            } else {
                if (!currentCommand.equals("rebuilt")) {
                    currentCommand = "";
                    handleCommand("rebuilt", null, null);
                }
            }
        }
        /**
         * Runs multi-step flows as a small state machine keyed by currentCommand. A call with a
         * command name while currentCommand is empty starts that flow and sends its opening
         * requests. The run loop then calls again with a null command and each reply code, and the
         * block whose name matches currentCommand reacts to it. Clearing currentCommand and
         * commandParams ends the flow. While another flow runs, a new command name sends nothing,
         * though its block still sees the code.
         */
        public void handleCommand(String command, String response, Hashtable params) {
            // A null map keeps the map from an earlier call. Flows that read "r", "t" or "p"
            // therefore need a map passed when they start.
            if (params != null) commandParams = params;
            if (command == null) command = "";
            // Defaulting to -1 lets Integer.parseInt succeed on a call that only starts a flow; -1
            // matches no case.
            if (response == null) response = "-1";

            // Rebuild session
            if (command.equals("rebuilt") || currentCommand.equals("rebuilt")) {
                // A rebuild logs in again first; the replies arrive later through the run loop.
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    connectLogin();
                }
                // Trace: the login answers 9008, which sends the room batch. A 9010 then sits down
                // again at the saved table and seat, and a 9015 raises the hand again if gameState
                // was 3. A 9016, 9019 or 9020, or a missing seat or raised hand, ends the flow
                // with an event for Main.
                switch (Integer.parseInt(response)) {
                    case 9008: // ready - room join etc
                        // Setting inGameBatch before the sends makes them collect in batchBuffer;
                        // flushBatch then posts all four in one request.
                        inGameBatch = true;
                        sendRoomJoin(roomId);
                        sendRelationsRequest();
                        sendSettingsRequest();
                        sendRoomEnter(roomId);
                        flushBatch();
                        break;
                    case 9010:
                        // Reattempt sit down if we have seat info
                        if (tableId != null && !tableId.equals("") && seatNumber != null && !seatNumber.equals("")) {
                            // currentCommand stays rebuilt here, so the next reply code continues
                            // this flow.
                            sendSitDownRequest(tableId, seatNumber, false);
                        } else {
                            mainApp.handleServerEvent(1006, null);
                            currentCommand = "";
                            commandParams = null;
                        }
                        break;
                    case 9015: // seated - resume the raised hand
                       if (gameState == 3) {
                            sendRaiseHand();
                        } else {
                            mainApp.handleServerEvent(1006, null);
                            currentCommand = "";
                            commandParams = null;
                        }
                        break;
                    case 9016: // 座位已经被占用
                        mainApp.handleServerEvent(1007, new QueryString("1007?m=\u5ea7\u4f4d\u5df2\u7ecf\u88ab\u5360\u7528"));
                        currentCommand = "";
                        commandParams = null;
                        break;
                    case 9020: // 举手失败
                       mainApp.handleServerEvent(1007, new QueryString("1007?m=举手失败"));
                        currentCommand = "";
                        commandParams = null;
                        break;
                    case 9019:
                        mainApp.handleServerEvent(1006, null);
                        currentCommand = "";
                        commandParams = null;
                        break;
                    default:

                        break;
                }
            }

            // Entering a room needs an "r" entry in the params passed with the command.
            if (command.equals("getInRoom") || currentCommand.equals("getInRoom")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    // Enter room batch
                    inGameBatch = true;
                    // inGameBatch is already set, so the 5004 login line becomes the first entry
                    // of the batch rather than a request of its own.
                    connectLogin();
                    String room = (String) commandParams.get("r");
                    sendRoomJoin(room);
                    sendRelationsRequest();
                    sendSettingsRequest();
                    sendRoomEnter(room);
                    sendRoomInfo(room);
                    sendProfileRequest();
                    flushBatch();
                }
                // 9011 or 9014, the table data of the room, marks the entry as done and raises
                // event 1003.
                switch (Integer.parseInt(response)) {
                    case 9011:
                    case 9014:
                       mainApp.handleServerEvent(1003, null);
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }

            // Takes "r", "t", "p" and "n" from the params; the "p" value is passed as the seat
            // argument.
            if (command.equals("sitDown") || currentCommand.equals("sitDown")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    String room = (String) commandParams.get("r");
                    String table = (String) commandParams.get("t");
                    String pass = (String) commandParams.get("p");
                    String nameParam = (String) commandParams.get("n");
                    boolean flag = true;
                    // The flag sent as c is false only when "n" is "0". For example, n=0 gives
                    // c=0, and a missing n gives c=1.
                    if (nameParam != null) flag = !nameParam.equals("0");
                    currentCommand = command;
                    inGameBatch = true;
                    // sendSitDownRequest reads the static roomId, not the "r" value, and sends
                    // nothing while roomId is empty; the table request that follows still goes
                    // out.
                    sendSitDownRequest(table, pass, flag);
                    sendTableRequest(room, table);
                    flushBatch();
                }
                // 9082 is the seat update; the run loop has already patched tables before this
                // block sees it.
                switch (Integer.parseInt(response)) {
                    case 9082:
                    mainApp.handleServerEvent(1004, null);
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }

            // Resumes a started game through connectGame, whose 5018 line is posted at once
            // because no batch is open.
            if (command.equals("restart_game") || currentCommand.equals("restart_game")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    connectGame();
                }
                switch (Integer.parseInt(response)) {
                    // 2010 means the game data arrived: the client announces its return with 2009,
                    // ends the flow and raises event 1008.
                    case 2010:
                        sendBackInGame();
                        currentCommand = "";
                        commandParams = null;
                        mainApp.handleServerEvent(1008, null);
                        break;
                    // 9011 reloads profile, relations, settings, room, players and start data in
                    // one batch.
                    case 9011:
                        inGameBatch = true;
                        sendProfileRequest();
                        sendRelationsRequest();

                        sendSettingsRequest();
                        sendRoomEnter(roomId);
                        sendPlayersRequest(roomId, tableId);

                        sendStartDataRequest(roomId, tableId);
                        flushBatch();
                        break;
                    // The run loop has already copied r, t and p from the 9027 reply, so this
                    // request uses the new roomId.
                    case 9027:
                        sendRoomInfo(roomId);
                        break;
                }
            }

            // Fetches the players and the end-of-game data; 2011 ends the flow.
            if (command.equals("gameenddata") || currentCommand.equals("gameenddata")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    inGameBatch = true;
                    sendPlayersRequest(roomId, tableId);
                    sendEndDataRequest(roomId, tableId);
                    flushBatch();
                }
                switch (Integer.parseInt(response)) {
                    case 2011:
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }

            // Fetches the table, the players and the start data; 2010 ends the flow.
            if (command.equals("gameinidata") || currentCommand.equals("gameinidata")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    inGameBatch = true;
                    sendTableRequest(roomId, tableId);
                    sendPlayersRequest(roomId, tableId);
                    sendStartDataRequest(roomId, tableId);
                    flushBatch();
                }
                switch (Integer.parseInt(response)) {
                    case 2010:
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }

            // Same shape as sitDown: it sends 5012 for the table and seat taken from "t" and "p",
            // and 9082 ends it.
            if (command.equals("standup") || currentCommand.equals("standup")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    String room = (String) commandParams.get("r");
                    String table = (String) commandParams.get("t");
                    String pass = (String) commandParams.get("p");
                    currentCommand = command;
                    inGameBatch = true;
                    sendStandUpRequest(table, pass);
                    sendTableRequest(room, table);
                    flushBatch();
                }
                switch (Integer.parseInt(response)) {
                    case 9082:
                        mainApp.handleServerEvent(1004, null);
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }

            // Raises a hand at the saved table and refreshes that table; 9082 ends the flow.
            if (command.equals("hand") || currentCommand.equals("hand")) {
                if (currentCommand == null || currentCommand.equals("")) {
                    currentCommand = command;
                    inGameBatch = true;
                    sendRaiseHand();
                    sendTableRequest(roomId, tableId);
                    flushBatch();
                }
                switch (Integer.parseInt(response)) {
                    case 9082:
                        mainApp.handleServerEvent(1004, null);
                        currentCommand = "";
                        commandParams = null;
                        break;
                }
            }
        }

        /**
         * Decides whether the player otherId passes a filter given as a query string. It returns
         * false when the own row is missing, and it passes the own row, or any query with a=1,
         * without checks. f=0 drops friends (relation "0"), b=0 drops not-welcome users ("1"), and
         * n=0 drops users with no relation entry. h and l compare field 2 of the other row with
         * field 2 of the own row, shifted by a delta.
         */
        public boolean matchesFilter(String otherId, String query) {
            String[] me = (String[]) playerTable.get(userId);
            if (me == null) {
                return false;
            }
            QueryString qs = new QueryString(query);
            String[] other = (String[]) playerTable.get(otherId);
            // otherId must be a key of playerTable; the first field of a row is the user id.
            if (!other[0].equals(userId) && (qs.getParam("a") == null || !qs.getParam("a").equals("1"))) {
                if (qs.getParam("f") != null && qs.getParam("f").equals("0")) {
                    String st = (String) relations.get(other[0]);
                    if (st != null && st.equals("0")) return false;
                }

                if (qs.getParam("b") != null && qs.getParam("b").equals("0")) {
                    String st = (String) relations.get(other[0]);
                    if (st != null && st.equals("1")) return false;
                }

                if (qs.getParam("n") != null && qs.getParam("n").equals("0")) {
                    String st = (String) relations.get(other[0]);
                    if (st == null) return false;
                }

                // The first character picks the side and the rest is the delta. Example: own field
                // 2 is 10 and h is >5, so the threshold is 15 and a player with 12 is dropped.
                // With h as <5, a player with 16 is dropped.
                String handSpec = qs.getParam("h");
                if (handSpec != null) {
                    String op = handSpec.substring(0, 1);
                    int delta = Integer.parseInt(handSpec.substring(1, handSpec.length()));
                    int threshold = Integer.parseInt(me[2]) + delta;
                    if (op.equals(">")) {
                        if (Integer.parseInt(other[2]) < threshold) return false;
                    } else {
                        if (Integer.parseInt(other[2]) > threshold) return false;
                    }
                }

                // Same test with the delta subtracted: own field 10 and l as >3 give threshold 7,
                // so a player with 6 is dropped.
                String levelSpec = qs.getParam("l");
                if (levelSpec != null) {
                    String op = levelSpec.substring(0, 1);
                    int delta = Integer.parseInt(levelSpec.substring(1, levelSpec.length()));
                    int threshold = Integer.parseInt(me[2]) - delta;
                    if (op.equals(">")) {
                        if (Integer.parseInt(other[2]) < threshold) return false;
                    } else {
                        if (Integer.parseInt(other[2]) > threshold) return false;
                    }
                }
            }
            return true;
        }
        /**
         * Each send below builds a code?key=value line ending in a newline. writeMessage removes
         * that last character, and sendWithTimeout adds a sequence prefix and starts a timeout.
         */
        public void sendProfileRequest() {
            String cmd = "5058?u=" + userId + "\n";
            sendWithTimeout(cmd);
        }

        public void sendMessage(String recipients, String message, boolean flash) {
            String flagStr;
            flagStr = flash ? "1":"0";
            // The avatar number is joined to the text after an underscore, and q carries the flash
            // flag as 1 or 0.
            sendWithTimeout("2012?t=" + recipients + "&m=" + message + "_" + avatar + "&q=" + flagStr + "\n");
        }

        public void sendPlayersRequest(String roomId, String tableId) {
            sendWithTimeout("5017?r=" + roomId + "&t=" + tableId + "\n");
        }

        public void sendStartDataRequest(String roomId, String tableId) {
            sendWithTimeout("5026?r=" + roomId + "&t=" + tableId + "\n");
        }

        public void sendEndDataRequest(String roomId, String tableId) {
            sendWithTimeout("5027?r=" + roomId + "&t=" + tableId + "\n");
        }

        public void sendInvite(String invitee) {
            // Sent under the fixed prefix 9999 with no timer, so no reply is awaited.
            sendWithSequence("5025?u=" + invitee + "&\n", 9999);
        }

        public void sendAskToLeave(String roomId, String tableId, String seatNumber) {
            sendWithTimeout("5023?r=" + roomId + "&t=" + tableId + "&p=" + seatNumber + "&\n");
        }

        public void sendSettingsRequest() {
            sendWithTimeout("5022?u=" + userId + "\n");
        }

        /**
         * The caller supplies the whole code and its parameters; only the newline is added.
         */
        public void sendRaw(String message) {
            sendWithTimeout(message + "\n");
        }

        public void sendRelation(String userId, String relation) {
            sendWithTimeout("5020?u=" + userId + "&t=" + relation + "&\n");
        }

        public void sendRelationsRequest() {
            sendWithTimeout("5019?\n");
        }


        /**
         * o carries the flag as 1 or 0.
         */
        public void sendLeaveGame(boolean flag) {
            String token = "";
            if (flag) {
                token = "2008?o=1\n";
            } else {
                token = "2008?o=0\n";
            }
            sendWithTimeout(token);
        }

        public void sendRaiseHand() {
            sendWithTimeout("5013?\n");
        }

        public void sendSitDownRequest(String tableId, String seatNumber, boolean flag) {
            // Seat changes need the room set by a 9009 or 9027 reply; until then these calls send
            // nothing.
            if (roomId.equals("")) {
                return;
            }
            sendWithTimeout("5011?" + "r=" + roomId + "&t=" + tableId + "&p=" + seatNumber + "&c=" + (flag ? "1":"0") + "&\n");
        }

        public void sendWatch(String tableId, String watcherId) {
            if (roomId.equals("")) {
                return;
            }
            sendWithTimeout("5028?" + "r=" + roomId + "&t=" + tableId + "&p=" + watcherId + "&\n");
        }

        public void sendStandUpRequest(String tableId, String seatNumber) {
            if (roomId.equals("")) {
                return;
            }
            sendWithTimeout("5012?" + "r=" + roomId + "&t=" + tableId + "&p=" + seatNumber + "\n");
        }

        public void sendTableRequest(String roomId, String tableId) {
            sendWithTimeout("5061?r=" + roomId + "&t=" + tableId + "\n");
        }

        public void sendRoomInfo(String room) {
            sendWithTimeout("5010?r=" + room + "\n");
        }

        public void sendRoomEnter(String room) {
            sendWithTimeout("5009?r=" + room + "\n");
        }

        /**
         * setClosing runs while connected is still true, so closeConnection still sends the 5008
         * logout before the timers are cancelled.
         */
        public void closeSession() {
            if (connected) {
                setClosing(true);
                connected = false;
            }
        }

        /**
         * Opens a game connection: it sends 5018 with the user and server port, marks the session
         * live and starts the reader thread on first use.
         */
        public void connectGame() {
            String msg = "5018?u=" + userId + "&p=" + serverPort + "\n";
            if ("http".equals("socket")) {
                if (!closing) {
                    closeSession();
                }
                openSocket(serverHost, serverPort);
                if (socketConn != null) {
                    connected = true;
                    closing = false;
                    if (!threadStarted) {
                        this.start();
                        threadStarted = true;
                    }
                    sendWithTimeout(msg);
                }
            } else {
                // When no batch is open, the reply is queued by writeMessage during this call,
                // before the thread starts, so the thread finds it waiting.
                sendWithTimeout(msg);
                loggedIn = true;
                connected = true;
                closing = false;
                if (!threadStarted) { this.start(); threadStarted = true; }
            }
        }

        public void sendBackInGame() {
            sendWithTimeout("2009?u=" + userId + "\n");
        }

        /**
         * Same steps as connectGame, using the 5004 login command.
         */
        public void connectLogin() {
            String msg = "5004?u=" + userId + "&p=" + serverPort + "\n";
            if ("http".equals("socket")) {
                if (!closing) {
                    closeSession();
                }
                openSocket(serverHost, serverPort);
                if (socketConn != null) {
                    connected = true;
                    closing = false;
                    if (!threadStarted) {
                        this.start();
                        threadStarted = true;
                    }
                    sendWithTimeout(msg);
                }
            } else {
                sendWithTimeout(msg);
                loggedIn = true;
                connected = true;
                closing = false;
                if (!threadStarted) { this.start(); threadStarted = true; }
            }
        }

        /**
         * Sent with the fixed prefix 9999 through sendWithCode, so the text skips the UTF-8
         * repacking in postAndRead and no timer is started.
         */
        public void sendRankingRequest(String game) {
            sendWithCode("5062?g=" + game + "\n", 9999);
        }

        public void sendLost() {
            sendWithCode("2006?p=" + seatNumber + "\n", 9999);
        }

        public void sendAskToStart() {
            sendWithTimeout("2004?\n");
        }

        public void sendStartAnswer(boolean accept) {
            // Takes the absolute value of a random int modulo 10, shows it locally with event
            // 1009, and sends it with the answer as r=1 or r=0.
            int number = Math.abs(random.nextInt()) % 10;
            mainApp.handleServerEvent(1009, new QueryString("1009?n=" + number));
            sendWithTimeout("2005?r=" + (accept ? 1:0) + "&n=" + number + "\n");
        }

        public void sendRoomJoin(String room) {
            sendWithTimeout("5005?r=" + room + "\n");
        }

        /**
         * serverAddress, the host used for game posts, is set to the same host. The port is only
         * sent inside login lines, since game posts go to port 80.
         */
        public void setServer(String key, String host, String port) {
            serverId = key;
            serverHost = host;
            serverPort = port;
           serverAddress = host;
        }

        public String getServerId() {
            return serverId;
        }

        // The lobby and image host: the system property hall.host where it is set, else the coded one.
        public static String host(String coded) {
            String h = System.getProperty("hall.host");
            return h == null ? coded : h;
        }

        // ========================================
        // Login/registration/list requests
        // ========================================

        public String register(String username, String password, String password2, String nick, int sex, int avatar) {
            // Checks the fields in this order: user name, password, the matching confirmation when
            // one is given, nickname, and a chosen sex. It returns the first failing message, and
            // only then posts 5030 to the lobby. An empty return means the account was made
            // (9042); 9041 and any other code give a message.
            String reason = "";
            String result = "";
            if (RecordStoreUtil.containsForbidden(username)) {
                reason = "用户名错误！";
                return reason;
            }

            if (RecordStoreUtil.containsForbidden(password)) {
                reason = "密码错误！";
                return reason;
            }

            // A null password2 skips the confirmation check.
            if (password2 != null && !password.equals(password2)) {
                reason = "两次密码不同！";
                return reason;
            }

            if (RecordStoreUtil.containsForbidden(nick)) {
                reason = "名称错误！";
                return reason;
            }

            // A sex of 0 means none was chosen.
            if (sex == 0) {
                reason = "请选择性别！";
                return reason;
            }

            result = postRequest("5030?u=" + username + "&p=" + password + "&n=" + nick + "&s=" + sex + "&h=" + avatar + "&");
            switch (new QueryString(result).getCode()) {
                case 9041:
                    reason = "用户已存在！";
                    break;
                case 9042:
                    reason = "";
                    break;
                default:
                    reason = "注册失败！";
                    break;
            }

            return reason;
        }

        /**
         * Goes through the sequenced path like other commands; a null password is sent as empty.
         */
        public void sendProfileUpdate(String password, String password2, String nick, int sex, int avatar) {
            if (password == null) {
                password = "";
            }
            sendWithTimeout("5059" + "&u=" + userId + "&p=" + password + "&n=" + nick + "&s=" + sex + "&h=" + avatar + "&");
        }

        /**
         * Returns the raw reply from the lobby for the caller to parse.
         */
        public String requestLogin(String username, String password, String type) {
            String result = "";
            result = postRequest("5001?u=" + username + "&p=" + password + "&t=" + type + "&v=" + "1.4" + "&");
            return result;
        }

        /**
         * Returns the rows of a 9004 reply, each read with the listed keys, an empty vector for
         * 9005, and null for any other code, including one from a failed request.
         */
        public Vector fetchServers(String id) {
            Vector result = null;
            String response = "";
            String[] fields = new String[]{"g", "p", "s", "o", "m", "gn", "st", "dn"};
            response = postRequest("5002?g=" + id + "&");
            QueryString qs = new QueryString(response);
            switch (qs.getCode()) {
                case 9004:
                    result = qs.parseRows(fields);
                    break;
                case 9005:
                    result = new Vector();
                    break;
            default:
                result = null;
                    break;
            }

            return result;
        }

        /**
         * Same pattern for the friend list: rows for 9039, an empty vector for 9040, otherwise
         * null.
         */
        public Vector fetchFriends() {
            Vector result = null;
            String response = "";
            String[] fields = new String[]{"u", "n", "g", "s", "r", "h"};
            response = postRequest("5029?u=" + userId + "" );
            QueryString qs = new QueryString(response);
            switch (qs.getCode()) {
                case 9039:
                    result = qs.parseRows(fields);
                    break;
                case 9040:
                    result = new Vector();
                    break;
            default:
                result = null;
                    break;
            }

            return result;
        }

        /**
         * Same pattern for the rooms of a server: rows for 9006, an empty vector for 9007,
         * otherwise null.
         */
        public Vector fetchRooms(String id) {
            Vector result = null;
            String response = "";
            String[] fields = new String[]{"r", "o", "m", "s", "dn"};
            response = postRequest("5003?s=" + id + "&");
            QueryString qs = new QueryString(response);
            switch (qs.getCode()) {
                case 9006:
                    result = qs.parseRows(fields);
                    break;
                case 9007:
                    result = new Vector();
                    break;
            default:
                result = null;
                    break;
            }

            return result;
        }

        // ========================================
        // Socket I/O
        // ========================================

        private void openSocket(String address, String port) {
            try {
                socketConn = (StreamConnection) Connector.open("socket://" + address + ":" + port);
                socketIn = socketConn.openInputStream();
                socketOut = socketConn.openOutputStream();
            } catch (Exception e) {
                closeConnection();
                connected = false;
            }
        }

        /**
         * Blocks the reader thread until a reply is queued, then returns it as a sequence and a
         * body, the sequence being its first four characters. Finding the sequence also cancels
         * and removes its timeout timer; this is how a command from sendWithTimeout is marked as
         * answered.
         */
        private String[] readPacket() {
            String line = "";
            String[] parts = new String[]{"", ""};

            if ("http".equals("socket")) {
                try {
                    StringBuffer sb = new StringBuffer();
                    int ch;
                    while ((ch = socketIn.read()) != -1) {
                        if (ch == 10) {
                            break;
                        }
                        sb.append((char) ch);
                    }
                    line = RecordStoreUtil.fromLatin1ToUtf8(sb.toString());
                } catch (Exception e) {
                    closeConnection();
                    connected = false;
                    mainApp.handleServerEvent(1002, null);
                }
            } else if ("http".equals("http")) {
                // Waiting spins with Thread.yield rather than sleeping. The queue fills only when
                // something is posted, so this loop also sends the polls.
                while (messageQueue.size() == 0) {
                    // Polls every 4 s when idle with nothing pending and no game started
                    // (gameState below 4), and every 2 s otherwise.
                    if (pendingTimers.size() == 0 && gameState < 4) {
                        timeoutThreshold = 4000;
                    } else {
                        timeoutThreshold = 2000;
                    }
                    // While waiting for server data, poll every {timeoutThreshold} ms if no pending ops
                    if ("http".equals("http") &&
                        System.currentTimeMillis() - lastRequestTime > timeoutThreshold &&
                        !httpBusy && !inGameBatch && connected) {
                        // The poll is skipped while another HTTP exchange runs, while a batch is
                        // being built, or after a disconnect. Any replies it gets land in
                        // messageQueue.
                        String syncCmd = "5031?\n";
                        sendBatched(syncCmd, false);
                    }
                    Thread.yield();
                }
                // Taking the head under the lock of the vector keeps enqueueResponses from
                // changing it between the read and the removal.
                synchronized (messageQueue) {
                    line = (String) messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                }
            }

            // Example: "10035058?u=7" gives sequence 1003 and body 5058?u=7.
            String seqStr = line.substring(0, 4);
            parts[0] = seqStr;
            parts[1] = line.substring(4, line.length());

            synchronized (pendingTimers) {
                Timer timer = (Timer) pendingTimers.get(seqStr);
                if (timer != null) {
                    timer.cancel();
                    pendingTimers.remove(seqStr);
                    timer = null;
                }
            }
            return parts;
        }

        /**
         * Sends one line whose text is baseCmd followed by seqCmd; callers pass the sequence as
         * baseCmd, so it leads the line. The final character, either the newline or the last '~'
         * of a batch, is cut off. While inGameBatch is set, the line is only added to batchBuffer.
         * Otherwise it is posted with the user id appended, and the reply is split into
         * messageQueue. With encoded set to true, the text is posted without UTF-8 repacking.
         */
        public void writeMessage(String seqCmd, String baseCmd, boolean encoded) {
            String full = baseCmd + seqCmd;

            if ("http".equals("socket")) {
                try {
                    byte[] bytes = full.getBytes();
                    socketOut.write(bytes, 0, bytes.length);
                    socketOut.flush();
                } catch (Exception e) {
                    closeConnection();
                    connected = false;
                    mainApp.handleServerEvent(1002, null);
                }
            } else if ("http".equals("http")) {
                // Example: "1002" plus "5019?\n" becomes "10025019?", which is posted as
                // "10025019?&who=" followed by the user id.
                String cleaned = full.substring(0, full.length() - 1);

                // Batch command when in game context
                if (inGameBatch) {
                    batchBuffer = batchBuffer + cleaned + "~";
                } else {
                    // Game posts go to serverAddress on port 80 whatever serverPort holds.
                    String gameUrl = "http://" + serverAddress + ":" + "80" + "/movegame/gp1";

                    // Append user ID
                    String payload = cleaned + "&who=" + userId;
                    String response = postAndRead(gameUrl, payload, encoded);

                    // Enqueue responses
                    enqueueResponses(response);
                }
            }
        }
        /**
         * Sends a command under the next sequence number and arms a Timer that fires after
         * timeoutMs with that number. readPacket cancels the timer when a reply with the same
         * prefix arrives; otherwise onResult treats the command as lost and ends the session. The
         * timer goes into pendingTimers before the write, so a reply read during the write still
         * finds it.
         */
        public void sendWithTimeout(String msg) {
            int seq = nextSequence();

            // Create timeout timer
            synchronized (this) {
                Timer timer = new Timer();
                CommandTask task = new CommandTask(
                    this,
                    CommandTask.MODE_CODE,
                    "" + seq,
                    null
                );
                timer.schedule(task, timeoutMs);
                pendingTimers.put("" + seq, timer);
                timer = null;
            }

            // The sequence fills the baseCmd slot, so it comes first on the line.
            writeMessage(msg, "" + seq, false);
        }

        /**
         * Ends batching before posting, so writeMessage posts the buffer instead of appending it
         * to itself. Example: after sendRoomJoin("3") and sendRelationsRequest, the buffer is
         * "10045005?r=3~10055019?~". It is posted as "10045005?r=3~10055019?" in one request.
         */
        public void flushBatch() {
            if ("http".equals("http")) {
                inGameBatch = false;
                if (batchBuffer != null && !batchBuffer.equals("")) {
                    sendBatched(batchBuffer, true);
                    batchBuffer = "";
                }
            }
        }

        /**
         * A batch already carries its sequences, so only a single command gets a fresh number
         * here; no timer is started in either case.
         */
        public void sendBatched(String msg, boolean isBatch) {
            String seqStr = "";
            if (!isBatch) {
                seqStr = "" + nextSequence();
            }
            writeMessage(msg, seqStr, false);
        }

        /**
         * Uses the given code as the prefix and skips the UTF-8 repacking; no timer is started.
         */
        public void sendWithCode(String msg, int code) {
            writeMessage(msg, "" + code, true);
        }

        /**
         * Uses the given number as the prefix, for example to echo a received sequence back as an
         * acknowledgement; no timer is started.
         */
        public void sendWithSequence(String msg, int seq) {
            writeMessage(msg, "" + seq, false);
        }

        /**
         * Splits a reply on '~' and queues each part longer than eight characters, so a part
         * holding only a four-digit sequence and a four-digit code, like "10002010", is dropped.
         * Example: "10019009?r=2~10029011?x" queues two entries. The loop stops once at most one
         * character remains past the last separator.
         */
        public void enqueueResponses(String data) {
            if (data != null && !data.equals("")) {
                int pos = 0;
                int end = 0;
                // Split by tilde, skip short parts
                for (; data.length() - pos > 1; pos = end + 1) {
                    end = data.indexOf("~", pos);
                    if (end == -1) {
                        end = data.length();
                    }
                    String part = data.substring(pos, end);
                    if (part != null && part.length() > 8) {
                        synchronized (messageQueue) {
                            messageQueue.addElement(part);
                        }
                    }
                }
            }
        }
        /**
         * Keeps every prefix four digits and below the fixed 9999 and below the 10000 offset that
         * onResult tests. Example: the call that returns 1899 resets the counter, so the next call
         * returns 1000.
         */
        public int nextSequence() {
            // Sequence numbers 1000-1899
            int current = sequenceNumber++;
            if (sequenceNumber >= 1900) {
                sequenceNumber = 1000;
            }
            return current;
        }

    // Downloads raw bytes from a URL
    public byte[] downloadBytes(String url) {
            // Reads the whole body at url one byte at a time and returns it, or null on any
            // failure. httpBusy is held during the read so that readPacket does not poll, and the
            // lock on this instance keeps the read from overlapping postRequest and postAndRead.
            synchronized(this) {
                httpBusy = true;
                byte[] result = null;
                ByteArrayOutputStream baos = null;
                InputStream is = null;
                HttpConnection hc = null;
                try {
                    hc = (HttpConnection) Connector.open(url);
                    is = hc.openDataInputStream();
                    baos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = is.read()) != -1) {
                        baos.write(ch);
                    }
                    result = baos.toByteArray();
                    is.close();
                    is = null;
                    baos.close();
                    baos = null;
                    hc.close();
                    hc = null;
                    httpBusy = false;
                } catch (Exception e) {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (hc != null) {
                            hc.close();
                        }
                    } catch (IOException e2) {
                        // ignore
                    }
                    httpBusy = false;
                    result = null;
                }
                return result;
            }
        }
        /**
         * Posts one lobby request to the servlet on the hall host and returns the decoded reply.
         * On an IOException no reply is read, and the empty response is passed on.
         */
        private String postRequest(String data) {
            String url = "http://" + host("203.0.113.10") + ":80/movegame/gameServlet1";
            System.gc();
            String response = "";
            // Stamping the time here and again after the exchange keeps readPacket from polling
            // right after a lobby call.
            lastRequestTime = System.currentTimeMillis();
            OutputStream os = null;
            HttpConnection hc = null;
            httpBusy = true;

            try {
                synchronized (this) {
                    hc = (HttpConnection) Connector.open(url);
                    hc.setRequestMethod("POST");
                    os = hc.openDataOutputStream();
                    // The text is repacked into UTF-8 bytes held in a String before writeUTF,
                    // which writes a two-byte length and then the string in modified UTF-8.
                    String encoded = toUtf8String(data);
                    ((DataOutputStream) os).writeUTF(encoded);
                    os.close();
                    os = null;

                    DataInputStream dis = new DataInputStream(hc.openInputStream());
                    // readUTF expects the server to answer in the same length-prefixed form.
                    response = dis.readUTF();
                    dis.close();
                    dis = null;
                    hc.close();
                    hc = null;
                    os = null;
                }
                httpBusy = false;
            } catch (IOException e) {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                } catch (IOException e2) {
                    // ignore
                }
                httpBusy = false;
            }

            lastRequestTime = System.currentTimeMillis();
            return RecordStoreUtil.fromLatin1ToUtf8(response);
        }

        /**
         * Builds a String from the UTF-8 bytes of input, decoded by new String(byte[]) with the
         * platform default charset. Each char is encoded on its own, so no value here exceeds
         * 65535.
         */
        public static String toUtf8String(String input) {
            int[] codePoints = null;
            try {
                codePoints = new int[input.length()];
                for (int i = 0; i < input.length(); i++) {
                    codePoints[i] = input.charAt(i);
                }
            } catch (Exception e) {
                // ignore
            }
            return new String(encodeUtf8Bytes(codePoints));
        }

        /**
         * The first pass sizes the array and the second fills it. Example: U+00E9 (233) is below
         * 2048, giving 233>>6|192 = 0xC3 and 233&63|128 = 0xA9. U+4E2D gives 0xE4, 0xB8 and 0xAD.
         */
        private static byte[] encodeUtf8Bytes(int[] codePoints) {
            byte[] bytes = null;
            try {
                int count = 0;
                for (int i = 0; i < codePoints.length; i++) {
                    if (codePoints[i] < 128) {
                        count++;
                    } else if (codePoints[i] < 2048) {
                        count += 2;
                    } else if (codePoints[i] < 65536) {
                        count += 3;
                    } else {
                        count += 4;
                    }
                }
                bytes = new byte[count];
                int pos = 0;
                for (int i = 0; i < codePoints.length; i++) {
                    if (codePoints[i] < 128) {
                        bytes[pos++] = (byte) codePoints[i];
                    } else if (codePoints[i] < 2048) {
                        bytes[pos++] = (byte) (codePoints[i] >> 6 | 192);
                        bytes[pos++] = (byte) (codePoints[i] & 63 | 128);
                    } else if (codePoints[i] < 65536) {
                        bytes[pos++] = (byte) (codePoints[i] >> 12 | 224);
                        bytes[pos++] = (byte) (codePoints[i] >> 6 & 63 | 128);
                        bytes[pos++] = (byte) (codePoints[i] & 63 | 128);
                    } else {
                        bytes[pos++] = (byte) (codePoints[i] >> 18 | 240);
                        bytes[pos++] = (byte) (codePoints[i] >> 12 & 63 | 128);
                        bytes[pos++] = (byte) (codePoints[i] >> 6 & 63 | 128);
                        bytes[pos++] = (byte) (codePoints[i] & 63 | 128);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            return bytes;
        }

        /**
         * Posts one game request and reads the reply up to the first newline or the end of the
         * stream, returning it decoded by fromLatin1ToUtf8. With raw set to true, the text is sent
         * as given; with false, it is repacked first. The whole exchange holds the lock of this
         * instance, so game posts, lobby posts and downloads run one at a time. On an IOException,
         * the characters read so far are returned.
         */
        private String postAndRead(String url, String data, boolean raw) {
            synchronized (this) {
                String result = "";
                lastRequestTime = System.currentTimeMillis();
                DataInputStream is = null;
                HttpConnection hc = null;
                OutputStream os = null;
                StringBuffer sb = new StringBuffer();
                httpBusy = true;

                try {
                    hc = (HttpConnection) Connector.open(url);
                    hc.setRequestMethod("POST");
                    os = hc.openDataOutputStream();
                    if (!raw) {
                        data = toUtf8String(data);
                    }
                    ((DataOutputStream) os).writeUTF(data);
                    os.close();
                    os = null;

                    is = new DataInputStream(hc.openInputStream());
                    int ch;
                    // Each byte read is stored as one char of the buffer.
                    while ((ch = is.read()) != -1) {
                        if (ch == 10) {
                            break;
                        }
                        sb.append((char) ch);
                    }

                    is.close();
                    is = null;
                    hc.close();
                    hc = null;
                    httpBusy = false;
                    System.gc();
                } catch (IOException e) {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (hc != null) {
                            hc.close();
                        }
                        is = null;
                        hc = null;
                        System.gc();
                    } catch (IOException e2) {
                        // ignore
                    }
                    httpBusy = false;
                }

                lastRequestTime = System.currentTimeMillis();
                result = sb.toString();
                return RecordStoreUtil.fromLatin1ToUtf8(result);
            }
        }

        // Timer callback: acknowledges a sequence or handles a response timeout
        public void onResult(int resultType, String payload, Hashtable context) {
            // Payloads come in two ranges. A sequence plus 10000 comes from scheduleAck and is
            // answered with a 5016 under the original sequence; for example, "11005" sends 5016
            // prefixed 1005. A plain sequence from 1000 to 1899 comes from the timer armed by
            // sendWithTimeout and means no reply arrived in time.
            if (resultType == CommandTask.MODE_CODE) {
                int code = Integer.parseInt(payload);

                if (code >= 10000) {
                    sendWithSequence("5016?\n", code - 10000);
                } else if (code >= 1000) {
                    Enumeration timerKeys = pendingTimers.keys();
                    while (timerKeys.hasMoreElements()) {
                        String key = (String) timerKeys.nextElement();
                        Timer timer = (Timer) pendingTimers.get(key);
                        timer.cancel();
                        pendingTimers.remove(key);
                        timer = null;
                    }
                    closeConnection();
                    connected = false;
                    mainApp.handleServerEvent(1002, null);
                }
            }
        }

        /**
         * Sets closing and calls closeConnection, which logs out only if still connected. When
         * closing is true, all pending timeout timers are also cancelled, so none can fire later.
         */
        public void setClosing(boolean flag) {
            closing = flag;
            closeConnection();
            if (closing) {
                Enumeration keys = pendingTimers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Timer timer = (Timer) pendingTimers.get(key);
                    timer.cancel();
                    pendingTimers.remove(key);
                    timer = null;
                }
            }
        }

        /**
         * Does nothing unless connected. connected is cleared before the 5008 logout is sent,
         * which stops the polls in readPacket. Unless a batch is open, the logout is posted with
         * the fixed prefix 9999 and no timer.
         */
        public void closeConnection() {
            if (connected) {
                connected = false;
                if ("http".equals("socket")) {
                    try {
                        if (socketOut != null) {
                            socketOut.close();
                            socketOut = null;
                        }
                        if (socketIn != null) {
                            socketIn.close();
                            socketIn = null;
                        }
                        if (socketConn != null) {
                            socketConn.close();
                            socketConn = null;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else if ("http".equals("http")) {
                    sendWithSequence("5008?u=" + userId + "\n", 9999);
                }
            }
        }

        // ========================================
        // run() - Main message processing loop
        // ========================================
        // Processes inbound messages and routes 2xxx/5xxx/9xxx by code ranges
        // ========================================

        public void run() {
            // Each pass waits in readPacket for one reply and parses its sequence and code. It
            // updates shared state by code, forwards codes 2000 to 2999 to Main, and finally
            // passes the code to handleCommand. The state updates come first, so the next requests
            // of a flow use the new roomId, tableId and gameState. Any exception, such as a
            // malformed number, is swallowed and the loop goes on.
            while (!stopped) {
                // While disconnected, the loop only yields, spinning until a connect call sets
                // connected.
                if (connected) {
                    try {
                        String[] pkt = readPacket();
                        int seq = Integer.parseInt(pkt[0]);
                        QueryString qs = new QueryString(pkt[1]);
                        int code = qs.getCode();

                        switch (code) {
                            // Acknowledge these responses
                            case 2001:
                            case 2004:
                            case 2005:
                            case 2007:
                            case 2008:
                            case 2009:
                                // These game codes are answered through scheduleAck with a 5016
                                // under the same sequence.
                                scheduleAck(seq);
                                break;

                            case 2010:
                                break;

                            case 5039:
                                mainApp.handleServerEvent(5039, qs);
                                break;

                            // Copies the new profile into the own row of playerTable: field 1
                            // holds the nickname, 10 the gender and 11 the avatar.
                            case 9080:
                                nickName = qs.getParam("n");
                                gender = Integer.parseInt(qs.getParam("s"));
                                avatar = Integer.parseInt(qs.getParam("h"));
                                String[] me = (String[]) playerTable.get(userId);
                                if (me != null) {
                                    me[1] = nickName;
                                    me[10] = "" + gender;
                                    me[11] = "" + avatar;
                                }
                                mainApp.handleServerEvent(9080, qs);

                            case 5058:
                                nickName = qs.getParam("n");
                                gender = Integer.parseInt(qs.getParam("s"));
                                avatar = Integer.parseInt(qs.getParam("h"));
                                mainApp.handleServerEvent(5058, null);
                                break;

                            case 5025:
                                mainApp.handleServerEvent(5025, qs);
                                break;

                            // Clears loggedIn; after this, a 9043 ends the session.
                            case 9008:
                                loggedIn = false;
                                break;

                            // Saves the room id from the reply and drops the tables of the old
                            // room.
                            case 9009:
                                roomId = qs.getParam("r");
                                tables = null;
                                break;

                            // Replaces the whole player map with rows of 13 fields, keyed by their
                            // first field, the user id.
                            case 9010:
                                Vector raw = qs.parseQuoted(13);
                                playerTable = new Hashtable();
                                for (int i = 0; i < raw.size(); i++) {
                                    String[] row = (String[]) raw.elementAt(i);
                                    playerTable.put(row[0], row);
                                }
                                break;

                            // tables is reset to null first, so createTable builds from nothing
                            // instead of updating.
                            case 9011:
                                tables = null;
                                tables = BaseTable.createTable(qs, playerTable, tables);
                                break;

                            case 9014:
                                tables = null;
                                tables = BaseTable.createTable(qs, playerTable, tables);
                                // a hall shown before its tables came is drawn again
                                if (Main.roomCanvas != null) {
                                    Main.roomCanvas.repaint();
                                }
                                break;

                            // A confirmed seat: saves the table and seat and moves to state 2,
                            // seated.
                            case 9015:
                                BaseTable.clearMark();
                                tableId = qs.getParam("t");
                                seatNumber = qs.getParam("p");
                                gameState = 2;
                                break;

                            // Sets state 3, hand raised, then falls into 9020, so both codes clear
                            // the mark.
                            case 9019:
                                gameState = 3;
                            case 9020:
                                BaseTable.clearMark();
                                break;

                            case 9016:
                                BaseTable.clearMark();
                                mainApp.handleServerEvent(9016, qs);
                                break;

                            // Leaving a seat clears the table and seat and returns to state 1,
                            // then falls into 9018 to clear the mark.
                            case 9017:
                                tableId = "";
                                seatNumber = "";
                                gameState = 1;
                            case 9018:
                                BaseTable.clearMark();
                                break;

                            // Updates the existing tables, then falls into 9022, which
                            // acknowledges with 5014 under the received sequence and raises event
                            // 1004.
                            case 9021:
                                tables = BaseTable.createTable(qs, playerTable, tables);

                            case 9022:
                                sendWithSequence("5014?u=" + userId + "\n", seq);
                                mainApp.handleServerEvent(1004, null);
                                break;

                            // Game start: clears any running flow, acknowledges with 5015 and
                            // moves to state 4.
                            case 9023:
                                currentCommand = "";
                                sendWithSequence("5015?\n", seq);
                                mainApp.handleServerEvent(1005, null);
                                gameState = 4;
                                break;

                            // Replaces the row of each listed player, or adds it, keyed by user
                            // id.
                            case 9024:
                                Vector players = qs.parseQuoted(13);
                                for (int i = 0; i < players.size(); i++) {
                                    String[] row = (String[]) players.elementAt(i);
                                    String[] existing = (String[]) playerTable.get(row[0]);
                                    if (existing != null) {
                                        playerTable.remove(row[0]);
                                        existing = null;
                                    }
                                    playerTable.put(row[0], row);
                                }
                                mainApp.handleServerEvent(9024, null);
                                break;
                            // The server asks for a game restore. handleCommand starts
                            // restart_game here, and the same code passed again at the end of this
                            // pass matches no case.
                            case 9026:
                                handleCommand("restart_game", null, null);
                                break;
                            // Moves the client to the room, table and seat in the reply and drops
                            // the tables of the previous room.
                            case 9027:
                                roomId = qs.getParam("r");
                                tableId = qs.getParam("t");
                                seatNumber = qs.getParam("p");
                                tables = null;
                                mainApp.handleServerEvent(9027, null);
                                break;

                            case 9028:
                                mainApp.handleServerEvent(9028, null);
                                break;

                            // Adds only unknown players and raises one 9029 event per new user
                            // with id, nickname and avatar, then echoes 9029 under the received
                            // sequence.
                            case 9029:
                                Vector newPlayers = qs.parseQuoted(13);
                                for (int i = 0; i < newPlayers.size(); i++) {
                                    String[] row = (String[]) newPlayers.elementAt(i);
                                    if (playerTable.get(row[0]) == null) {
                                        playerTable.put(row[0], row);
                                        mainApp.handleServerEvent(9029,
                                            new QueryString("9029?u=" + row[0] + "&n=" + row[1] + "&h=" + row[11]));
                                    }
                                }
                                sendWithSequence("9029?\n", seq);
                                break;

                            case 9030:
                                // This local userId hides the static one inside this case, so the
                                // event carries the id of the departing user.
                                String userId = qs.getParam("u");
                                playerTable.remove(userId);
                                sendWithSequence("9030\n", seq);
                                mainApp.handleServerEvent(9030, new QueryString("9030?u=" + userId));
                                break;

                            // Rebuilds relations from the u and t rows, mapping each user id to a
                            // relation code.
                            case 9031:
                                relations = new Hashtable();
                                Vector statuses = qs.parseRows(new String[]{"u", "t"});
                                for (int i = 0; i < statuses.size(); i++) {
                                    String[] row = (String[]) statuses.elementAt(i);
                                    relations.put(row[0], row[1]);
                                }
                                mainApp.handleServerEvent(9031, null);
                                break;

                            // An empty relation list clears the map but raises the same 9031
                            // event.
                            case 9032:
                                relations = new Hashtable();
                                mainApp.handleServerEvent(9031, null);
                                break;

                            case 9033:
                                mainApp.handleServerEvent(9033, null);
                                break;

                            case 9034:
                                mainApp.handleServerEvent(9034, qs);
                                break;

                            case 9035:
                                tableId = "";
                                seatNumber = "";
                                gameState = 1;
                                mainApp.handleServerEvent(9035, qs);
                                break;

                            case 9036:
                                mainApp.handleServerEvent(9036, qs);
                                break;

                            // Watching a table saves the table and seat and sets state 6,
                            // spectating.
                            case 9037:
                                tableId = qs.getParam("t");
                                seatNumber = qs.getParam("p");
                                gameState = 6;
                                mainApp.handleServerEvent(1005, null);
                                break;

                            // Each 6-field row replaces the entry under its first field in tables;
                            // a row whose second field is empty only removes that entry.
                            case 9082:
                                Vector seats = qs.parseQuoted(6);
                                for (int i = 0; i < seats.size(); i++) {
                                    String[] row = (String[]) seats.elementAt(i);
                                    tables.remove(row[0]);
                                    if (!row[1].equals("")) {
                                        tables.put(row[0], row);
                                    }
                                }
                                break;

                            case 9083:
                                mainApp.handleServerEvent(9083, qs);
                                break;

                            // Ends the session only after a 9008 has cleared loggedIn.
                            case 9043:
                                if (!loggedIn) {
                                    closeConnection();
                                    mainApp.handleServerEvent(1002, null);
                                }
                                break;

                            default:
                                break;
                        }

                        // Forward all 2xxx events
                        if (code >= 2000 && code < 3000) {
                            mainApp.handleServerEvent(code, qs);
                        }

                        // Trigger follow-up command based on current state
                        handleCommand(null, "" + code, null);

                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Yielding between passes keeps the loop from holding the processor, most of all
                // while disconnected.
                Thread.yield();
            }
        }
        // Schedules an acknowledgement (5016) for the given sequence
        public void scheduleAck(int seq) {
            // Adding 10000 to the sequence marks the payload as an acknowledgement for onResult
            // rather than a timeout. Example: sequence 1012 becomes 11012, which leads to a 5016
            // prefixed 1012.
            CommandTask command = new CommandTask(
                this,
                CommandTask.MODE_CODE,
                "" + (seq + 10000),
                null
            );
            command.runOnce(1L);
        }
}
