/*
 * Drives the program for the tests as a user would: start runs main.Main in MicroEmulator's
 * headless host, and the screen helpers read what Main.display shows and act on it through
 * reflection, pressing commands, picking list entries, typing into forms and sending keys to
 * canvases. Every wait polls and gives up after WAIT. Second users talk to the local HallServer
 * over HTTP through lobby and channel; their answers pile up per user in heard, a daemon thread
 * keeps them polling, and poll consumes them. Tests call start, login or enterRoom before any
 * screen helper, and channel before poll for the same user.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.Main;

/**
 * Test helper: runs main.Main in MicroEmulator's headless host and works its screens as a user
 * would, by the labels it shows. The record store lives in a fresh folder per test JVM, so a
 * second start in the same JVM finds what the first one saved.
 */
public class Phone {

    /**
     * Upper bound, 15 seconds, for start, waitFor, poll, until and waitGone, and for the tests'
     * own waits.
     */
    public static final long WAIT = 15000;

    /** The server stand-in, on port 80 of this machine, one per test JVM. */
    public static final hall.HallServer server = new hall.HallServer("127.0.0.1");

    static {
        try {
            // Runs when the class loads, so the server listens before any test sends a request; a
            // BindException leaves port 80 to whatever already holds it.
            server.start(80);
        } catch (java.net.BindException e) {
            // a test that runs the stand-in as a process of its own started it first
        } catch (java.io.IOException e) {
            // Any other I/O failure fails class initialisation, so every test that touches Phone
            // errors out.
            throw new RuntimeException(e);
        }
    }

