/*
 * Stand-in for the game hall's server, which is not part of this project: lobby, image pack
 * (blank placeholder PNGs) and game channel, all on port 80 of this machine, with its state in
 * memory. It answers the client's commands from what its users told it, in the wire format that
 * unnamed.GameClient speaks. Start: mvn -q compile exec:exec@server (as root, for port 80).
 */
package hall;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HallServer {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** A player in a running game who sends nothing for this long has dropped (2007). */
    static final long DROP_MS = 10000;
    /** Sequence that events carry; the client's own run from 1000 to 1899. */
    static final String EVENT = "1999";
    static final String ACK = "9000?";

    /** Image id -> {width, height}, from ImageCache.initSpriteRects and where the client draws them. */
    static final int[][] IMAGES = { { 1, 176, 25 }, { 10, 175, 35 }, { 11, 96, 16 }, { 229, 495, 15 },
            { 150, 30, 21 }, { 151, 30, 21 }, { 210, 12, 9 }, { 900, 128, 128 }, { 902, 8, 8 },
            { 903, 8, 8 }, { 909, 88, 11 }, { 929, 66, 11 }, { 192, 22, 12 }, { 819, 50, 10 } };

    static class User {
        String id, pass, nick;
        int gender, avatar, points, wins, losses, drops;
        boolean loggedIn;
        long lastSeen = System.currentTimeMillis();
        Room room;
        int table, seat, state;
        String settings;
        final Map<String, String> relations = new LinkedHashMap<String, String>();
        final List<String> events = new ArrayList<String>();
        final List<String> notes = new ArrayList<String>();
    }

    static class Table {
        final String[] seat = new String[3];
        final int[] wins = new int[3];
        boolean game, round;
    }

    static class Room {
        String id, name;
        Server server;
        int max;
        final Table[] tables = new Table[51];
    }

    static class Server {
        String name, port, display;
        int max;
        final List<Room> rooms = new ArrayList<Room>();
    }

    final String host;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<Server> servers = new ArrayList<Server>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    HttpServer http;

    public HallServer(String host) {
        this.host = host;
        Server one = server("S1", "9001", "一区", 100);
        room(one, "101", "新手房", 50);
        room(one, "102", "高手房", 1);
        Server two = server("S2", "9002", "二区", 1);
        room(two, "201", "休闲房", 1);
    }

    Server server(String name, String port, String display, int max) {
        Server s = new Server();
        s.name = name;
        s.port = port;
        s.display = display;
        s.max = max;
        servers.add(s);
        return s;
    }

    void room(Server s, String id, String name, int max) {
        Room r = new Room();
        r.id = id;
        r.name = name;
        r.server = s;
        r.max = max;
        for (int i = 1; i <= 50; i++) {
            r.tables[i] = new Table();
        }
        s.rooms.add(r);
        rooms.put(id, r);
    }

    public static void main(String[] args) throws Exception {
        new HallServer(System.getProperty("hall.host", "127.0.0.1")).start(80);
        System.out.println("hall stand-in listening on port 80");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 50);
        http.createContext("/movegame/gameServlet1", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String answer;
                synchronized (HallServer.this) {
                    answer = lobby(readBody(x));
                }
                // The client reads one writeUTF string whose chars are the UTF-8 bytes of the text.
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                new DataOutputStream(b).writeUTF(new String(answer.getBytes(UTF8), LATIN1));
                send(x, 200, b.toByteArray());
            }
        });
        http.createContext("/movegame/gp1", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String answer;
                synchronized (HallServer.this) {
                    answer = channel(readBody(x));
                }
                send(x, 200, (answer + "\n").getBytes(UTF8));
            }
        });
        http.createContext("/128_128/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] png = image(x.getRequestURI().getPath().substring(9));
                send(x, png == null ? 404 : 200, png == null ? new byte[0] : png);
            }
        });
        http.start();
        Thread checker = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (HallServer.this) {
                        checkDrops();
                    }
                }
            }
        };
        checker.setDaemon(true);
        checker.start();
    }

    static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = x.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * The body is one writeUTF string. The client sends it after GameClient.toUtf8String, so its
     * chars are UTF-8 bytes when the phone's default encoding is a one-byte one: decode those.
     */
    static String readBody(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        String s = new DataInputStream(in).readUTF();
        in.close();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 255) {
                return s;
            }
        }
        byte[] bytes = s.getBytes(LATIN1);
        String decoded = new String(bytes, UTF8);
        return java.util.Arrays.equals(decoded.getBytes(UTF8), bytes) ? decoded : s;
    }

    static byte[] image(String name) throws IOException {
        for (int[] img : IMAGES) {
            if (name.equals(img[0] + ".png")) {
                BufferedImage bi = new BufferedImage(img[1], img[2], BufferedImage.TYPE_INT_RGB);
                Graphics2D g = bi.createGraphics();
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(0, 0, img[1], img[2]);
                g.dispose();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(bi, "png", b);
                return b.toByteArray();
            }
        }
        return null;
    }

    /** Value of key in a "k=v&k2=v2" command, or null. */
    static String param(String cmd, String key) {
        int q = cmd.indexOf('?');
        String s = "&" + cmd.substring(q == -1 ? 4 : q + 1);
        int p = s.indexOf("&" + key + "=");
        if (p == -1) {
            return null;
        }
        int e = s.indexOf('&', p + 1);
        return s.substring(p + key.length() + 2, e == -1 ? s.length() : e);
    }

    static String value(String cmd, String key) {
        String v = param(cmd, key);
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- lobby

    String lobby(String cmd) {
        String code = cmd.length() < 4 ? "" : cmd.substring(0, 4);
        if (code.equals("5030")) {
            String id = value(cmd, "u");
            if (users.containsKey(id)) {
                return "9041";
            }
            User u = new User();
            u.id = id;
            u.pass = value(cmd, "p");
            u.nick = value(cmd, "n");
            u.gender = Integer.parseInt(value(cmd, "s"));
            u.avatar = Integer.parseInt(value(cmd, "h"));
            users.put(id, u);
            return "9042";
        }
        if (code.equals("5001")) {
            User u = users.get(value(cmd, "u"));
            if (u == null || !u.pass.equals(value(cmd, "p"))) {
                return "9002";
            }
            if (u.room != null && u.table > 0 && u.room.tables[u.table].game && u.state >= 4 && u.state <= 5) {
                u.loggedIn = true;
                u.lastSeen = System.currentTimeMillis();
                return "9026?s=" + u.room.server.name + "&g=" + host + "&p=" + u.room.server.port + "&gn=Popo";
            }
            if (u.loggedIn && System.currentTimeMillis() - u.lastSeen < 60000) {
                return "9003";
            }
            u.loggedIn = true;
            u.lastSeen = System.currentTimeMillis();
            return "9000" + System.currentTimeMillis() / 1000;
        }
        if (code.equals("5002")) {
            StringBuilder sb = new StringBuilder(servers.isEmpty() ? "9005" : "9004");
            for (Server s : servers) {
                sb.append("g=").append(host).append("&p=").append(s.port).append("&s=").append(s.name).append("&o=")
                        .append(online(s, null)).append("&m=").append(s.max).append("&gn=Popo&st=&dn=").append(s.display)
                        .append('&');
            }
            return sb.toString();
        }
        if (code.equals("5003")) {
            StringBuilder sb = new StringBuilder();
            for (Server s : servers) {
                if (s.name.equals(value(cmd, "s"))) {
                    for (Room r : s.rooms) {
                        sb.append("r=").append(r.id).append("&o=").append(online(s, r)).append("&m=").append(r.max)
                                .append("&s=").append(s.name).append("&dn=").append(r.name).append('&');
                    }
                }
            }
            return (sb.length() == 0 ? "9007" : "9006") + sb;
        }
        if (code.equals("5029")) {
            User me = users.get(value(cmd, "u"));
            StringBuilder sb = new StringBuilder();
            if (me != null) {
                for (Map.Entry<String, String> e : me.relations.entrySet()) {
                    User f = users.get(e.getKey());
                    if (e.getValue().equals("0") && f != null) {
                        sb.append("u=").append(f.id).append("&n=").append(f.nick).append("&g=泡泡龙&s=")
                                .append(f.room == null ? "" : f.room.server.display).append("&r=")
                                .append(f.room == null ? "" : f.room.name).append("&h=").append(f.avatar).append('&');
                    }
                }
            }
            return (sb.length() == 0 ? "9040" : "9039") + sb;
        }
        return "";
    }

    int online(Server s, Room r) {
        int n = 0;
        for (User u : users.values()) {
            if (u.room != null && u.room.server == s && (r == null || u.room == r)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- game channel

    String channel(String body) {
        int who = body.lastIndexOf("&who=");
        if (who == -1) {
            return "";
        }
        User u = users.get(body.substring(who + 5));
        if (u == null) {
            return "";
        }
        u.lastSeen = System.currentTimeMillis();
        if (u.room != null) {
            u.events.addAll(u.notes);
            u.notes.clear();
        }
        List<String> out = new ArrayList<String>();
        for (String part : body.substring(0, who).split("~")) {
            if (part.length() >= 8) {
                command(u, part.substring(0, 4), part.substring(4), out);
            }
        }
        out.addAll(u.events);
        u.events.clear();
        StringBuilder sb = new StringBuilder();
        for (String s : out) {
            sb.append(sb.length() == 0 ? "" : "~").append(s);
        }
        return sb.toString();
    }

    void command(User u, String seq, String cmd, List<String> out) {
        int code;
        try {
            code = Integer.parseInt(cmd.substring(0, 4));
        } catch (NumberFormatException e) {
            return;
        }
        Room room = u.room;
        Table t = room == null || u.table == 0 ? null : room.tables[u.table];
        switch (code) {
        case 5008: // log out
            logout(u);
            break;
        case 5004: // connect to a game server
            out.add(seq + "9008?");
            break;
        case 5005: // join a room
            u.room = rooms.get(value(cmd, "r"));
            out.add(seq + "9009?r=" + value(cmd, "r"));
            break;
        case 5019: // relations
            out.add(seq + relations(u));
            break;
        case 5022: // saved opponent settings
            out.add(seq + (u.settings == null ? ACK : u.settings));
            break;
        case 5009: // enter the room: its players and tables, and this one to the others
            if (room == null) {
                out.add(seq + ACK);
                break;
            }
            if (u.table == 0) {
                u.state = 1;
            }
            out.add(seq + "9010?" + players(room, 0));
            out.add(seq + "9014?" + tables(room, 0, true));
            tellOthers(u, "9029?" + row(u));
            break;
        case 5010: // the room's tables
            out.add(seq + "9011?" + (room == null ? "" : tables(room, 0, true)));
            break;
        case 5058: // own profile
            out.add(seq + "5058?n=" + u.nick + "&s=" + u.gender + "&h=" + u.avatar);
            break;
        case 5011: // sit down
            sit(u, Integer.parseInt(value(cmd, "t")), Integer.parseInt(value(cmd, "p")), seq, out);
            break;
        case 5012: // stand up
            if (t != null && !t.game) {
                leaveTable(u);
                out.add(seq + "9017?");
                tableChanged(room, u.table == 0 ? Integer.parseInt(value(cmd, "t")) : u.table);
            } else {
                out.add(seq + "9018?");
            }
            break;
        case 5013: // raise hand
            if (t != null && u.state == 2) {
                u.state = 3;
                out.add(seq + "9019?");
                User a = users.get(t.seat[1]), b = users.get(t.seat[2]);
                if (a != null && b != null && a.state == 3 && b.state == 3) {
                    t.game = true;
                    t.wins[1] = t.wins[2] = 0;
                    a.state = b.state = 4;
                    a.events.add(EVENT + "9023?");
                    b.events.add(EVENT + "9023?");
                }
                tableChanged(room, u.table);
            } else {
                out.add(seq + "9020?");
            }
            break;
        case 5061: // one table's row
            int no = Integer.parseInt(value(cmd, "t"));
            out.add(seq + "9082?" + (room == null ? "" : tables(room, no, false)));
            break;
        case 5017: // the players at a table
            out.add(seq + "9024?" + (room == null ? "" : players(room, Integer.parseInt(value(cmd, "t")))));
            break;
        case 5026: // game start data
            out.add(seq + "2010?s=0&w1=" + (t == null ? 0 : t.wins[1]) + "&w2=" + (t == null ? 0 : t.wins[2]));
            break;
        case 5027: // game end data
            User a = t == null ? null : users.get(t.seat[1]), b = t == null ? null : users.get(t.seat[2]);
            out.add(seq + "2011?d1=" + (a == null ? 0 : a.drops) + "&d2=" + (b == null ? 0 : b.drops) + "&c1="
                    + (a == null ? 0 : a.points) + "&c2=" + (b == null ? 0 : b.points));
            break;
        case 5020: // mark a user: 0 friend, 1 not welcome, -1 clear
            String kind = value(cmd, "t");
            if (kind.equals("-1")) {
                u.relations.remove(value(cmd, "u"));
            } else {
                u.relations.put(value(cmd, "u"), kind);
            }
            out.add(seq + relations(u));
            break;
        case 5021: // save opponent settings
            u.settings = "9034" + cmd.substring(4);
            out.add(seq + "9033?");
            break;
        case 5023: // ask the other player at my table to leave
            Table at = room == null ? null : room.tables[Integer.parseInt(value(cmd, "t"))];
            User other = at == null ? null : users.get(at.seat[Integer.parseInt(value(cmd, "p"))]);
            out.add(seq + "9036?");
            if (other != null && other != u && !at.game) {
                int no2 = other.table;
                leaveTable(other);
                other.events.add(EVENT + "9035?u=" + u.id);
                tableChanged(room, no2);
            }
            break;
        case 5025: // invite a user to my table
            User guest = users.get(value(cmd, "u"));
            if (guest != null && t != null && guest.room == room) {
                int free = t.seat[1] == null ? 1 : 2;
                guest.events.add(EVENT + "5025?r=" + room.id + "&t=" + u.table + "&p=" + free + "&u=" + u.id + "&s="
                        + u.points + "&l=" + level(u));
            }
            break;
        case 5028: // watch a running game
            Table w = room == null ? null : room.tables[Integer.parseInt(value(cmd, "t"))];
            if (w != null && w.game && u.table == 0) {
                u.state = 6;
                u.table = Integer.parseInt(value(cmd, "t"));
                out.add(seq + "9037?t=" + u.table + "&p=1");
            } else {
                out.add(seq + ACK);
            }
            break;
        case 5059: // update the profile
            if (!value(cmd, "p").equals("")) {
                u.pass = value(cmd, "p");
            }
            u.nick = value(cmd, "n");
            u.gender = Integer.parseInt(value(cmd, "s"));
            u.avatar = Integer.parseInt(value(cmd, "h"));
            out.add(seq + "9080?n=" + u.nick + "&s=" + u.gender + "&h=" + u.avatar);
            tellOthers(u, "9024?" + row(u));
            break;
        case 5062: // ranking
            out.add(seq + "9083?" + ranking(u));
            break;
        case 5018: // back into a running game
            if (t != null && t.game && u.state >= 4 && u.state <= 5) {
                u.state = 4;
                out.add(seq + "9027?r=" + room.id + "&t=" + u.table + "&p=" + u.seat);
            } else {
                out.add(seq + "9028?");
            }
            break;
        case 2012: // message
            out.add(seq + "2013?r=" + message(u, cmd));
            break;
        case 2002: // cleared dice go to the other board
            relay(u, t, "2002?n=" + value(cmd, "n") + "&l=" + value(cmd, "l"));
            break;
        case 2004: // ask the other to start a round
            out.add(seq + ACK);
            relay(u, t, "2004?");
            break;
        case 2005: // answer to 2004: r=1 starts the round on both
            String start = "2005?r=" + value(cmd, "r") + "&n=" + value(cmd, "n");
            out.add(seq + (value(cmd, "r").equals("1") ? start : ACK));
            if (t != null && value(cmd, "r").equals("1")) {
                t.round = true;
            }
            relay(u, t, start);
            break;
        case 2006: // the sender lost the round
            if (t != null && t.round) {
                User winner = loseRound(u, t, 1);
                for (User o : inRoom(room)) {
                    o.events.add(EVENT + "9024?" + add(new StringBuilder(row(winner)), row(u)));
                }
            }
            break;
        case 2008: // leave the game: o=0 during a round
            leaveGame(u, t, seq, out);
            break;
        case 2009: // back in the game after a drop
            relay(u, t, "2009?u=" + u.id);
            break;
        default: // 5014, 5015, 5016, 5031, 9029, 9030: nothing to answer
            break;
        }
    }

    String relations(User u) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : u.relations.entrySet()) {
            sb.append("u=").append(e.getKey()).append("&t=").append(e.getValue()).append('&');
        }
        return sb.length() == 0 ? "9032?" : "9031?" + sb;
    }

    void sit(User u, int no, int seat, String seq, List<String> out) {
        Room room = u.room;
        Table t = room == null ? null : room.tables[no];
        if (t == null || (t.seat[seat] != null && !t.seat[seat].equals(u.id)) || t.game) {
            out.add(seq + "9016?m=座位已经被占用");
            return;
        }
        int old = u.table;
        if (old != no || u.seat != seat) {
            leaveTable(u);
            if (old != 0 && old != no) {
                tableChanged(room, old);
            }
        }
        t.seat[seat] = u.id;
        u.table = no;
        u.seat = seat;
        if (u.state < 2) {
            u.state = 2;
        }
        out.add(seq + "9015?t=" + no + "&p=" + seat);
        tableChanged(room, no);
    }

    void leaveTable(User u) {
        if (u.room != null && u.table != 0 && u.seat != 0) {
            Table t = u.room.tables[u.table];
            if (u.id.equals(t.seat[u.seat])) {
                t.seat[u.seat] = null;
            }
            if (t.game && (t.seat[1] == null || t.seat[2] == null)) {
                // the game ends with one player gone: the one left is just seated again
                t.game = t.round = false;
                User left = users.get(t.seat[1] == null ? t.seat[2] : t.seat[1]);
                if (left != null && left.state >= 4) {
                    left.state = 2;
                }
            }
        }
        u.table = 0;
        u.seat = 0;
        u.state = u.room == null ? 0 : 1;
    }

    /** Tells the room a table changed: the whole table list for those in the hall, the row for players. */
    void tableChanged(Room room, int no) {
        String all = tables(room, no, true);
        String one = tables(room, no, false);
        for (User o : inRoom(room)) {
            if (o.state >= 4) {
                o.events.add(EVENT + "9082?" + one);
            } else {
                o.events.add(EVENT + "9021?" + all);
            }
        }
    }

    List<User> inRoom(Room room) {
        List<User> l = new ArrayList<User>();
        for (User o : users.values()) {
            if (o.room == room && room != null) {
                l.add(o);
            }
        }
        return l;
    }

    /** Sends an event to everyone else in the user's room. */
    void tellOthers(User u, String event) {
        for (User o : inRoom(u.room)) {
            if (o != u) {
                o.events.add(EVENT + event);
            }
        }
    }

    /** Player rows of the room, or of one table's players and watchers when no is set. */
    String players(Room room, int no) {
        StringBuilder sb = new StringBuilder();
        for (User o : inRoom(room)) {
            if (no == 0 || o.table == no) {
                add(sb, row(o));
            }
        }
        return sb.toString();
    }

    /** The 13 values of a player row, quoted; rows follow each other sharing their quotes. */
    String row(User o) {
        int games = o.wins + o.losses;
        String[] v = { o.id, o.nick, "" + o.points, "" + o.wins, "" + o.losses, "" + (games == 0 ? 0 : o.wins * 100 / games),
                "" + level(o), "" + o.state, "1", "" + (games == 0 ? 0 : o.drops * 100 / games), "" + o.gender, "" + o.avatar,
                "" + o.table };
        return quote(v);
    }

    static String quote(String[] v) {
        StringBuilder sb = new StringBuilder();
        for (String s : v) {
            sb.append('\'').append(s);
        }
        return sb.append('\'').toString();
    }

    /** Appends a quoted row to quoted rows: consecutive rows share the quote between them. */
    static StringBuilder add(StringBuilder sb, String row) {
        return sb.append(sb.length() == 0 ? row : row.substring(1));
    }

    static int level(User o) {
        return 1 + o.points / 200;
    }

    /** Table rows (6 values): table no, with every table someone is at when all; "" flag when empty. */
    String tables(Room room, int no, boolean all) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 50; i++) {
            Table t = room.tables[i];
            boolean used = t.seat[1] != null || t.seat[2] != null;
            if (no == i || (all && used)) {
                User a = users.get(t.seat[1]), b = users.get(t.seat[2]);
                String row = quote(new String[] { "" + i, used ? (t.game ? "1" : "0") : "", a == null ? "" : a.id,
                        b == null ? "" : b.id, a == null ? "" : "" + a.state, b == null ? "" : "" + b.state });
                add(sb, row);
            }
        }
        return sb.toString();
    }

    String ranking(User me) {
        List<User> all = new ArrayList<User>(users.values());
        Collections.sort(all, new Comparator<User>() {
            public int compare(User a, User b) {
                return b.points - a.points;
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size() && i < 10; i++) {
            User o = all.get(i);
            add(sb, quote(new String[] { o.id, o.nick, "" + o.avatar, "" + o.points, "", "" }));
        }
        // The last row is the asking user's own rank.
        return add(sb, quote(new String[] { me.id, "" + (all.indexOf(me) + 1), "" + me.points, "", "", "" })).toString();
    }

    /** Delivers a message: 1 delivered, 0 the recipient is offline, 3 kept as a note. */
    String message(User from, String cmd) {
        String to = value(cmd, "t");
        boolean flash = value(cmd, "q").equals("1");
        String event = "2012?f=" + from.id + "&n=" + from.nick + "&m=" + value(cmd, "m") + "&q=" + (flash ? "1" : "0");
        String result = "1";
        for (String id : to.split(";")) {
            User r = users.get(id);
            if (id.equals("admin")) {
                continue;
            }
            if (r == null || r.room == null) {
                if (flash) {
                    result = "0";
                } else if (r != null) {
                    r.notes.add(EVENT + event);
                    result = "3";
                } else {
                    result = "0";
                }
            } else {
                r.events.add(EVENT + event);
            }
        }
        return result;
    }

    void relay(User u, Table t, String event) {
        relay(u, t, event, false);
    }

    /** Sends an event to the other player at the table, and to its watchers when watchers is set. */
    void relay(User u, Table t, String event, boolean watchers) {
        if (t == null) {
            return;
        }
        for (User o : inRoom(u.room)) {
            if (o != u && o.table == u.table && (o.seat != 0 || (watchers && o.state == 6))) {
                o.events.add(EVENT + event);
            }
        }
    }

    /** Points move by the loser's points times 20 over the winner's, times factor. */
    void result(User winner, User loser, int factor) {
        int delta = factor * Math.max(1, loser.points * 20 / Math.max(1, winner == null ? 1 : winner.points));
        loser.losses++;
        loser.points = Math.max(0, loser.points - delta);
        if (winner != null) {
            winner.wins++;
            winner.points += delta;
        }
    }

    /** Ends the running round as lost by loser: counts it and tells the other player and the watchers. */
    User loseRound(User loser, Table t, int factor) {
        User winner = users.get(t.seat[3 - loser.seat]);
        t.round = false;
        t.wins[3 - loser.seat]++;
        result(winner, loser, factor);
        relay(loser, t, "2006?p=" + loser.seat, true);
        return winner;
    }

    void leaveGame(User u, Table t, String seq, List<String> out) {
        Room room = u.room;
        if (t != null && t.round && u.state == 4) {
            // leaving during a round loses it, at twice the points
            loseRound(u, t, 2);
        }
        int no = u.table;
        if (u.state == 6) {
            u.table = 0;
            u.state = 1;
        } else {
            leaveTable(u);
        }
        out.add(seq + "2001?m=返回房间");
        if (room != null && no != 0) {
            tableChanged(room, no);
        }
    }

    void logout(User u) {
        u.loggedIn = false;
        Room room = u.room;
        if (room == null) {
            return;
        }
        Table t = u.table == 0 ? null : room.tables[u.table];
        if (t != null && t.game && u.state == 4) {
            drop(u, t);
            return;
        }
        int no = u.table;
        leaveTable(u);
        u.room = null;
        u.state = 0;
        for (User o : inRoom(room)) {
            o.events.add(EVENT + "9030?u=" + u.id);
        }
        if (no != 0) {
            tableChanged(room, no);
        }
    }

    void drop(User u, Table t) {
        u.state = 5;
        u.drops++;
        relay(u, t, "2007?u=" + u.id);
    }

    long lastCheck = System.currentTimeMillis();

    /** Players in a running game who went quiet have dropped; a pause of the server itself is no one's drop. */
    void checkDrops() {
        long now = System.currentTimeMillis();
        if (now - lastCheck > 5000) {
            for (User u : users.values()) {
                u.lastSeen = now;
            }
        }
        lastCheck = now;
        for (User u : users.values()) {
            if (u.state == 4 && u.room != null && u.table != 0 && now - u.lastSeen > DROP_MS) {
                drop(u, u.room.tables[u.table]);
            }
        }
    }
}