    public static void start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            // createTempFile reserves a unique name; deleting the file and making a folder of that
            // name gives an empty home, set once per JVM so later starts reuse it.
            File home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        System.setProperty("hall.host", "127.0.0.1");
        // Clearing Main.display makes the loop below wait for the new instance's display rather
        // than one left from an earlier start.
        Main.display = null;
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "main.Main" });
        // Returns quietly when WAIT runs out; the next waitFor then reports what the screen shows.
        long end = System.currentTimeMillis() + WAIT;
        while ((Main.display == null || Main.display.getCurrent() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    public static Displayable current() {
        return Main.display.getCurrent();
    }

    /** Waits until what the display shows contains the text, and returns that screen. */
    public static Displayable waitFor(String text) throws Exception {
        return waitFor(Displayable.class, text);
    }

    /**
     * Waits until a screen of this kind that contains the text is shown, and returns it once it
     * stayed up for a poll, as a user reads a screen before acting on it.
     */
    public static Displayable waitFor(Class kind, String text) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        String seen = "";
        Displayable last = null;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            seen = describe(d);
            // indexOf of an empty text is 0, so waitFor(kind, "") only waits for a screen of that
            // class.
            if (seen.indexOf(text) != -1 && kind.isInstance(d)) {
                // A match must hold on two polls in a row for the same screen object; a miss
                // resets last, so a screen replaced within one poll is never returned.
                if (d == last) {
                    return d;
                }
                last = d;
            } else {
                last = null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for [" + text + "], screen shows: " + seen);
    }

    /** Title, class, texts, items and commands of a screen, one string. */
    public static String describe(Displayable d) throws Exception {
        if (d == null) {
            return "";
        }
        // Class name and title lead, a null title showing as "null"; commands follow last in
        // brackets, so "[label]" finds a command, as press relies on.
        StringBuffer sb = new StringBuffer(d.getClass().getName()).append('|').append(d.getTitle()).append('|');
        if (d instanceof Alert) {
            sb.append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                sb.append(((List) d).getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                sb.append(it.getLabel()).append(':');
                if (it instanceof StringItem) {
                    sb.append(((StringItem) it).getText());
                } else if (it instanceof TextField) {
                    sb.append(((TextField) it).getString());
                }
                sb.append('\n');
            }
        } else {
            // Canvases have no standard text, so a field named text is read by reflection;
            // LoadingCanvas keeps its question there, which lets waitFor read a confirm screen.
            Object text = field(d, "text");
            sb.append(text == null ? "" : text);
        }
        Vector cmds = commands(d);
        for (int i = 0; i < cmds.size(); i++) {
            sb.append("[").append(((Command) cmds.elementAt(i)).getLabel()).append("]");
        }
        return sb.toString();
    }

    static Vector commands(Displayable d) throws Exception {
        // getCommands is a non-public method of the emulator's Displayable, so it is reached by
        // reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static Object field(Object o, String name) {
        // Walks from the class up through its superclasses, so an inherited field is found; any
        // failure, a missing field included, moves on, and null means not found or a null value.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        // The brackets make the wait match a whole command label, not part of a longer one.
        Displayable d = waitFor("[" + label + "]");
        Vector cmds = commands(d);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            // The first command whose label equals the text exactly is used, and its listener is
            // called directly on the test's own thread; a screen with no listener makes this
            // throw.
            if (c.getLabel().equals(label)) {
                Method m = Displayable.class.getDeclaredMethod("getCommandListener");
                m.setAccessible(true);
                ((CommandListener) m.invoke(d)).commandAction(c, d);
                return;
            }
        }
    }

    /** Picks the list entry that starts with the text, as FIRE on it does. */
    public static void choose(String entry) throws Exception {
        // The wait matches the entry anywhere in the list, but only an entry that starts with it
        // is chosen; one that merely contains it is skipped without error.
        List l = (List) waitFor(List.class, entry);
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(entry)) {
                l.setSelectedIndex(i, true);
                Method m = Displayable.class.getDeclaredMethod("getCommandListener");
                m.setAccessible(true);
                ((CommandListener) m.invoke(l)).commandAction(List.SELECT_COMMAND, l);
                return;
            }
        }
    }

    /** Marks the entry of a choice list (EXCLUSIVE or MULTIPLE) that starts with the text. */
    public static void select(String entry) throws Exception {
        List l = (List) waitFor(List.class, entry);
        // Every entry starting with the text is marked and nothing reaches the listener, so the
        // caller presses the form's save command afterwards.
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(entry)) {
                l.setSelectedIndex(i, true);
            }
        }
    }

    /** Types into the form's text field with this label. */
    public static void type(String label, String text) throws Exception {
        Form f = (Form) waitFor(Form.class, label);
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) {
                ((TextField) f.get(i)).setString(text);
            }
        }
    }

    /** Selects entry index of the form's choice group with this label. */
    public static void pick(String label, int index) throws Exception {
        Form f = (Form) waitFor(Form.class, label);
        for (int i = 0; i < f.size(); i++) {
            // Same exact-label rule as type; setSelectedIndex with true marks entry index.
            if (f.get(i) instanceof ChoiceGroup && label.equals(f.get(i).getLabel())) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(index, true);
            }
        }
    }

    /** Starts the program, takes the image pack when asked, and logs in as a new user. */
    public static void login(String user) throws Exception {
        start();
        // The download is pressed only when the first screen offers it, so login works whether or
        // not the prompt appears.
        if (describe(current()).indexOf("立即下载") != -1) {
            press("立即下载");
        }
        waitFor("用户登录");
        // The user is registered with password pw before the form is filled, so the same pw logs
        // in.
        lobby("5030?u=" + user + "&p=pw&n=" + user + "&s=1&h=0&");
        type("用户名", user);
        type("密码　", "pw");
        press("登录");
        waitFor("游戏列表");
    }

    /** Logs in as a new user and walks to the hall of room 101 (一区, 新手房). */
    public static SeatCanvas enterRoom(String user) throws Exception {
        login(user);
        choose("泡泡龙");
        choose("一区");
        choose("新手房");
        return (SeatCanvas) waitFor(SeatCanvas.class, "[在线用户]");
    }

    /** Registers a second user and brings it into room 101 over the wire. */
    public static void wireUser(String user, String nick) throws Exception {
        lobby("5030?u=" + user + "&p=pw&n=" + nick + "&s=1&h=0&");
        // No second phone runs, only these HTTP requests; the first channel call also creates the
        // user's entry in heard, which starts its keep-alive polls.
        channel(user, "10005004?u=" + user + "&p=9001~10015005r=101~10025009?r=101");
    }

    /** What the wire users heard on the game channel and no poll has taken yet. */
    static final java.util.Hashtable heard = new java.util.Hashtable();

    /** The wire users poll like a client does, so the stand-in sees them alive. */
    static final Thread keepAlive = new Thread() {
        public void run() {
            // Once a second each user in heard sends a poll part, whose answer channel adds to
            // heard like any other; removing a user from heard stops its polls, and exceptions are
            // dropped so one failed request does not end the thread.
            while (true) {
                try {
                    Thread.sleep(1000);
                    java.util.Enumeration users = heard.keys();
                    while (users.hasMoreElements()) {
                        channel((String) users.nextElement(), "18995031?");
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    static {
        // Daemon, so this endless thread does not keep the test JVM alive.
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    /** Waits until a wire user has heard the text on the game channel; returns what it heard up to there. */
    public static String poll(String user, String text) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            // channel must have run for the user first; otherwise sb is null and the synchronized
            // block throws.
            StringBuffer sb = (StringBuffer) heard.get(user);
            // Locked because keepAlive appends to the same buffer from its own thread.
            synchronized (sb) {
                int at = sb.toString().indexOf(text);
                if (at != -1) {
                    // Everything up to the end of the match is taken out, so a later poll only
                    // searches newer text and skipped lines are lost; with "x~9023?~y~" and text
                    // "9023?" this returns "x~9023?" and leaves "~y~".
                    String got = sb.substring(0, at + text.length());
                    sb.delete(0, at + text.length());
                    return got;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(user + " never got [" + text + "], got: " + heard.get(user));
    }

    /** Logs in, enters room 101 with a wire user "bob" and starts a game with him at table 1. */
    public static GameScreen startGame(String user) throws Exception {
        enterRoom(user);
        wireUser("bob", "Bob");
        return playWithBob();
    }

    /**
     * bob, in room 101, and the phone's user in its room hall sit at table 1 and raise hands, so
     * the game starts and the phone shows its score sheet.
     */
    public static GameScreen playWithBob() throws Exception {
        // The wire user's parts go first, then the phone sits at table 1 and sends UP; the wait on
        // "9023?" holds until that line reaches the wire user's channel.
        channel("bob", "10105011r=101&t=1&p=2&c=1&~10115013?");
        sit(1);
        action(Canvas.UP);
        poll("bob", "9023?");
        GameScreen game = (GameScreen) waitFor(GameScreen.class, "");
        // Returns only once the static GameScreen.screenMode reaches 0.
        until("score sheet", new Condition() {
            public boolean holds() {
                return GameScreen.screenMode == 0;
            }
        });
        return game;
    }

    /** Starts a round from the phone's game menu; bob accepts. */
    public static void startRound() throws Exception {
        key(Canvas.KEY_STAR);
        choose("开始");
        // The phone's start request must reach the wire user before its answer part is sent.
        poll("bob", "2004?");
        channel("bob", "10402005?r=1&n=3");
        final Object game = waitFor(GameScreen.class, "");
        until("aiming in play", new Condition() {
            public boolean holds() {
                // Field.get boxes an int field as Integer, so equals with new Integer(1) tests
                // this screen's gameState for 1.
                return GameScreen.screenMode == 1 && new Integer(1).equals(field(game, "gameState"));
            }
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds. */
    public static void until(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // The condition is checked before the clock, so it runs at least once; an exception from
        // holds ends the wait at once.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what + "; screen shows: " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    /** Opens a table from the room hall and sits down on its first seat. */
    public static void sit(int table) throws Exception {
        openTable(table);
        press("坐下");
        waitFor(SeatCanvas.class, "[站起]");
    }

    /** Walks the room hall's grid to a table and opens its detail view. */
    public static void openTable(int table) throws Exception {
        // The first two loops walk back to table 1 from wherever the selection is, so the moves
        // below count from there, tables running from 1 row by row; with 4 columns, table 10 takes
        // (10 - 1) / 4 = 2 DOWNs and (10 - 1) % 4 = 1 RIGHT.
        while (SeatCanvas.selected > SeatCanvas.columns) {
            action(Canvas.UP);
        }
        while (SeatCanvas.selected > 1) {
            action(Canvas.LEFT);
        }
        for (int i = 0; i < (table - 1) / SeatCanvas.columns; i++) {
            action(Canvas.DOWN);
        }
        for (int i = 0; i < (table - 1) % SeatCanvas.columns; i++) {
            action(Canvas.RIGHT);
        }
        action(Canvas.FIRE);
        waitFor(SeatCanvas.class, "[返回]");
    }

    /** Waits until the list on screen no longer shows the text. */
    public static void waitGone(String text) throws Exception {
        // Unlike waitFor there is no second poll: the first description without the text ends the
        // wait, and a null screen counts as gone.
        long end = System.currentTimeMillis() + WAIT;
        while (describe(current()).indexOf(text) != -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still shown: " + text);
            }
            Thread.sleep(50);
        }
    }

    /** Speaks the lobby's wire format, for a second user: the answer, decoded. */
    public static String lobby(String command) throws Exception {
        // The body is one writeUTF string and the answer one readUTF string, which
        // fromLatin1ToUtf8 turns into text.
        java.net.HttpURLConnection c = post("/movegame/gameServlet1", command);
        return RecordStoreUtil.fromLatin1ToUtf8(new java.io.DataInputStream(c.getInputStream()).readUTF());
    }

    /** Speaks the game channel's wire format for a second user: parts "SEQ" + command, joined by "~". */
    public static String channel(String user, String parts) throws Exception {
        // The user's name goes along as a who parameter after the parts.
        java.net.HttpURLConnection c = post("/movegame/gp1", parts + "&who=" + user);
        java.io.InputStream in = c.getInputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Only the first line of the answer is read, up to a newline byte or the end of the
        // stream, then decoded as UTF-8.
        for (int ch; (ch = in.read()) != -1 && ch != 10;) {
            b.write(ch);
        }
        String answer = new String(b.toByteArray(), "UTF-8");
        // The first call for a user creates its buffer; every answer, even an empty one, is
        // appended with a '~' after it, which poll later searches and trims.
        if (!heard.containsKey(user)) {
            heard.put(user, new StringBuffer());
        }
        StringBuffer sb = (StringBuffer) heard.get(user);
        synchronized (sb) {
            sb.append(answer).append('~');
        }
        return answer;
    }

    static java.net.HttpURLConnection post(String path, String body) throws Exception {
        // Every request goes to port 80 of this machine, where the server started above listens.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // writeUTF sends a two-byte length and then the text in modified UTF-8; closing the stream
        // finishes the body before the caller reads the answer.
        new java.io.DataOutputStream(c.getOutputStream()).writeUTF(body);
        c.getOutputStream().close();
        return c;
    }

    /** Presses the key of a game action (Canvas.LEFT, FIRE, ...) on the current canvas. */
    public static void action(int gameAction) throws Exception {
        // Throws ClassCastException unless a Canvas is on screen; the canvas maps the game action
        // to its own key code.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses and releases a key on the current canvas. */
    public static void key(int keyCode) throws Exception {
        Canvas c = (Canvas) current();
        // keyPressed and keyReleased are protected, so they are reached by reflection; invoke
        // still runs the screen's own overrides, press before release, on the test thread.
        Method p = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        Method r = Canvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
        p.setAccessible(true);
        r.setAccessible(true);
        p.invoke(c, new Object[] { new Integer(keyCode) });
        r.invoke(c, new Object[] { new Integer(keyCode) });
    }
}
