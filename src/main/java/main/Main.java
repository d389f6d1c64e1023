/*
 * Runs a mobile game-lobby client as a single MIDlet that owns every screen: login and
 * registration forms, game, server and room lists, the room seat canvas, user details, message
 * boxes, confirm prompts and the game canvas. User input enters through commandAction, and the
 * shared currentPage tag decides what Select and Back mean. Slow network work is deferred through
 * scheduleMessage into CommandTask callbacks that reach onResult by numeric event code. Server
 * pushes arrive in handleServerEvent. Screens are built lazily and torn down together with their
 * image sets, so each prepare or load call must stay paired with its close or free call.
 */
package main;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.BaseTable;
import unnamed.CommandTask;
import unnamed.DataListener;
import unnamed.EmojiPicker;
import unnamed.GameClient;
import unnamed.IdLists;
import unnamed.ImageCache;
import unnamed.LoadingCanvas;
import unnamed.MessageCanvas;
import unnamed.QueryString;
import unnamed.RecordStoreUtil;
import unnamed.ScreenManager;
import unnamed.ScrollCanvas;
import unnamed.SeatCanvas;

public class Main extends MIDlet implements CommandListener,DataListener {

    /**
     * Name of the selected game, set in enterGame from ScreenManager. It is also the record key
     * under which the seat-search choice is saved, and the argument of the ranking request.
     */
    public static String currentGame = "";
    private static BaseCanvas gameCanvas;
    private static LoadingCanvas loadingCanvas;
    public static EmojiPicker chatInputCanvas;

    public static MessageCanvas progressCanvas;
    public static Display display;
    private static Form registerForm;

    private static Command roomBackCommand;
    private static Command confirmCommand;
    private static Command denyCommand;
    private static Command roomOnlineUsersCommand;
    private static Command backCommand;
    private static Command findSeatCommand;
    private static Command saveSeatCommand;
    private static Command backToRoomUsersCommand;
    private static Command addFriendCommand;
    private static Command blockUserCommand;
    private static Command addFriendStarCommand;
    private static Command blockUserStarCommand;
    private static Command saveSettingsCommand;
    private static Command opponentSettingsCommand;
    private static Command settingsOkCommand;
    private static Command inviteCommand;
    private static Command findFriendCommand;
    private static Command sendSmsCommand;
    private static Command cancelCommand;
    private static Command sendMessageCommand;
    private static Command replyCommand;
    private static Command nextMessageCommand;
    private static Command sitDownCommand;
    private static Command standUpCommand;
    private static Command leaveCommand;
    private static Command watchCommand;
    private static Command backToUserDetailCommand;
    private static Command changeServerCommand;
    private static Command changeRoomCommand;
    private static Command changeGameCommand;
    private static Command registerSubmitCommand;
    private static Command serverBackCommand;
    private static Command roomListBackCommand;
    private static Command gameBackCommand;
    private static Command tableBackCommand;
    private static Command sendToOkCommand;
    private static Command sendSmsFriendCommand;
    private static Command updateProfileCommand;
    private static Command insertEmoticonCommand;
    private static Command updateUserInfoCommand;
    private static Command cancelInputCommand;
    private static Command userFilterCommand;
    private static Command sendWhisperCommand;
    private static Command complaintCommand;
    private static Command rankingCommand;
    private static Command loginCommand;
    private static Command registerCommand;
    private static Command exitCommand;
    private static Command roomBackToHallCommand;
    private static Command selectCommand;
    /**
     * Together with imageHeight this forms the size directory of image download URLs in
     * downloadResource; with both at 128 the path segment is "128_128".
     */
    public static int imageWidth = 128;
    public static int imageHeight = 128;

    /**
     * Filter queries passed to session.matchesFilter. They are parallel by index with
     * roomFilterNames and with the five rows of userSelectList, so all three must keep the same
     * order; filterIndex selects the active one.
     */
    public static final String[] roomFilters = {"?a=1&", "?f=1&c=1&b=0&n=0", "?h=>100",
                                                "?h=<100&l=>100","?l=<100"};
    public static final String[] roomFilterNames = { "所有在线用户", "在线朋友列表", "水平高的用户",
                                                   "水平相当的用户", "水平低的用户"};
    private static Form loginForm;
    private static Form userInfoForm;
    private static Form opponentSettingsForm;
    private static TextField userNameField;
    private static TextField passwordField;

    private static TextField regUserNameField;
    private static TextField regPasswordField;
    private static TextField regConfirmPasswordField;
    private static TextField nicknameField;
    private static TextBox dropRateTextBox;
    private static TextBox netSpeedTextBox;
    private static TextBox pointsTextBox;
    private static TextBox pointsDiffTextBox;
    private static TextBox messageTextBox;
    private static TextBox replyTextBox;
    private static List serverList;
    private static List roomList;
    private static List roomUserList;
    private static List tableUserList;
    private static List seatList;
    private static List userSelectList;
    private static List friendList;
    private static List gameList;
    private static List sendToList;
    /**
     * Tag of the screen last shown ("login", "register", "list_Game", "serverlist", "roomlist",
     * "roomhall", "roomuserlist", "tableuserlist", "userdetail", "game", ...). handleSelect,
     * handleBack and openUserDetail branch on it, so every show method that takes part in those
     * flows must set it.
     */
    public static String currentPage = "";

    public static GameClient session = null;
    /**
     * Rows behind whichever list was filled last; a list's selected index is used directly as an
     * index here. Element types differ by screen: String[] rows for servers, rooms, friends and
     * rankings, plain user-id Strings for the table and send-to lists. It must be refilled
     * together with its list.
     */
    public static Vector currentList = new Vector();
    /**
     * User ids in the same order as the rows of roomUserList. addRoomUser, removeRoomUser and
     * refreshRoomUserList keep the two aligned, and row i of the list is resolved through element
     * i.
     */
    public static Vector roomUserNames = new Vector();
    public static SeatCanvas roomCanvas = null;
    public static StringItem infoItem;

    /**
     * Seconds left on a timed confirm prompt; -1 when no countdown is running. Each timer tick
     * decrements it in onResult, and handleConfirm resets it.
     */
    public static int countdownSeconds = -1;
    public static Timer countdownTimer = null;
    /**
     * Key of the open confirm prompt. handleConfirm dispatches on it ("down", "invite",
     * "askforbegin", "askforleave", "leavegame", "toleaveother", or any key starting with "game").
     */
    public static String pendingAction = "";
    /**
     * Shared text buffer: the countdown prompt text that onResult repaints with the remaining
     * seconds, and the detail text that showUserDetail builds.
     */
    public static String infoText = "";
    public static String selectedUser = "";
    public static int filterIndex = 0;
    public static int settingIndex = 0;
    public static ChoiceGroup opponentSettingsGroup;
    public static ChoiceGroup genderGroup;
    public static ChoiceGroup avatarGroup;
    /**
     * Snapshot of the opponent-settings check boxes taken before the latest change. The item
     * listener compares against it to find boxes that were just checked.
     */
    public static boolean[] settingFlags;

    /**
     * Hands data from the UI thread to deferred event codes and prompts. It carries "m" (message
     * text for codes 7 and 12), "s" (server row for 14), "r" (room id for 15), and the invitation
     * fields r, t, p, n used by sitDown. Callers clear it before filling it because all these
     * flows share one table.
     */
    public static final Hashtable pendingParams = new Hashtable();
    /**
     * Numeral words for 0 to 10, indexed by people count in showSeatSearch; a table's seatCount
     * must therefore not exceed 11.
     */
    public static final String[] chineseNumerals = {"零", "一", "二", "三",
                                                   "四", "五", "六", "七", "八",
                                                   "九", "十"};
    public static ScrollCanvas chatCanvas;
    /**
     * Last opponent-settings query, stored by saveSettings or received with server message 9034.
     * applySettings reads it when the settings form is first built.
     */
    public static String lastSettingsString = "";

   /**
    * Chooses a flash message over a normal one. It is read when the message screens are first
    * built (box length and emoticon command), when titling the box, and when sending; event 7
    * resets it afterwards.
    */
   public static boolean isWhisper = false;

    /**
     * Time the message bar last started showing. queueMessage and paintMessageBar compare it with
     * messageIntervalMs to throttle the bar and to decide whether to draw it.
     */
    public static long lastMessageTime = 0;
    public static String messageName = "";
    public static String messageText = "";
    /**
     * Each message-bar text stays for 2800 ms. Messages arriving sooner wait in pendingMessages
     * until event 17 pops them.
     */
    public static int messageIntervalMs = 2800;
    public static final Vector pendingMessages = new Vector();
    /**
     * Answer to a start request, stored by handleConfirm and sent later by event 11.
     */
    public static boolean confirmResult;
    /**
     * Built once here; enterGame hands its listener to the current game canvas.
     */
    public static List gameMenu;


    /**
     * Creates the display, the network session and the shared canvases. ImageCache.initSpriteRects
     * runs here, once, before any screen asks for sprite frames.
     */
    public Main() {
        this.display = Display.getDisplay(this);
        session = new GameClient(this);
        ScreenManager.setup(session, this);
        progressCanvas = new MessageCanvas(this);
        loadingCanvas = new LoadingCanvas();

        ImageCache.initSpriteRects();
        gameMenu = new List("游戏菜单", List.IMPLICIT);


    }


    /**
     * Builds the login form on first call, pre-filled from the stored credentials (element 0 user
     * name, element 1 password). It adds exitCommand, which startApp creates, so this must not run
     * before startApp. Later calls just redisplay the cached form.
     */
    public void showLoginForm() {
        if (loginForm == null) {
            loginCommand = new Command("登录", Command.SCREEN, 1);
            registerCommand = new Command("注册", Command.SCREEN, 2);
            loginForm = new Form("用户登录");

            String[] saved = RecordStoreUtil.loadCredentials();
            userNameField = new TextField("用户名", saved[0], 10, TextField.EMAILADDR);
            passwordField = new TextField("密码　", saved[1], 20, TextField.PASSWORD | TextField.EMAILADDR);

            // Empty string items serve only as spacing around the two input fields.
            loginForm.append("");
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(registerCommand);
            loginForm.addCommand(exitCommand);
            loginForm.append(userNameField);
            loginForm.append(passwordField);
            loginForm.append("");
            loginForm.append("");
            loginForm.setCommandListener(this);
        }
        display.setCurrent(loginForm);
        currentPage = "login";
    }

    /**
     * Drops every login reference so the next showLoginForm builds a fresh form with freshly
     * loaded credentials. performLogin calls it after moving to another screen.
     */
    public void clearLoginForm() {
        loginCommand = null;
        registerCommand = null;
        userNameField = null;
        passwordField = null;
        loginForm = null;

        System.gc();
    }

    /**
     * Reverses prepareUserInfoForm. It reloads the game or room image set that was freed, chosen
     * by the same gameState test. It then removes the items showUserDetail added: first the info
     * item at index 1, then the avatar ImageItem at index 0, clearing its image before deleting
     * it. The form and its commands are kept for reuse.
     */
    public void closeUserInfoForm() {
        if (GameClient.gameState >= 4) {
            loadGameImages();
        } else {
            loadRoomImages();
        }
        if (userInfoForm != null) {
            userInfoForm.delete(1);
            ((ImageItem) userInfoForm.get(0)).setImage(null);
            userInfoForm.delete(0);

            System.gc();
        }
    }

    /**
     * Frees the current image set (game set when gameState is 4 or more, room set otherwise)
     * before the user form inserts an avatar image. It builds the form and commands only once. The
     * three back commands share one label but are separate objects, so commandAction can tell
     * which screen to return to.
     */
    public void prepareUserInfoForm() {
        if (GameClient.gameState >= 4) {
            freeGameImages();
        } else {
            freeRoomImages();
        }
        if (userInfoForm == null) {
            tableBackCommand = new Command("返回", Command.BACK, 3);
            backToRoomUsersCommand = new Command("返回", Command.BACK, 3);
            backToUserDetailCommand = new Command("返回", Command.BACK, 3);
            addFriendCommand = new Command("朋友", Command.SCREEN, 1);
            blockUserCommand = new Command("不欢迎的人", Command.SCREEN, 1);
            addFriendStarCommand = new Command("(*)朋友", Command.SCREEN, 1);
            blockUserStarCommand = new Command("(*)不欢迎的人", Command.SCREEN, 1);
            inviteCommand = new Command("邀请", Command.SCREEN, 1);
            sendSmsCommand = new Command("发送短信", Command.SCREEN, 1);
            sendWhisperCommand = new Command("发送闪信", Command.SCREEN, 1);

            userInfoForm = new Form("用户信息");
            infoItem = new StringItem("", "");
            userInfoForm.addCommand(backToRoomUsersCommand);
            userInfoForm.setCommandListener(this);
        }
    }

    /**
     * Creates the exit, cancel and back commands before any form adds them. It then checks that
     * resources "1" and "819" load from the image cache. If either is missing, it opens a confirm
     * prompt with action "down", default answer true and seconds -1, so no countdown runs and the
     * user must choose.
     */
    public void startApp() {
        exitCommand = new Command("退出", Command.SCREEN, 30);
        cancelCommand = new Command("取消", Command.BACK, 3);
        progressCanvas.addCommand(exitCommand);
        progressCanvas.setCommandListener(this);
        loadingCanvas.setCommandListener(this);
        backCommand = new Command("返回", Command.BACK, 1);

        if (ImageCache.loadImage("1") && ImageCache.loadImage("819")) {
            showLoginForm();
        } else {
            showAlertWithTimer("","由于您是第一次使用，系统将要下载一个图像包，可能需要花费几分钟，同意吗？",
                                                 "立即下载","稍候再试","down", true, -1);
        }
    }

    /**
     * Relies on prepareSendToList and showSendToUsers having built and filled sendToList. With no
     * rows it shows a two-second warning instead of an empty list.
     */
    public void showSendToList() {
        if (sendToList.size() == 0) {
            showAlert("状态", "没有发现好友！", null, AlertType.WARNING, 2000);
        } else {
            display.setCurrent(sendToList);
        }
    }

    /**
     * Adds text to whatever is already typed in the message box and brings the box back to the
     * screen. The box must exist, so prepareMessageScreens must have run.
     */
    public void appendMessageText(String text) {
        String old = messageTextBox.getString();
        messageTextBox.insert("", 0);

        String result = old + text;
        messageTextBox.setString(result);
        display.setCurrent(messageTextBox);
    }


   /**
    * Resource ids are the decimal strings of the codes; for example, 11 loads resource "11".
    */
   public void loadImages(int[] code)
    {
        for(int i=0;i<code.length;i++) {
            loadImage(code[i]+"");
        }
    }

   public void freeImages(int[] code)
    {
        for(int i=0;i<code.length;i++) {
            freeImage(code[i]+"");
        }
    }

  /**
   * Loads only row group of the two-dimensional code table. loadGameImages passes the current game
   * index, so each game loads just its own extra images.
   */
  public void loadImageGroup(int[][] code,int group)
    {
        for(int i=0;i<code[group].length;i++) {
            loadImage(code[group][i]+"");
        }
    }


    /**
     * Builds the reply box, message box, chat canvas and emoji picker once, until closeMessageBox
     * drops them. Building first frees the game or room image set and loads the PAIR_CODES_X
     * images. Because everything is built only when replyTextBox is null, the isWhisper value at
     * build time fixes the box capacity (20 or 200 characters) and whether the emoticon command is
     * present.
     */
    public void prepareMessageScreens() {

        if (replyTextBox == null) {
            if (GameClient.gameState >= 4) {
                freeGameImages();
            } else {
                freeRoomImages();
            }
            loadImages(IdLists.PAIR_CODES_X);

            replyTextBox = new TextBox("", "", 200, TextField.ANY);
            replyCommand = new Command("回复", Command.SCREEN, 1);
            nextMessageCommand = new Command("下一条", Command.SCREEN, 1);
            replyTextBox.setCommandListener(this);


            int maxLength = isWhisper ? 20 : 200;

            messageTextBox = new TextBox("", "", maxLength, TextField.ANY);
            sendMessageCommand = new Command("发送", Command.SCREEN, 3);
            insertEmoticonCommand = new Command("插入表情", Command.SCREEN, 2);
            messageTextBox.addCommand(cancelCommand);
            if (isWhisper == false) {
                messageTextBox.addCommand(insertEmoticonCommand);
            }
            messageTextBox.addCommand(sendMessageCommand);
            messageTextBox.setCommandListener(this);

            chatCanvas = new ScrollCanvas(this);
            chatCanvas.setCommandListener(this);
            chatInputCanvas = new EmojiPicker(session, this);
            cancelInputCommand = new Command("取消", Command.SCREEN, 2);
            chatInputCanvas.addCommand(cancelInputCommand);
            chatInputCanvas.setCommandListener(this);
        }
    }

    /**
     * Does nothing unless the message screens exist (replyTextBox non-null). Otherwise it frees
     * PAIR_CODES_Y, restores the game or room image set, marks the chat canvas finished, and drops
     * all message-screen references. Many navigation paths call it (showGameScreen,
     * showAlertWithTimer, handleBack), so it must stay harmless when nothing is open.
     */
    public void closeMessageBox() {
        if (replyTextBox != null) {
            freeImages(IdLists.PAIR_CODES_Y);
            if (GameClient.gameState >= 4) {
                loadGameImages();
            } else {
                loadRoomImages();
            }
            replyTextBox = null;
            replyCommand = null;
            nextMessageCommand = null;
            messageTextBox = null;
            sendMessageCommand = null;

            insertEmoticonCommand = null;

            chatCanvas.finished = true;
            chatCanvas = null;
            chatInputCanvas = null;
            cancelInputCommand = null;
        }
    }

    /**
     * Releases the full item set, the one game screens use.
     */
    public void freeGameImages() {
        freeImages(IdLists.ITEM_CODES_ALL);
    }

    /**
     * Releases the subset that room screens use.
     */
    public void freeRoomImages() {
        freeImages(IdLists.ITEM_CODES_SUB);
    }

    /**
     * Frees the game set first, so room and game images are never held together, then loads the
     * main room set.
     */
    public void loadRoomImages() {
        freeGameImages();
        loadImages(IdLists.ITEM_CODES_MAIN);
    }

    /**
     * Frees the room subset, then loads the shared game images plus the group for
     * ScreenManager.currentIndex. enterGame must therefore have chosen the game before this runs.
     */
    public void loadGameImages() {
        freeRoomImages();
        loadImages(IdLists.ITEM_CODES_ALT);
        loadImageGroup(IdLists.ITEM_CODE_GROUPS, ScreenManager.currentIndex);
    }

    /**
     * Multiple-choice list of recipients, built once. showSendToUsers refills it on each use.
     */
    public void prepareSendToList() {
        if (sendToList == null) {
            sendToList = new List("发送给", Choice.MULTIPLE);
            sendToOkCommand = new Command("确定", Command.SCREEN, 1);
            sendToList.addCommand(cancelCommand);
            sendToList.addCommand(sendToOkCommand);
            sendToList.setCommandListener(this);
        }
    }

    /**
     * Tears down the room screens when play starts (server messages 1005 and 9027). Every command
     * is removed from its screen before the references are nulled. A non-null roomCanvas marks
     * that these screens exist, so the whole block is skipped when they are already gone.
     * tableUserList and gameBackCommand are left in place.
     */
    public void clearRoomCanvas() {
        if (roomCanvas != null) {
            gameList.removeCommand(exitCommand);
            gameList.removeCommand(roomListBackCommand);
            roomListBackCommand = null;
            gameList = null;

            userSelectList.removeCommand(backCommand);
            userSelectList = null;

            seatList.removeCommand(saveSeatCommand);
            seatList.removeCommand(roomBackToHallCommand);
            seatList = null;
            saveSeatCommand = null;

            friendList.removeCommand(roomBackToHallCommand);
            friendList.removeCommand(sendSmsFriendCommand);
            roomBackToHallCommand = null;
            sendSmsFriendCommand = null;
            friendList = null;

            roomUserList.removeCommand(selectCommand);
            roomUserList.removeCommand(backCommand);
            roomUserList = null;

            serverList.removeCommand(serverBackCommand);
            serverBackCommand = null;
            serverList = null;

            roomList.removeCommand(roomBackCommand);
            roomBackCommand = null;
            roomList = null;

            roomCanvas.removeCommand(roomOnlineUsersCommand);
            roomCanvas.removeCommand(userFilterCommand);
            roomCanvas.removeCommand(findSeatCommand);
            roomCanvas.removeCommand(opponentSettingsCommand);
            roomCanvas.removeCommand(rankingCommand);
            roomCanvas.removeCommand(findFriendCommand);
            roomCanvas.removeCommand(changeServerCommand);
            roomCanvas.removeCommand(changeRoomCommand);
            roomCanvas.removeCommand(changeGameCommand);
            roomCanvas.removeCommand(exitCommand);
            changeGameCommand = null;
            changeServerCommand = null;
            changeRoomCommand = null;
            findFriendCommand = null;
            opponentSettingsCommand = null;
            rankingCommand = null;
            roomOnlineUsersCommand = null;
            userFilterCommand = null;
            findSeatCommand = null;
            sitDownCommand = null;
            standUpCommand = null;
            leaveCommand = null;
            watchCommand = null;
            roomCanvas = null;
        }
    }

    /**
     * Always reloads the room image set. The lists, the seat canvas and the command objects are
     * built only when roomCanvas is null. Command priorities set menu order: the hall menu runs
     * from online users (1) to change game (11), then the seat actions sit, stand, ask-to-leave
     * and watch (12 to 15).
     */
    public void prepareRoomScreens() {
        loadRoomImages();
        if (roomCanvas == null) {
            roomBackToHallCommand = new Command("返回", Command.BACK, 3);
            roomListBackCommand = new Command("返回", Command.SCREEN, 2);
            selectCommand = new Command("选定", Command.SCREEN, 1);
            gameList = new List("游戏列表", Choice.IMPLICIT);
            gameList.addCommand(selectCommand);
            gameList.addCommand(roomListBackCommand);
            gameList.setCommandListener(this);

            userSelectList = new List("用户选择", Choice.IMPLICIT);
            userSelectList.insert(0, "全部用户", null);
            userSelectList.insert(1, "只显示朋友和密友", null);
            userSelectList.insert(2, "只显示水平高的用户", null);
            userSelectList.insert(3, "只显示水平相当的用户", null);
            userSelectList.insert(4, "只显示水平低的用户", null);
            userSelectList.addCommand(selectCommand);
            userSelectList.addCommand(backCommand);
            userSelectList.setCommandListener(this);

            seatList = new List("找座位设置", Choice.EXCLUSIVE);
            saveSeatCommand = new Command("保存", Command.SCREEN, 1);
            roomBackToHallCommand = new Command("返回", Command.BACK, 3);
            seatList.addCommand(saveSeatCommand);
            seatList.addCommand(roomBackToHallCommand);
            seatList.setCommandListener(this);
            sendSmsFriendCommand = new Command("发送短信", Command.SCREEN, 1);
            friendList = new List("好友列表", Choice.IMPLICIT);
            friendList.addCommand(roomBackToHallCommand);
            friendList.addCommand(sendSmsFriendCommand);
            friendList.setCommandListener(this);
            roomUserList = new List("所有在线用户", Choice.IMPLICIT);
            roomUserList.addCommand(selectCommand);
            roomUserList.addCommand(backCommand);
            roomUserList.setCommandListener(this);

            tableUserList = new List("玩家情况", Choice.IMPLICIT);
            tableUserList.addCommand(selectCommand);
            gameBackCommand = new Command("返回", Command.SCREEN, 1);
            tableUserList.addCommand(gameBackCommand);
            tableUserList.setCommandListener(this);

            serverBackCommand = new Command("返回", Command.SCREEN, 1);
            serverList = new List("服务器列表", Choice.IMPLICIT);
            serverList.addCommand(selectCommand);
            serverList.addCommand(serverBackCommand);
            serverList.setCommandListener(this);

            roomBackCommand = new Command("返回", Command.SCREEN, 1);
            roomList = new List("房间列表", Choice.IMPLICIT);
            roomList.addCommand(selectCommand);
            roomList.addCommand(roomBackCommand);
            roomList.setCommandListener(this);

            roomOnlineUsersCommand = new Command("在线用户", Command.SCREEN, 1);
            findFriendCommand = new Command("查找好友", Command.SCREEN, 2);
            opponentSettingsCommand = new Command("对手条件设置", Command.SCREEN, 3);
            rankingCommand = new Command("火爆排行榜", Command.SCREEN, 4);
            complaintCommand = new Command("投诉和建议", Command.SCREEN, 5);

            findSeatCommand = new Command("找座位设置", Command.SCREEN, 6);
            userFilterCommand = new Command("用户分类查找", Command.SCREEN, 7);
            updateUserInfoCommand = new Command("更新用户信息", Command.SCREEN, 8);
            changeRoomCommand = new Command("更换房间", Command.SCREEN, 9);
            changeServerCommand = new Command("更换服务器", Command.SCREEN, 10);
            changeGameCommand = new Command("更换游戏", Command.SCREEN, 11);

            sitDownCommand = new Command("坐下", Command.SCREEN, 12);
            standUpCommand = new Command("站起", Command.SCREEN, 13);
            leaveCommand = new Command("请离开", Command.SCREEN, 14);
            watchCommand = new Command("观战", Command.SCREEN, 15);
            roomCanvas = new SeatCanvas(session, this);

            roomCanvas.setCommandListener(this);
        }
    }
    /**
     * dataType is passed unchanged to downloadResource for each id: 0 for png images, 1 for the
     * other file type.
     */
    public void downloadImages(int[] code,byte dataType)
    {
        for(int i=0;i<code.length;i++) {
            downloadResource(code[i] + "", dataType);
        }
    }

    /**
     * Reached through event 1 after the user accepts the first-run download prompt. It fetches
     * every id in ITEM_CODES_EXTENDED one after another, and only then shows the login form.
     */
    public void downloadImagePack() {
        downloadImages(IdLists.ITEM_CODES_EXTENDED,(byte)0);
        System.gc();
        showLoginForm();
    }

    /**
     * A null updateProfileCommand marks the form as not yet built. Image "11" is loaded first
     * because the avatar choices are frames of it: choice i uses frame i + 1, so avatars 0 to 4
     * map to frames 1 to 5.
     */
    public void prepareRegisterForm() {
        if (updateProfileCommand == null) {
            loadImage("11");
            updateProfileCommand = new Command("更新", Command.SCREEN, 1);
            registerSubmitCommand = new Command("注册", Command.SCREEN, 1);
            registerForm = new Form("用户注册");
            regUserNameField = new TextField("用户名", "", 10, TextField.EMAILADDR);
            regPasswordField = new TextField("密码", "", 20, TextField.PASSWORD | TextField.EMAILADDR);
            regConfirmPasswordField = new TextField("确认密码", "", 20, TextField.PASSWORD | TextField.EMAILADDR);
            nicknameField = new TextField("名称", "", 10, TextField.ANY);
            genderGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
            genderGroup.append("未选", null);
            genderGroup.append("男", null);
            genderGroup.append("女", null);
            avatarGroup = new ChoiceGroup("请选择头像", ChoiceGroup.EXCLUSIVE);

            for (int i = 0; i < 5; ++i) {
                avatarGroup.append("头像" + i, ImageCache.makeFrame("11", i + 1));
            }

            registerForm.append(regUserNameField);
            registerForm.append(regPasswordField);
            registerForm.append(regConfirmPasswordField);
            registerForm.append(nicknameField);
            registerForm.append(genderGroup);
            registerForm.append(avatarGroup);
            registerForm.addCommand(registerSubmitCommand);
            registerForm.addCommand(updateProfileCommand);
            registerForm.addCommand(cancelCommand);
            registerForm.setCommandListener(this);
        }
    }

    /**
     * Registration and profile update share one form. The update view deletes the user-name field,
     * leaving 5 items instead of 6, so it is put back here at index 0 when missing. All inputs are
     * reset, and gender index 0 is the unselected entry that validateRegistration rejects.
     */
    public void showRegisterPage() {
        prepareRegisterForm();
        registerForm.setTitle("用户注册");
        if (registerForm.size() < 6) {
            registerForm.insert(0, regUserNameField);
        }
        regUserNameField.setString("");
        regPasswordField.setString("");
        regConfirmPasswordField.setString("");
        nicknameField.setString("");
        genderGroup.setSelectedIndex(0, true);
        avatarGroup.setSelectedIndex(0, true);

        // Both action commands are removed before one is re-added, so exactly one of register or
        // update is offered whatever mode the form was last in.
        registerForm.removeCommand(updateProfileCommand);
        registerForm.removeCommand(registerSubmitCommand);
        registerForm.addCommand(registerSubmitCommand);
        display.setCurrent(registerForm);
        currentPage = "register";
    }

    /**
     * Reuses the registration form for profile edits. The user-name field is deleted when present
     * (size 6), so the account name is not shown for editing. Nickname, gender and avatar come
     * from GameClient; password fields start empty.
     */
    public void showUserInfoUpdate() {
        prepareRegisterForm();
        registerForm.setTitle("用户信息：" + GameClient.nickName);
        if (registerForm.size() >= 6) {
            registerForm.delete(0);
        }
        regPasswordField.setString("");
        regConfirmPasswordField.setString("");
        nicknameField.setString(GameClient.nickName);
        genderGroup.setSelectedIndex(GameClient.gender, true);
        avatarGroup.setSelectedIndex(GameClient.avatar, true);

        registerForm.removeCommand(updateProfileCommand);
        registerForm.removeCommand(registerSubmitCommand);
        registerForm.addCommand(updateProfileCommand);
        display.setCurrent(registerForm);
        currentPage = "updateUserInfo";
    }

    public void showLeaveOtherAlert() {
        showAlertWithTimer("确认", "请对方离开此桌？", "是", "否", "toleaveother", false, 10);
    }

    /**
     * prepareRoomScreens runs first because gameList is built there. Deleting index 0 once per old
     * row empties the list. Each ScreenManager.TABLE row supplies its column 1 as the label, so
     * list position equals the game index that event 13 passes to enterGame.
     */
    public void showGameList() {
        prepareRoomScreens();

        int i = gameList.size();
        for (int j = 0; j < i; ++j) {
            gameList.delete(0);
        }
        for (i = 0; i < ScreenManager.TABLE.length; ++i) {
            gameList.append(ScreenManager.TABLE[i][1], null);
        }
        display.setCurrent(gameList);
        currentPage = "list_Game";
    }

    /**
     * Game names not found in ScreenManager (index below 0) are ignored, leaving the current game
     * unchanged.
     */
    public void selectGame(String name) {
        int index = ScreenManager.findIndex(name);
        if (index >= 0) {
            enterGame(index);
        }
    }

    /**
     * The order matters: ScreenManager switches first, so the name, table type and canvas read
     * afterwards belong to the new game. BaseTable is initialised before the canvas's onEnter, and
     * the game menu's commands then go straight to that canvas.
     */
    public void enterGame(int index) {
        ScreenManager.switchTo(index);
        currentGame = ScreenManager.getCurrentName();
        BaseTable.init(ScreenManager.getTableType(), this);

        gameCanvas = ScreenManager.getCurrentScreen();
        gameCanvas.onEnter();

        gameMenu.setCommandListener(gameCanvas);
    }

    public void showGameMenu() {
        gameCanvas.onEnter();
        display.setCurrent(gameMenu);
        currentPage = "gamemenu";
    }

    /**
     * Builds the form once. Seven check boxes: 0 refuse invitations, 1 avoid unwelcome users, 2 to
     * 5 numeric limits (drop rate, net speed, minimum points, point gap), each edited in its own
     * numeric TextBox, and 6 exempt friends. The saved settings are applied before the selection
     * snapshot is taken, so the item listener reacts only to later user changes.
     */
    public void showOpponentSettingsForm() {
        if (opponentSettingsGroup == null) {
            settingsOkCommand = new Command("确定", Command.BACK, 1);
            saveSettingsCommand = new Command("保存设置", Command.SCREEN, 1);
            opponentSettingsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

            opponentSettingsGroup.append("不接受邀请", null);
            opponentSettingsGroup.append("不和不受欢迎的用户同桌", null);
            opponentSettingsGroup.append("不和断线率大于0%的用户同桌", null);
            opponentSettingsGroup.append("不和网速大于0的用户同桌", null);
            opponentSettingsGroup.append("不和积分小于0的用户同桌", null);
            opponentSettingsGroup.append("不和积分差大于+-0的用户同桌", null);
            opponentSettingsGroup.append("我的朋友没有以上限制", null);
            opponentSettingsForm = new Form("对手条件设置");
            opponentSettingsForm.append(opponentSettingsGroup);
            opponentSettingsForm.addCommand(backCommand);
            opponentSettingsForm.addCommand(saveSettingsCommand);
            opponentSettingsForm.setCommandListener(this);
            opponentSettingsForm.setItemStateListener(itemStateListener);

            settingFlags = new boolean[opponentSettingsGroup.size()];

            dropRateTextBox = new TextBox("断线率大于", "", 5, TextField.NUMERIC);
            dropRateTextBox.addCommand(settingsOkCommand);
            dropRateTextBox.setCommandListener(this);

            netSpeedTextBox = new TextBox("网速大于", "", 5, TextField.NUMERIC);
            netSpeedTextBox.addCommand(settingsOkCommand);
            netSpeedTextBox.setCommandListener(this);

            pointsTextBox = new TextBox("积分小于", "", 5, TextField.NUMERIC);
            pointsTextBox.addCommand(settingsOkCommand);
            pointsTextBox.setCommandListener(this);

            pointsDiffTextBox = new TextBox("积分差大于+-", "", 5, TextField.NUMERIC);
            pointsDiffTextBox.addCommand(settingsOkCommand);
            pointsDiffTextBox.setCommandListener(this);

            applySettings(lastSettingsString);
            opponentSettingsGroup.getSelectedFlags(settingFlags);
        }

        display.setCurrent(opponentSettingsForm);
    }

    /**
     * Stable reorder of roomUserNames: own user first, then users whose relation is "0", then
     * users with no relation entry; users with any other relation stay last. Example: [a("0"), me,
     * b(none), c("1")] becomes [me, a, b, c]. Each move removes a later element and reinserts it
     * at newPos, which shifts the skipped elements right by one, so the next unchecked element
     * stays at the next loop index. With relations null, only the first step applies.
     */
    public void sortRoomUsers() {
        String name;
        int newPos = 0;

        int newPos2;
        // the own user goes first
        for (newPos2 = 0; newPos2 < roomUserNames.size();
             ++newPos2) {
            name = (String) roomUserNames.elementAt(newPos2);
            if (name.equals(GameClient.userId)) {

                roomUserNames.removeElementAt(newPos2);
                roomUserNames.insertElementAt(name, newPos);
                newPos2 = ++newPos;
                break;
            }
        }

        // then friends (status "0")
        for (newPos2 = newPos; newPos2 < roomUserNames.size();
             ++newPos2) {
            name = (String) roomUserNames.elementAt(newPos2);
            if (GameClient.relations != null) {
                String val = (String) GameClient.relations.get(name);
                if (val != null && val.equals("0")) {

                    roomUserNames.removeElementAt(newPos2);
                    roomUserNames.insertElementAt(name, newPos);
                    ++newPos;
                }
            }
        }
        // then users without any relation
        for (newPos2 = newPos;
             newPos2 < roomUserNames.size(); ++newPos2) {
            name = (String) roomUserNames.elementAt(newPos2);
            if (GameClient.relations != null && GameClient.relations.get(name) == null) {

                roomUserNames.removeElementAt(newPos2);
                roomUserNames.insertElementAt(name, newPos);
                ++newPos;
            }
        }
    }

    /**
     * Returns without touching the list if the own user is not in playerTable yet. Otherwise it
     * rebuilds roomUserNames from every playerTable key that passes the filter, in hashtable
     * order, so callers run sortRoomUsers and refreshRoomUserList afterwards.
     */
    public void loadRoomUsers(String filter) {
        String[] userInfo = (String[]) GameClient.playerTable.get(GameClient.userId);
        if (userInfo == null) {
            return;
        }
        roomUserNames = null;
        roomUserNames = new Vector();
        Enumeration keys = GameClient.playerTable.keys();
        int count = 0;
        while (keys.hasMoreElements()) {
            String userId = (String) keys.nextElement();
            if (session.matchesFilter(userId, filter)) {
                roomUserNames.insertElementAt(userId, count);
                ++count;
            }
        }
    }

    public void showRoomUserSetup() {
        display.setCurrent(userSelectList);
        currentPage = "roomusersetup";
    }


    /**
     * Rebuilds the seat-search options: row 0 searches empty seats, and row i (1 up to seatCount -
     * 1) searches seats with i people. For example, seatCount 4 gives rows 0 to 3. The choice
     * saved under currentGame is preselected, with "1" used when nothing is stored; the stored
     * index must be below the row count.
     */
    public void showSeatSearch() {
        int last = seatList.size() - 1;

        int i;
        for (i = last; i >= 0; --i) {
            seatList.delete(i);
        }

        seatList.append("查找空座位", null);
        for (i = 1;
             i < GameClient.tables.seatCount(); ++i) {
            seatList.append("查找有" +
                    chineseNumerals[i] + "个人的座位", null);
        }

        String s = RecordStoreUtil.readString(currentGame);
        if(s==null || s.equals(""))
            s="1";
        seatList.setSelectedIndex(Integer.parseInt(s), true);

        display.setCurrent(seatList);
        currentPage = "searchpos";
    }

    /**
     * Builds a fixed-width row for a user. The nickname (element 1) is cut to 6 characters plus
     * "..", "$" is added for relation "0" and "!" for "1", and spaces are appended up to 10
     * characters; the loop adds 10 - length spaces. Level (element 6) and points (element 2)
     * follow. Example: "abcdefgh" as a friend becomes "abcdef..$" plus one space.
     */
    public String formatUserLine(String userId) {
        String[] userInfo = (String[]) GameClient.playerTable.get(userId);


        String line = userInfo[1];
        if (line.length() > 6) {
            line = line.substring(0, 6) + "..";
        }

        if (GameClient.relations != null) {
            String status = (String) GameClient.relations.get(userId);
            if (status != null) {
                if (status.equals("0")) {
                    line = line + "$";
                }

                if (status.equals("1")) {
                    line = line + "!";
                }
            }
        }

        int length = line.length();

        // pad the name to a fixed width
        for (int i = 0; i <= 9 - length; ++i) {
            line = line + " ";
        }

        line = line + userInfo[6] + "级 " + userInfo[2] + "分";
        return line;
    }

    /**
     * Users that fail the active filter are ignored. Otherwise the id is appended and the whole
     * list re-sorted, and the row is inserted at the position the sort gave the id. This keeps
     * roomUserList aligned with roomUserNames without rebuilding it; unlike refreshRoomUserList,
     * the new row has no avatar image.
     */
    public void addRoomUser(String userId) {
        if (session.matchesFilter(userId, roomFilters[filterIndex])) {
            String name = formatUserLine(userId);
            roomUserNames.addElement(userId);
            sortRoomUsers();

            for (int i = 0; i < roomUserNames.size(); ++i) {
                if (((String) roomUserNames.elementAt(i)).equals(userId)) {
                    roomUserList.insert(i, name, null);
                }
            }
        }
    }

    /**
     * Deletes the row and the id at the same index so the two lists stay aligned. Ids that are not
     * listed are ignored.
     */
    public void removeRoomUser(String userId) {


        int length = roomUserNames.size();

        for (int i = 0; i < length; ++i) {
            if (userId.equals(roomUserNames.elementAt(i))) {
                roomUserList.delete(i);
                roomUserNames.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * s is either one user id or a semicolon-joined list from the send-to screen. It is kept in
     * GameClient.messageRecipient, which event 7 sends to. The recipient "admin" replaces the
     * title with the suggestion prompt used by the complaint command.
     */
    public void showSendMessage(String s) {
        prepareMessageScreens();

        GameClient.messageRecipient = s;
        if (isWhisper) {
            messageTextBox.setTitle("发送闪信给" + GameClient.messageRecipient);
        } else {
            messageTextBox.setTitle("发送短信给" + GameClient.messageRecipient);
        }
        if (s.equals("admin")) {
            messageTextBox.setTitle("请填写建议");
        }
        messageTextBox.setString("");
        display.setCurrent(messageTextBox);
    }

    /**
     * The last character of the text is the sender's avatar index, and the last two characters are
     * dropped. For example, "hello_3" shows "hello" with frame 3. Texts shorter than 2 are shown
     * unchanged. Read-only views get no commands. Otherwise cancel and reply are offered when no
     * unread message is left, and reply and next when more are waiting.
     */
    public void showMessage(String alert_title, String alert_text, boolean readOnly) {
        prepareMessageScreens();
        if ((alert_text != null) && (alert_text.length() >= 2)) {
            // the last character is the sender's avatar index
            chatCanvas.frame = Integer.parseInt(alert_text.substring(alert_text.length() - 1, alert_text.length()));
            alert_text = alert_text.substring(0, alert_text.length() - 2);
        }
        chatCanvas.startText(alert_text);
        GameClient.messageSender = alert_title;
        chatCanvas.removeCommand(cancelCommand);
        chatCanvas.removeCommand(replyCommand);
        chatCanvas.removeCommand(nextMessageCommand);
        if (readOnly == false) {
            if (GameClient.unreadMessages.size() == 0) {
                chatCanvas.addCommand(cancelCommand);
                chatCanvas.addCommand(replyCommand);
            } else {
                chatCanvas.addCommand(replyCommand);
                chatCanvas.addCommand(nextMessageCommand);
            }
        }
        display.setCurrent(chatCanvas);
    }

    /**
     * Empties the list, then adds one row per id in roomUserNames with an avatar frame from
     * element 11 plus 1. Every listed id must still be in playerTable.
     */
    public void refreshRoomUserList() {
        int length = roomUserList.size();
        int i;

        for (i = 0; i < length; ++i) {
            roomUserList.delete(0);
        }

        for (i = 0; i < roomUserNames.size(); ++i) {
            String name = (String) roomUserNames.elementAt(i);
            String note = formatUserLine(name);
            String[] userInfo = (String[]) GameClient.playerTable.get(name);
            roomUserList.insert(i, note, ImageCache.makeFrame("11", Integer.parseInt(userInfo[11]) + 1));
        }
    }

    /**
     * If the resource already loads from the cache, it is evicted again, so only the presence
     * check stays in memory, and true is returned. Otherwise the progress text is shown and a URL
     * is built by dataType: 0 fetches a png under the screen-size directory, 1 fetches a .mid
     * file. Any other dataType leaves the URL empty. The result is true only when download and
     * save both succeed.
     */
    public boolean downloadResource(String resId, byte dataType) {
        if (!ImageCache.loadImage(resId)) {
            progressCanvas.showText(".." + "正在下载数据包" + resId + "..");
            String url = "";

            if (dataType == 0) {
                url = "http://" + GameClient.host("203.0.113.76") + ":" + "80" + "/"
                        + imageWidth + "_" + imageHeight + "/" + resId + ".png";

            } else {
                if (dataType == 1) {
                    String nokiaString = "nokia40";

                    url = "http://" + GameClient.host("203.0.113.76") + ":" + "80" + "/" + nokiaString + "/" + resId + ".mid";
                }
            }

            byte[] datas = session.downloadBytes(url);
            if (datas != null && RecordStoreUtil.saveImage(datas, resId)) {
                return true;
            }
            return false;
        } else {
            ImageCache.evictImage(resId);
            return true;
        }
    }

    public boolean loadImage(String resId) {
        return ImageCache.loadImage(resId);
    }

    public void freeImage(String resId) {
        ImageCache.evictImage(resId);
    }

    /**
     * Offers every other player at the current table. The index steps back after each removal so
     * the element that slides into the freed slot is still checked. All rows start selected, and
     * currentList holds the ids in row order for sendToOkCommand.
     */
    public void showSendToUsers() {
        prepareSendToList();

        Vector users = GameClient.tables.getPlayers(Integer.parseInt(GameClient.tableId));

        int i;
        for (i = 0; i < users.size(); ++i) {
            String userId = (String) users.elementAt(i);
            if (GameClient.userId.equals(userId)) {

                users.removeElementAt(i--);
            }
        }


        currentList = users;
        int oldSize = sendToList.size();

        for (i = 0; i < oldSize; ++i) {
            sendToList.delete(0);
        }

        for (i = 0; i < currentList.size(); ++i) {
            String userId = (String) currentList.elementAt(i);
            String[] userInfo = (String[]) GameClient.playerTable.get(userId);
            String nick = userInfo[1];
            sendToList.insert(i, nick, ImageCache.makeFrame("11", Integer.parseInt(userInfo[11]) + 1));
            sendToList.setSelectedIndex(i, true);
        }
    }

    /**
     * Fills the table list with formatted rows and avatar frames for the players at
     * GameClient.tableId. currentList keeps their ids so handleSelect can open the chosen user.
     */
    public void showTableUserList() {
        currentList = GameClient.tables.getPlayers(Integer.parseInt(GameClient.tableId));
        int seated = tableUserList.size();

        int i;
        for (i = 0; i < seated; ++i) {
            tableUserList.delete(0);
        }

        for (i = 0; i < currentList.size(); ++i) {
            String userId = (String) currentList.elementAt(i);
            String[] userInfo = (String[]) GameClient.playerTable.get(userId);
            String note = formatUserLine(userId);
            tableUserList.insert(i, note, ImageCache.makeFrame("11", Integer.parseInt(userInfo[11]) + 1));
        }

        display.setCurrent(tableUserList);
        currentPage = "tableuserlist";
    }

    public void showRoomUserList() {
        display.setCurrent(roomUserList);
        currentPage = "roomuserlist";
    }

    /**
     * Receives CommandTask callbacks. In countdown mode, value "1" or "0" is the default answer
     * and each tick lowers countdownSeconds. At 0 the default is applied and the timer stopped;
     * otherwise the prompt shows the remaining seconds, so a 10-second prompt shows 9 after the
     * first tick. Code mode runs the deferred step numbered by value.
     */
    public void onResult(int mode, String value, Hashtable params) {
        if (mode == CommandTask.MODE_COUNTDOWN) {
            boolean defaultChoice = value.equals("1");
            --countdownSeconds;
            if (countdownSeconds <= 0) {
                handleConfirm(defaultChoice);
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
            } else {
                loadingCanvas.setText(infoText + " " + countdownSeconds);
            }
        } else if (mode == CommandTask.MODE_CODE) {
            int eventCode = Integer.parseInt(value);
            // Event codes: 1 download image pack, 2 login, 7 send message, 9 profile update, 11
            // start answer, 12 result alert, 13 enter game and list servers, 14 connect to server,
            // 15 enter room, 16 refresh game canvas, 17 end of message-bar slot, 18 request
            // ranking. Unknown codes do nothing.
            if (eventCode == 1) {
                downloadImagePack();
            } else if (eventCode == 2) {
                performLogin();
            } else if (eventCode == 7) {
                String message = (String) pendingParams.get("m");

                // Cleared before sending so a later flow does not reuse this message text.
                pendingParams.clear();
                session.sendMessage(GameClient.messageRecipient, message, isWhisper);
                isWhisper = false;
            } else if (eventCode == 9) {
                session.sendProfileUpdate(regPasswordField.getString(), regConfirmPasswordField.getString(),
                                                   nicknameField.getString(), genderGroup.getSelectedIndex(),
                                                   avatarGroup.getSelectedIndex());
            } else if (eventCode == 11) {
                session.sendStartAnswer(confirmResult);
            } else if (eventCode == 12) {
                String alertText = (String) pendingParams.get("m");
                pendingParams.remove("m");
                showAlert("结果", alertText, null, AlertType.INFO, 3000);
            } else if (eventCode == 13) {
                // The selected row of gameList is the game index, because showGameList appends
                // games in ScreenManager.TABLE order.
                enterGame(gameList.getSelectedIndex());
                showServerList();
            } else if (eventCode == 14) {
                String[] serverInfo = (String[]) pendingParams.get("s");
                pendingParams.remove("s");
                // The server row stashed by handleSelect: element 2, then 0, then 1 are passed to
                // setServer, in the same order as the server, host and port that performLogin
                // passes in its 9026 branch.
                session.setServer(serverInfo[2], serverInfo[0], serverInfo[1]);
                showRoomList();
            } else if (eventCode == 15) {
                String roomData = (String) pendingParams.get("r");
                pendingParams.remove("r");
                // A fresh table carries only the room id into the getInRoom command, so other
                // entries in pendingParams are not passed along.
                Hashtable roomParams = new Hashtable();
                roomParams.put("r", roomData);
                session.handleCommand("getInRoom", null, roomParams);
            } else if (eventCode == 16) {
                // Posted 500 ms after every alert by showAlertOn, so the game canvas is redrawn
                // once the alert has gone.
                if (gameCanvas != null) {
                    gameCanvas.invalidate();
                }
            } else if (eventCode == 17) {
                if (roomCanvas != null) {
                    roomCanvas.repaint();
                }

                if (gameCanvas != null) {
                    gameCanvas.invalidate();
                    gameCanvas.repaint();
                }

                if (pendingMessages.size() != 0) {
                    String[] messageData = (String[]) pendingMessages.elementAt(0);
                    if (messageData != null) {
                        pendingMessages.removeElementAt(0);
                        queueMessage(messageData[0], messageData[1]);
                    }
                }
            } else if (eventCode == 18) {
                session.sendRankingRequest(this.currentGame);
            }
        }
    }

    /**
     * Runs the step once on a CommandTask after delayMs, outside the current command callback.
     * Callers show progress text just before scheduling, so it can appear before the blocking
     * network step starts.
     */
    public void scheduleMessage(int eventCode, int delayMs) {
        CommandTask task = new CommandTask(this, CommandTask.MODE_CODE, eventCode+"", null);
        task.runOnce(delayMs);
    }

    public void scheduleMessage(int eventCode) {
        scheduleMessage(eventCode, 50);
    }

    /**
     * Empty strings count as absent, so the password check applies only when a password is typed;
     * a blank password with a blank confirmation passes. For example, "abc" with an empty
     * confirmation fails as a mismatch. A nickname must be non-empty and free of forbidden
     * content, and gender 0 (the unselected entry) is rejected. An empty return means valid.
     */
    public String validateRegistration(String password, String confirmPassword, String nickname, int gender, int avatar) {
        if ((password == null) || (password.equals(""))) {
            password = null;
        }

        if ((confirmPassword == null) || (confirmPassword.equals(""))) {
            confirmPassword = null;
        }

        if ((password != null) && (!password.equals(confirmPassword))) {
            return "密码不匹配！";
        } else if ((nickname == null) || (nickname.equals(""))
                || RecordStoreUtil.containsForbidden(nickname)) {
            return "名称错误！";
        } else {
            if (gender == 0) {
                return "请选择性别！";
            }
        }
        return "";
    }

    /**
     * Stops any running countdown first, so a late tick cannot answer the same prompt twice. The
     * answer then goes to the branch named by pendingAction, and the prompt state is cleared at
     * the end in every case.
     */
    public void handleConfirm(boolean result) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // The answer is stored for event 11. Accepting also puts the game screen into mode "-1"
        // before the game canvas is shown again.
        if (pendingAction.equals("askforbegin")) {
            confirmResult = result;
            scheduleMessage(11);
            if (result) {
                gameCanvas.setScreenMode("-1");
            }

            gameCanvas.invalidate();
            display.setCurrent(gameCanvas);
        } else if (pendingAction.equals("askforleave")) {
            if (result) {
                gameCanvas.onPause();
                gameCanvas.invalidate();
                display.setCurrent(gameCanvas);
            } else {
                session.sendLeaveGame(true);
            }
        } else if (pendingAction.equals("leavegame")) {
            if (result) {
                session.sendLeaveGame(false);
            } else {
                gameCanvas.invalidate();
                showGameScreen();
            }
        } else if (pendingAction.equals("down")) {
            if (result) {
                display.setCurrent(progressCanvas);
                scheduleMessage(1);
            } else {
                session.setClosing(true);
                this.destroyApp(false);
                this.notifyDestroyed();
            }
        } else if (pendingAction.equals("toleaveother")) {
            if (result) {
                session.sendAskToLeave(GameClient.roomId, "" + SeatCanvas.selected,
                                                      "" + BaseTable.selectedSeat);
            } else {
                showRoomHall();
            }
        } else if (pendingAction.equals("invite")) {
            if (result) {
                session.handleCommand("sitDown", null, pendingParams);
                showRoomHall();
            } else {
                showRoomHall();
            }
        } else if (pendingAction.startsWith("game")) {
            gameCanvas.sendRequest(pendingAction, result);
            showGameScreen();
            gameCanvas.invalidate();
        }

        countdownSeconds = -1;
        pendingAction = "";
        infoText = "";
    }

    /**
     * Fills the detail form for userId. All user commands are removed first. Other users then get
     * message and flash commands, plus invite when their status (element 7) is below 3 and the own
     * status is 2 or 3. The friend and block commands show a "(*)" variant for the relation
     * already set. The own profile gets no user commands.
     */
    public void showUserDetail(String userId) {
        prepareUserInfoForm();
        selectedUser = userId;

        userInfoForm.removeCommand(addFriendCommand);
        userInfoForm.removeCommand(blockUserCommand);
        userInfoForm.removeCommand(addFriendStarCommand);
        userInfoForm.removeCommand(blockUserStarCommand);
        userInfoForm.removeCommand(inviteCommand);
        userInfoForm.removeCommand(sendSmsCommand);
        userInfoForm.removeCommand(sendWhisperCommand);

        if (!userId.equals(GameClient.userId)) {
            String[] userInfo = (String[]) GameClient.playerTable.get(userId);
            String[] myInfo = (String[]) GameClient.playerTable.get(GameClient.userId);
            int status = Integer.parseInt(userInfo[7]);

            if (status < 3) {
                if (Integer.parseInt(myInfo[7]) == 3) {
                    userInfoForm.addCommand(inviteCommand);
                } else if (Integer.parseInt(myInfo[7]) == 2) {
                    userInfoForm.addCommand(inviteCommand);
                }
            }

            userInfoForm.addCommand(sendSmsCommand);
            userInfoForm.addCommand(sendWhisperCommand);

            String userStatus = (String) GameClient.relations.get(userId);
            if (userStatus != null && !userStatus.equals("")) {
                if (userStatus.equals("0")) {
                    userInfoForm.addCommand(addFriendStarCommand);
                    userInfoForm.addCommand(blockUserCommand);
                } else if (userStatus.equals("1")) {
                    userInfoForm.addCommand(addFriendCommand);
                    userInfoForm.addCommand(blockUserStarCommand);
                } else {
                    userInfoForm.addCommand(addFriendCommand);
                    userInfoForm.addCommand(blockUserCommand);
                }
            } else {
                userInfoForm.addCommand(addFriendCommand);
                userInfoForm.addCommand(blockUserCommand);
            }
        }

        // Shows the points a game against this user would bring: win = target × 20 / own, loss =
        // -(own × 20 / target), with integer division. For example, target 300 and own 200 give
        // +30 and -13. Both scores must be non-zero, which also rules out division by zero, and
        // the lines appear only when both results are non-zero and the user is not yourself.
        int winPointDiff = 0;
        int losePointDiff = 0;
        String relationDesc = "一般";

        String[] targetInfo = (String[]) GameClient.playerTable.get(userId);

        if (targetInfo != null) {
            // Image "10" is loaded only for as long as it takes to cut the avatar frame, then
            // freed again. The ImageItem goes to index 0, where closeUserInfoForm expects it.
            loadImage("10");
            userInfoForm.insert(0, new ImageItem(null, ImageCache.makeFrame("10",
                    Integer.parseInt(targetInfo[11]) + 1), ImageItem.LAYOUT_NEWLINE_AFTER, null));
            freeImage("10");

            String[] myUserInfo = (String[]) GameClient.playerTable.get(GameClient.userId);
            if (myUserInfo != null && !myUserInfo[2].equals("0") && !targetInfo[2].equals("0")) {
                winPointDiff = Integer.parseInt(targetInfo[2]) * 20
                        / Integer.parseInt(myUserInfo[2]);
                losePointDiff = (Integer.parseInt(myUserInfo[2]) * 20 / Integer
                        .parseInt(targetInfo[2])) * -1;
            }

            String userStatus = (String) GameClient.relations.get(targetInfo[0]);
            if (userStatus != null && !userStatus.equals("")) {
                relationDesc = GameClient.relationNames[Integer.parseInt(userStatus)];
            }

            if (userId.equals(GameClient.userId)) {
                relationDesc = "你自己";
            }

            infoText = "用户名:" + targetInfo[0] + "("
                    + GameClient.stateNames[Integer.parseInt(targetInfo[7])] + ")\n"
                    + "关系：" + relationDesc + "\n" + "名称：" + targetInfo[1] + "\n" + "等级："
                    + targetInfo[6] + "\n" + "积分：" + targetInfo[2] + "\n" + "赢：" + targetInfo[3]
                    + "\n" + "输：" + targetInfo[4] + "\n" + "胜率：" + targetInfo[5] + "%\n" + "网速："
                    + targetInfo[8] + "\n" + "断线率：" + targetInfo[9] + "%";

            // For status values above 1, the table number from element 12 is added.
            if (Integer.parseInt(targetInfo[7]) > 1) {
                infoText = infoText + "\n所在桌：" + targetInfo[12];
            }

            if (!userId.equals(GameClient.userId) && winPointDiff != 0 && losePointDiff != 0) {
                infoText = infoText + "\n对局积分情况将是" + "\n胜一局：" + winPointDiff + "\n败一局："
                        + losePointDiff;
            }
        } else {
            infoText = "用户已经离开";
        }

        infoItem.setLabel(infoText);
        userInfoForm.append(infoItem);
    }

    /**
     * Chooses the back command for the detail form from the screen the user came from: room hall
     * in seat-detail mode, the room user list, or the table user list. It then shows the form and
     * sets currentPage to "userdetail". It reads the previous currentPage, so it must run before
     * anything else changes that tag.
     */
    public void openUserDetail() {
        prepareUserInfoForm();
        userInfoForm.removeCommand(tableBackCommand);
        userInfoForm.removeCommand(backToRoomUsersCommand);
        userInfoForm.removeCommand(backToUserDetailCommand);
        if (currentPage.equals("roomhall") && SeatCanvas.detailMode) {
            userInfoForm.addCommand(backToUserDetailCommand);
            display.setCurrent(userInfoForm);
            currentPage = "userdetail";
        } else {
            if (currentPage.equals("roomuserlist")) {
                userInfoForm.addCommand(backToRoomUsersCommand);
            } else if (currentPage.equals("tableuserlist")) {
                userInfoForm.addCommand(tableBackCommand);
            }

            display.setCurrent(userInfoForm);
            currentPage = "userdetail";
        }
    }

    /**
     * Shows a two-choice prompt on the loading canvas. Open message screens are closed first. The
     * old confirm and deny commands are swapped for new ones with the given labels, both sharing
     * the same identity checks in commandAction. With seconds above 0, a one-second fixed-rate
     * countdown answers defaultAnswer when it runs out; with 0 or less the prompt waits
     * indefinitely.
     */
    public void showAlertWithTimer(String title, String alert_text,String confirmText,String denyText,
                                   String actionKey, boolean defaultAnswer, int seconds) {
        closeMessageBox();

        infoText = alert_text;
        countdownSeconds = seconds;
        pendingAction = actionKey;
        loadingCanvas.setTitle(title);
        loadingCanvas.setText(alert_text + " " + (seconds > 0 ? seconds + "" : ""));

        // Removal is guarded because no prompt commands exist before the first prompt.
        if (confirmCommand != null) {
            loadingCanvas.removeCommand(confirmCommand);
        }

        if (denyCommand != null) {
            loadingCanvas.removeCommand(denyCommand);
        }

        confirmCommand = new Command(confirmText, Command.SCREEN, 1);
        denyCommand = new Command(denyText, Command.SCREEN, 2);
        loadingCanvas.addCommand(denyCommand);
        loadingCanvas.addCommand(confirmCommand);
        display.setCurrent(loadingCanvas);

        if (seconds > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            countdownTimer = new Timer();
            CommandTask task = new CommandTask(this, CommandTask.MODE_COUNTDOWN, defaultAnswer ? "1" : "0", null);
            countdownTimer.scheduleAtFixedRate(task, 1000, 1000);
        }
    }

    /**
     * Rebuilds the room canvas menu for its current mode, removing every room command first so
     * none is duplicated. In seat-detail mode the chosen seat decides the action. Own seat: stand
     * up. Another user at your table: ask them to leave. Another user whose second seat field is
     * above 3: watch. Empty seat: sit down. Outside detail mode the full hall menu is shown.
     */
    public void showRoomCommands() {
        if (roomCanvas != null) {
            roomCanvas.removeCommand(roomBackToHallCommand);
            roomCanvas.removeCommand(updateUserInfoCommand);
            roomCanvas.removeCommand(opponentSettingsCommand);
            roomCanvas.removeCommand(rankingCommand);
            roomCanvas.removeCommand(roomOnlineUsersCommand);
            roomCanvas.removeCommand(userFilterCommand);
            roomCanvas.removeCommand(complaintCommand);
            roomCanvas.removeCommand(findSeatCommand);
            roomCanvas.removeCommand(findFriendCommand);
            roomCanvas.removeCommand(changeServerCommand);
            roomCanvas.removeCommand(changeRoomCommand);
            roomCanvas.removeCommand(changeGameCommand);
            roomCanvas.removeCommand(exitCommand);
            roomCanvas.removeCommand(standUpCommand);
            roomCanvas.removeCommand(sitDownCommand);
            roomCanvas.removeCommand(leaveCommand);
            roomCanvas.removeCommand(watchCommand);
            if (SeatCanvas.detailMode) {
                roomCanvas.addCommand(roomBackToHallCommand);
                String[] users = GameClient.tables.getSeat(
                        SeatCanvas.selected, BaseTable.selectedSeat);
                if (users != null && !users[0].equals("")) {
                    String userId = users[0];
                    if (userId.equals(GameClient.userId)) {
                        roomCanvas.addCommand(standUpCommand);
                    } else {
                        if (!GameClient.tableId.equals("")
                                && GameClient.tableId.equals(""
                                + SeatCanvas.selected)) {
                            roomCanvas.addCommand(leaveCommand);
                        } else if (Integer.parseInt(users[1]) > 3) {
                            roomCanvas.addCommand(watchCommand);
                        }
                    }
                } else {
                    roomCanvas.addCommand(sitDownCommand);
                }
            } else {
                roomCanvas.addCommand(exitCommand);
                roomCanvas.addCommand(changeGameCommand);
                roomCanvas.addCommand(changeServerCommand);
                roomCanvas.addCommand(changeRoomCommand);
                roomCanvas.addCommand(updateUserInfoCommand);
                roomCanvas.addCommand(findSeatCommand);
                roomCanvas.addCommand(rankingCommand);
                roomCanvas.addCommand(opponentSettingsCommand);
                roomCanvas.addCommand(findFriendCommand);
                roomCanvas.addCommand(userFilterCommand);
                roomCanvas.addCommand(complaintCommand);
                roomCanvas.addCommand(roomOnlineUsersCommand);
            }
        }
    }

    public void showRoomHall() {
        showRoomCommands();
        display.setCurrent(roomCanvas);
        currentPage = "roomhall";
    }

    /**
     * Rows of currentList come from message 9083. All but the last are ranking entries (id, name,
     * avatar, score). The last holds the own rank at element 1 and score at element 2. If the own
     * id appears among the listed entries, that row gets "*" and i is set to -2, so the separate
     * own-rank row is skipped.
     */
    public void showRankingList() {
        friendList.setTitle("火爆排行榜");
        int count = friendList.size();
        int i = 0;

        int j;
        for (j = 0; j < count; ++j) {
            friendList.delete(0);
        }

        for (j = 0; j < currentList.size() - 1; ++j) {
            String x = "";
            String[] rankInfo = (String[]) currentList.elementAt(j);
            if (GameClient.userId.equals(rankInfo[0])) {
                x = "*";
                i = -2;
            }

            String text = "[" + (j + 1) + x + "] " + rankInfo[1] + " " + rankInfo[3];
            friendList.insert(j, text, ImageCache.makeFrame("11", Integer.parseInt(rankInfo[2]) + 1));
        }

        // the last row holds the own rank when it is not among the listed ones
        if (i != -2) {
            String[] rankInfo = (String[]) currentList.elementAt(currentList.size() - 1);
            String text = "[" + rankInfo[1] + "*] " + GameClient.nickName + " " + rankInfo[2];
            friendList.insert(currentList.size() - 1, text, ImageCache.makeFrame("11", GameClient.avatar + 1));
        }

        display.setCurrent(friendList);
        currentPage = "playorder";
    }

    /**
     * Each friend row shows name (element 1) and online state; an empty element 3 means offline.
     * The avatar comes from element 5. With no friends a warning is shown, and currentPage stays
     * unchanged.
     */
    public void showFriendList() {
        friendList.setTitle("好友列表");
        int originalSize = friendList.size();
        int j;

        for (j = 0; j < originalSize; ++j) {
            friendList.delete(0);
        }

        currentList = session.fetchFriends();
        for (j = 0; j < currentList.size(); ++j) {
            String[] friendInfo = (String[]) currentList.elementAt(j);
            String status = friendInfo[3].equals("") ? "不在线" : "在线";
            String friendInfoStr = friendInfo[1] + " " + status;

            friendList.insert(j, friendInfoStr, ImageCache.makeFrame("11", Integer.parseInt(friendInfo[5]) + 1));
        }

        if (currentList.size() == 0) {
            showAlert("提示", "对不起，你目前没有好友！", null, AlertType.WARNING, 2000);
        } else {
            display.setCurrent(friendList);
            currentPage = "friendlist";
        }
    }

    /**
     * Rows come from session.fetchServers for the current game. Each shows its label (element 7)
     * and, when the count (element 3) is non-zero, the count capped at capacity (element 4), with
     * a full mark once count reaches capacity. For example, 120 of 100 shows "100人 满".
     */
    public void showServerList() {
        int oldSize = serverList.size();

        int i;
        for (i = 0; i < oldSize; ++i) {
            serverList.delete(0);
        }

        currentList = session.fetchServers(currentGame);

        for (i = 0; i < currentList.size(); ++i) {
            String[] server = (String[]) currentList.elementAt(i);
            String entry = server[7];

            if (!server[3].equals("0")) {
                entry = entry + " (";
                String count = Integer.parseInt(server[3]) > Integer.parseInt(server[4]) ? server[4] : server[3];
                entry = entry + count + "人";
                if (Integer.parseInt(server[3]) >= Integer.parseInt(server[4])) {
                    entry = entry + " 满";
                }
                entry = entry + ")";
            }

            serverList.insert(i, entry, null);
        }

        display.setCurrent(serverList);
        currentPage = "serverlist";
    }

    /**
     * Needs a chosen server; with no server id nothing changes. Room rows show name (element 4)
     * and the count (element 1) capped at capacity (element 2), like the server list. Element 0,
     * the room id, is what handleSelect passes to event 15.
     */
    public void showRoomList() {
        String gameKey = session.getServerId();
        if (gameKey != null && !gameKey.equals("")) {
            int originalSize = roomList.size();

            int i;

            for (i = 0; i < originalSize; ++i) {
                roomList.delete(0);
            }
            currentList = session.fetchRooms(gameKey);

            for (i = 0; i < currentList.size(); ++i) {
                String[] room = (String[]) currentList.elementAt(i);
                String entry = room[4];

                if (!room[1].equals("0")) {
                    entry = entry + " (";
                    String players = Integer.parseInt(room[1]) > Integer.parseInt(room[2]) ? room[2] : room[1];
                    entry = entry + players + "人";
                    if (Integer.parseInt(room[1]) >= Integer.parseInt(room[2])) {
                        entry = entry + " 满";
                    }
                    entry = entry + ")";
                }
                roomList.insert(i, entry, null);
            }

            display.setCurrent(roomList);
            currentPage = "roomlist";
        }
    }

    /**
     * Runs through event 2 and blocks on the login request, which sends the last stored id along.
     * If the response carries an upgrade notice ("u"), a warning is built; "u" equal to "0" makes
     * this version refused. The response is then cut before "v=", so later reads, including the
     * getLongRange call up to length(), see only the part before it.
     */
    public void performLogin() {
        boolean allowed = true;
        String userId = userNameField.getString();
        String password = passwordField.getString();
        String stampStr = RecordStoreUtil.loadLastId();
        String response = session.requestLogin(userId, password, stampStr);

        QueryString loginInfo = new QueryString(response);
        int status = loginInfo.getCode();
        String warning = "";

        if (loginInfo.getParam("u") != null) {
            String latestVersion = loginInfo.getParam("v");
            warning = "目前大厅版本已升级至" + latestVersion + "\n";

            if (loginInfo.getParam("u").equals("0")) {
                showLoginForm();
                warning = warning + "此版本已不能使用\n";
                allowed = false;
            } else {
                warning = warning + "此版本尚可使用\n";
            }

            warning = warning + loginInfo.getParam("m");

            int vIndex = response.indexOf("v=");
            if (vIndex != -1) {
                loginInfo = new QueryString(response.substring(0, vIndex));
            }
        }

        // On a successful status, the time stamp is read, the account and stamp are stored with
        // the credentials, and the game list replaces the login form. If the version was refused,
        // the login form is shown again under the warning alert.
        if (status == 9000 || status == 9001) {
            GameClient.lastTimeStamp = loginInfo.getLongRange(4, loginInfo.length());
            GameClient.userId = userId;

            RecordStoreUtil.saveCredentials(userId, password, GameClient.lastTimeStamp + "");

            showGameList();
            clearLoginForm();

            if (!warning.equals("")) {
                if (!allowed) {
                    showLoginForm();
                }
                showAlert("错误", warning, null, AlertType.WARNING, 3000);
            }
        }

        if (status == 9002) {
            showLoginForm();
            showAlertOn("错误", "用户名或密码错误！", null, AlertType.WARNING, 2000, loginForm);
        }

        if (status == 9003) {
            showLoginForm();
            showAlertOn("错误", "用户已经登录！", null, AlertType.WARNING, 2000, loginForm);
        }

        // This status resumes a game in progress: the response names server, host, port and game.
        // The game is selected before connecting so the restart command runs with the right
        // canvas.
        if (status == 9026) {
            GameClient.userId = userId;

            String server = loginInfo.getParam("s");
            String host = loginInfo.getParam("g");
            String port = loginInfo.getParam("p");
            String gameName = loginInfo.getParam("gn");

            selectGame(gameName);

            session.setServer(server, host, port);
            session.handleCommand("restart_game", null, null);
            showAlert("错误", "重新进入游戏", null,
                    AlertType.WARNING, 2000);
            clearLoginForm();
        }
    }

    /**
     * Dispatches on command identity. Several screens share selectCommand, backCommand and
     * cancelCommand, so those depend on currentPage or are handled by handleSelect and handleBack.
     * Changing room, game or server first marks the session as closing, then shows the matching
     * list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == loginCommand) {
            String userId = userNameField.getString();
            String password = passwordField.getString();
            // Both fields must be non-empty. Login then runs later through event 2, after the
            // progress text is shown.
            if (!userId.equals("") && !password.equals("")) {
                progressCanvas.showText("...登录中...");
                scheduleMessage(2);
            } else {
                showAlert("错误", "用户名或密码不能为空！", null, AlertType.WARNING, 2000);
            }
        } else if (command == confirmCommand) {
            handleConfirm(true);
        } else if (command == denyCommand) {
            handleConfirm(false);
        } else if (command == exitCommand) {
            session.setClosing(true);
            this.destroyApp(false);
            this.notifyDestroyed();
        } else if (command == changeRoomCommand) {
            session.setClosing(true);
            showRoomList();
        } else if (command == changeGameCommand) {
            session.setClosing(true);
            showGameList();
        } else if (command == roomBackCommand || command == changeServerCommand) {
            session.setClosing(true);
            showServerList();
        } else if (command == nextMessageCommand) {
            processNextMessage();
        } else if (command == replyCommand) {

            showSendMessage(GameClient.messageSender);
        } else if (command == sendSmsFriendCommand) {
            int id = friendList.getSelectedIndex();
            String[] list = (String[]) currentList.elementAt(id);
            if (list != null) {
                showSendMessage(list[0]);
            }
        } else if (command == updateUserInfoCommand) {
            showUserInfoUpdate();
        } else if (command == List.SELECT_COMMAND) {
            if (currentPage.equals("friendlist")) {
                int id = friendList.getSelectedIndex();
                String[] list = (String[]) currentList.elementAt(id);
                if (list != null && !list[3].equals(""))
                {
                    showAlert("用户状态", "用户名：" + list[0] + "\n" + "名字：" + list[1] + "\n"
                            + "游戏名称：" + list[2] + "\n" + "所在服务器：" + list[3] + "\n"
                            + "所在房间：" + list[4],
                                                            null, AlertType.INFO, Alert.FOREVER);
                }
            } else {
                handleSelect();
            }
        } else if (command == roomBackToHallCommand) {
            roomCanvas.exitDetail();
        } else if (command == backToUserDetailCommand) {
            closeUserInfoForm();
            roomCanvas.enterDetail();
        } else if (command == roomOnlineUsersCommand) {
            filterIndex = 0;
            roomUserList.setTitle(roomFilterNames[filterIndex]);
            loadRoomUsers(roomFilters[filterIndex]);
            sortRoomUsers();
            refreshRoomUserList();
            showRoomUserList();
        } else if (command == gameBackCommand) {
            gameCanvas.invalidate();
            showGameScreen();
        } else if (command == backCommand) {
            showRoomHall();
        } else if (command == findSeatCommand) {
            showSeatSearch();
        } else if (command == saveSeatCommand) {
            // The selected index is stored under the current game's name. showSeatSearch
            // preselects it next time.
            int selectedIndex = seatList.getSelectedIndex();


            RecordStoreUtil.saveString(""+selectedIndex, currentGame);
            showAlertOn("状态", "设置保存成功\n请按*键进行查找", null, AlertType.INFO, 3000, roomCanvas);

        } else if (command == tableBackCommand) {
            closeUserInfoForm();
            display.setCurrent(tableUserList);
            currentPage = "tableuserlist";
        } else if (command == backToRoomUsersCommand) {
            closeUserInfoForm();
            showRoomUserList();
        } else if (command == insertEmoticonCommand) {
            chatInputCanvas.repaint();
            display.setCurrent(chatInputCanvas);

        } else if (command == addFriendCommand) {
            // Relation values sent: "0" friend, "1" unwelcome, and "-1" from both starred
            // commands, which showUserDetail offers when that relation is already set.
            session.sendRelation(selectedUser, "0");
        } else if (command == blockUserCommand) {
            session.sendRelation(selectedUser, "1");
        } else if (command == addFriendStarCommand) {
            session.sendRelation(selectedUser, "-1");
        } else if (command == blockUserStarCommand) {
            session.sendRelation(selectedUser, "-1");
        } else if (command == userFilterCommand) {
            showRoomUserSetup();
        } else if (command == opponentSettingsCommand) {
            showOpponentSettingsForm();
        } else if (command == rankingCommand) {
            progressCanvas.showText("..下载排行数据..");
            scheduleMessage(18);
        } else if (command == settingsOkCommand) {
                // Returns to the settings form, then rewrites the label of the option whose box
                // was just filled in (settingIndex, 2 to 5) with the typed value.
                showOpponentSettingsForm();
            if (settingIndex == 2) {
                opponentSettingsGroup.set(settingIndex,
                        "不和断线率大于" + dropRateTextBox.getString() + "%的用户同桌", null);
            }


            if (settingIndex == 3) {
                opponentSettingsGroup.set(settingIndex,
                        "不和网速大于" + netSpeedTextBox.getString() + "的用户同桌", null);
            }


            if (settingIndex == 4) {
                opponentSettingsGroup.set(settingIndex,
                        "不和积分小于" + pointsTextBox.getString() + "的用户同桌", null);
            }


            if (settingIndex == 5) {
                opponentSettingsGroup.set(settingIndex,
                        "不和积分差大于+-" + pointsDiffTextBox.getString() + "的用户同桌", null);
            }
        } else if (command == saveSettingsCommand) {
            saveSettings();
        } else if (command == inviteCommand) {
            session.sendInvite(selectedUser);
            closeUserInfoForm();
            showRoomHall();
        } else if (command == findFriendCommand) {
            showFriendList();
        } else if (command == sendToOkCommand) {
            // Joins the account names of the checked rows as "id;" pairs; for example, two checked
            // users give "u1;u2;". The string becomes the message recipient.
            String result = "";
            boolean[] selected = new boolean[sendToList.size()];
            sendToList.getSelectedFlags(selected);
            for (int i = 0; i < selected.length; ++i) {
                if (selected[i]) {
                    String userId = (String) currentList.elementAt(i);
                    String[] list = (String[]) GameClient.playerTable.get(userId);
                    result = result + list[0] + ";";
                }
            }

            showSendMessage(result);
        } else if (command == cancelInputCommand) {
            display.setCurrent(messageTextBox);
        } else if (command == sendSmsCommand) {
            isWhisper = false;
            showSendMessage(selectedUser);
        } else if (command == complaintCommand) {
            showSendMessage("admin");
        } else if (command == sendWhisperCommand) {
            isWhisper = true;
            showSendMessage(selectedUser);
        } else if (command == sendMessageCommand) {
            // Empty text or text with forbidden content is refused. Otherwise the text goes into
            // pendingParams under "m" and is sent through event 7.
            if (messageTextBox.getString().equals("")
                    || RecordStoreUtil.containsForbidden(messageTextBox.getString())) {
                showAlert("通告", "不能为空或者存在不合法的字符！", null, AlertType.INFO, 2000);
            } else {
                pendingParams.clear();
                pendingParams.put("m", messageTextBox.getString());
                progressCanvas.showText("..正在发送消息..");
                scheduleMessage(7);
            }
        } else if (command == cancelCommand) {
            handleBack();
        } else if (command == sitDownCommand) {
            roomCanvas.sendSitDown();
        } else if (command == standUpCommand) {
            roomCanvas.sendStandUp();
        } else if (command == leaveCommand) {
            roomCanvas.askOtherToLeave();
        } else if (command == watchCommand) {
            if (GameClient.gameState != 3) {
                roomCanvas.requestWatch();
            } else {
                showAlert("错误", "对不起，举手以后不能观战！", null,
                        AlertType.INFO, 3000);
            }
        } else if (command == registerCommand) {
            showRegisterPage();
        } else if (command == registerSubmitCommand) {
            // Registration runs synchronously on the command thread; an empty result string means
            // success.
            String result = session.register(regUserNameField.getString(),
                                                         regPasswordField.getString(), regConfirmPasswordField.getString(),
                                                         nicknameField.getString(), genderGroup.getSelectedIndex(),
                                                         avatarGroup.getSelectedIndex());
            if (!result.equals("")) {
                showAlert("错误", result, null, AlertType.INFO, 3000);
            } else {
                showAlert("状态", "恭喜，注册成功", null, AlertType.INFO, 3000);
            }

        } else if (command == updateProfileCommand) {
            // Validated locally before anything is sent. The profile update then runs through
            // event 9, which rereads the same form fields.
            String alter = this.validateRegistration(regPasswordField.getString(),
                                                                        regConfirmPasswordField.getString(), nicknameField.getString(),
                                                                        genderGroup.getSelectedIndex(), avatarGroup.getSelectedIndex());
            if (!alter.equals("")) {
                showAlert("错误", alter, null, AlertType.WARNING, 2000);
            } else {
                progressCanvas.showText("..请稍候..");
                scheduleMessage(9);
            }
        } else if (command == selectCommand) {
            handleSelect();
        } else if (command == serverBackCommand) {
            showGameList();
        } else if (command == roomListBackCommand) {
            // roomListBackCommand sits on the game list, so going back from the game list returns
            // to login.
            showLoginForm();
        }
    }

    /**
     * Resolves Select by currentPage. On the filter screen, the chosen filter's row index picks
     * the filter and reloads the user list. On the user lists, the selected row's id opens the
     * detail form. On the game, server and room lists, the next step is deferred to event 13, 14
     * or 15, with server and room rows checked for full capacity first.
     */
    public void handleSelect() {
        String[] userInfo;
        if (currentPage.equals("roomusersetup")) {
            int i = userSelectList.getSelectedIndex();
            loadRoomUsers(roomFilters[i]);
            sortRoomUsers();
            refreshRoomUserList();
            filterIndex = i;
            roomUserList.setTitle(roomFilterNames[i]);
            showRoomUserList();
        } else if (currentPage.equals("tableuserlist")) {
            int i = tableUserList.getSelectedIndex();
            showUserDetail((String) currentList.elementAt(i));
            openUserDetail();
        } else if (currentPage.equals("roomuserlist")) {
            int i = roomUserList.getSelectedIndex();
            showUserDetail((String) roomUserNames.elementAt(i));
            openUserDetail();
        } else {
            if (currentPage.equals("list_Game")) {
                progressCanvas.showText("..下载服务列表..");
                scheduleMessage(13);
            } else if (currentPage.equals("serverlist")) {
                int i = serverList.getSelectedIndex();
                userInfo = (String[]) currentList.elementAt(i);
                // A server whose count (element 3) has reached its capacity (element 4) is refused
                // with a short alert.
                if (Integer.parseInt(userInfo[3]) >= Integer.parseInt(userInfo[4])) {
                    showAlert("状态", "服务器人数已满", null,
                            AlertType.INFO, 2000);
                } else {
                    progressCanvas.showText("..进入服务器[" + userInfo[7] + "]..");
                    pendingParams.clear();
                    pendingParams.put("s", userInfo);
                    scheduleMessage(14);
                }
            } else if (currentPage.equals("roomlist")) {
                int i = roomList.getSelectedIndex();
                userInfo = (String[]) currentList.elementAt(i);
                // A full room is refused with an alert that stays until the user dismisses it.
                if (Integer.parseInt(userInfo[1]) >= Integer.parseInt(userInfo[2])) {
                    showAlert("状态", "此房间人数已满", null,
                            AlertType.INFO, Alert.FOREVER);
                } else {
                    progressCanvas.showText("..进入房间[" + userInfo[4] + "]..");
                    pendingParams.clear();
                    pendingParams.put("r", userInfo[0]);
                    scheduleMessage(15);
                }
            }
        }
    }

    /**
     * Shows the oldest unread message and removes it, so repeated Next presses walk the queue in
     * arrival order.
     */
    public void processNextMessage() {
        if (GameClient.unreadMessages.size() != 0) {
            String[] message = (String[]) GameClient.unreadMessages.elementAt(0);
            if (message != null) {
                GameClient.unreadMessages.removeElementAt(0);
                showMessage(message[0], message[1], false);
            }
        }
    }

    /**
     * Throttles the message bar to one text per messageIntervalMs. Inside the interval the message
     * is only queued. Otherwise it becomes current, both canvases repaint, and event 17 is
     * scheduled for the end of the slot to release the next one. For example, two messages 1 s
     * apart: the second waits until event 17 fires at 2.8 s.
     */
    public void queueMessage(String titleId, String textId) {
        String[] message = {titleId, textId};
        if (System.currentTimeMillis() - lastMessageTime < messageIntervalMs) {
            pendingMessages.addElement(message);
        } else {
            lastMessageTime = System.currentTimeMillis();
            messageName = titleId;
            messageText = textId;
            if (gameCanvas != null) {
                gameCanvas.repaint();
            }

            if (roomCanvas != null) {
                roomCanvas.repaint();
            }

            scheduleMessage(17, messageIntervalMs);
        }
    }

    /**
     * Canvases call this while painting. The bar is drawn only during the first 2600 ms of a slot,
     * so it is already gone when event 17 repaints. The bar is 16 pixels high, 32 from the bottom,
     * with the text vertically centred: a font 12 high gives an offset of 2. messageText must end
     * with an avatar digit.
     */
    public void paintMessageBar(Canvas canvas, Graphics graphics) {
        if (System.currentTimeMillis() - lastMessageTime < messageIntervalMs - 200) {
            Font font = graphics.getFont();
            int x = 20;
            int barY = canvas.getHeight() - 32;
            int textOffset = (16 - font.getHeight()) / 2;
            graphics.setColor(255, 255, 213);
            graphics.fillRect(0, barY, canvas.getWidth(), 16);
            graphics.setColor(0, 0, 0);
            // the last character of the text is the sender's avatar index
            int avatar = Integer.parseInt(messageText.substring(messageText.length() - 1, messageText.length()));
            String text = messageName + messageText.substring(0, messageText.length() - 2);
            ImageCache.drawSprite(graphics, 11, avatar + 1, 3, barY, Graphics.LEFT | Graphics.TOP);
            int index = 0;

            char ch;
            // Characters are drawn one by one from x = 20 until the next would start within 10
            // pixels of the right edge; index then marks the first character that did not fit.
            for (; x < canvas.getWidth() - 10 && index < text.length(); x += font.charWidth(ch)) {
                ch = text.charAt(index);

                graphics.drawString(ch + "", x, barY + textOffset, Graphics.LEFT | Graphics.TOP);
                ++index;
            }

            // the rest of the text goes on a second line
            if (index < text.length()) {
                barY += 16;
                graphics.setColor(255, 255, 213);
                graphics.fillRect(0, barY, canvas.getWidth(), 16);
                graphics.setColor(0, 0, 0);
                graphics.drawString(text.substring(index, text.length()), 20, barY + textOffset, Graphics.LEFT | Graphics.TOP);
            }

        }
    }

    /**
     * Returns from the message, registration or detail screens by currentPage. Registration goes
     * to login. The detail page redisplays its form. Game pages close message screens, then return
     * to the game. Everything else closes message screens and returns to the room hall.
     */
    public void handleBack() {
        if (currentPage.equals("register")) {
            showLoginForm();
        } else if (currentPage.equals("userdetail")) {
            display.setCurrent(userInfoForm);
        } else if (currentPage.equals("roomhall")) {
            closeMessageBox();
            showRoomHall();
        } else if (currentPage.equals("game") || currentPage.equals("gamemenu")) {
            closeMessageBox();

            showGameScreen();
            gameCanvas.invalidate();
        } else {
            closeMessageBox();
            showRoomHall();
        }
    }

    /**
     * Loads a settings query into the form. Keys nyq, nnW and fOk set options 0, 1 and 6 when "1".
     * Keys nb, nnS, nSS and nsf check options 2 to 5 and fill their boxes and labels. A missing
     * key unchecks its option and resets the value to "0". A null or empty string leaves the form
     * untouched.
     */
    public void applySettings(String settingsStr) {
        if (settingsStr != null && !settingsStr.equals("")) {
            QueryString settings = new QueryString(settingsStr);
            if (settings.getParam("nyq") != null) {
                opponentSettingsGroup.setSelectedIndex(0, settings.getParam("nyq").equals("1"));
            }

            if (settings.getParam("nnW") != null) {
                opponentSettingsGroup.setSelectedIndex(1, settings.getParam("nnW").equals("1"));
            }

            if (settings.getParam("fOk") != null) {
                opponentSettingsGroup.setSelectedIndex(6, settings.getParam("fOk").equals("1"));
            }

            if (settings.getParam("nb") != null) {
                opponentSettingsGroup.setSelectedIndex(2, true);
                dropRateTextBox.setString(settings.getParam("nb"));
                opponentSettingsGroup.set(2, "不和断线率大于" + dropRateTextBox.getString()
                        + "%的用户同桌", null);
            } else {
                opponentSettingsGroup.setSelectedIndex(2, false);
                dropRateTextBox.setString("0");
                opponentSettingsGroup.set(2, "不和断线率大于" + dropRateTextBox.getString()
                        + "%的用户同桌", null);
            }

            if (settings.getParam("nnS") != null) {
                opponentSettingsGroup.setSelectedIndex(3, true);
                netSpeedTextBox.setString(settings.getParam("nnS"));
                opponentSettingsGroup.set(3, "不和网速大于" + netSpeedTextBox.getString()
                        + "的用户同桌", null);
            } else {
                opponentSettingsGroup.setSelectedIndex(3, false);
                netSpeedTextBox.setString("0");
                opponentSettingsGroup.set(3, "不和网速大于" + netSpeedTextBox.getString()
                        + "的用户同桌", null);
            }

            if (settings.getParam("nSS") != null) {
                opponentSettingsGroup.setSelectedIndex(4, true);
                pointsTextBox.setString(settings.getParam("nSS"));
                opponentSettingsGroup.set(4, "不和积分小于" + pointsTextBox.getString()
                        + "的用户同桌", null);
            } else {
                opponentSettingsGroup.setSelectedIndex(4, false);
                pointsTextBox.setString("0");
                opponentSettingsGroup.set(4, "不和积分小于" + pointsTextBox.getString()
                        + "的用户同桌", null);
            }

            if (settings.getParam("nsf") != null) {
                opponentSettingsGroup.setSelectedIndex(5, true);
                pointsDiffTextBox.setString(settings.getParam("nsf"));
                opponentSettingsGroup.set(5, "不和积分差大于+-" + pointsDiffTextBox.getString()
                        + "的用户同桌", null);
            } else {
                opponentSettingsGroup.setSelectedIndex(5, false);
                pointsDiffTextBox.setString("0");
                opponentSettingsGroup.set(5, "不和积分差大于+-" + pointsDiffTextBox.getString()
                        + "的用户同桌", null);
            }
        }
    }

    /**
     * Builds the settings query sent to the server. The three yes/no options are always included;
     * threshold keys are included only for checked options. For example, options 0 and 2 checked
     * with 5 give "5021?nyq=1&nnW=0&fOk=0&nb=5". The string is kept for the next form build.
     */
    public void saveSettings() {
        boolean[] selected = new boolean[opponentSettingsGroup.size()];
        opponentSettingsGroup.getSelectedFlags(selected);
        String settings = "5021?" + "nyq="
                + (selected[0] ? "1" : "0");
        settings += "&nnW=" + (selected[1] ? "1" : "0");
        settings += "&fOk=" + (selected[6] ? "1" : "0");
        if (selected[2]) {
            settings += ("&nb=" + dropRateTextBox.getString());
        }

        if (selected[3]) {
            settings += ("&nnS=" + netSpeedTextBox.getString());
        }

        if (selected[4]) {
            settings += ("&nSS=" + pointsTextBox.getString());
        }

        if (selected[5]) {
            settings += ("&nsf=" + pointsDiffTextBox.getString());
        }

        lastSettingsString = settings;
        session.sendRaw(settings);
    }

    /**
     * Reacts to server pushes by id, then forwards every id from 2000 to 2999 to the game canvas.
     * The 2004, 2005 and 2007 branches return early when the game is stopped, which also skips
     * that forwarding.
     */
    public void handleServerEvent(int messageId, QueryString payload) {

        switch (messageId) {
            case 1002:
                // Reconnect starts only when the client is not closing and no rebuild or restart
                // command is running, so a failure during reconnect does not start another.
                if (!GameClient.closing && (GameClient.currentCommand == null
                        || (!GameClient.currentCommand.equals("rebuilt")
                        && !GameClient.currentCommand.equals("restart_game")))) {
                    session.rebuildState();
                    progressCanvas.showText("网络断开\n" + "正在重新登录...");
                }
                break;
            case 1003:
                showRoomHall();
                break;
            case 1004:
                showRoomCommands();
                roomCanvas.repaint();
                roomCanvas.serviceRepaints();
                break;
            case 1005:
                // Play starts: room screens and images are dropped before the game images load and
                // the game canvas takes over.
                progressCanvas.showText("..正在进入游戏..");
                clearRoomCanvas();
                loadGameImages();
                gameCanvas.onStart();
                showGameScreen();
                break;
            case 1006:
                display.setCurrent(roomCanvas);
                break;
            case 1007:
                String message1007 = payload.getParam("m");
                display.setCurrent(roomCanvas);
                showAlert("通告", message1007, null, AlertType.INFO, 2000);
                break;
            case 1008:
                if (!gameCanvas.isStopped()) {
                    if (currentPage.equals("game")) {
                        showGameScreen();
                    }
                }
                break;
            case 1009:
                String currentCountStr = payload.getParam("n");

                if (currentCountStr != null && !currentCountStr.equals("")) {
                    gameCanvas.setScreenId(Integer.parseInt(currentCountStr));
                }
                break;
            case 1010:
                String gamename = payload.getParam("gn");
                selectGame(gamename);
                break;
            case 2001:
                String roomMessage = payload.getParam("m");
                enterRoom(roomMessage);
                break;
            case 2004:
                if (gameCanvas.isStopped()) {
                    return;
                }
                gameCanvas.showScoreSheet();
                // Only between rounds does the opponent's start request open a 10-second prompt;
                // it defaults to refusing.
                if (gameCanvas.isBetweenRounds()) {
                    showAlertWithTimer("确认", "对方请求开始", "确认", "拒绝", "askforbegin", false, 10);
                }
                break;
            case 2005:
                if (gameCanvas.isStopped()) {
                    return;
                }
                gameCanvas.showScoreSheet();

                String result = payload.getParam("r");
                String retScreen = payload.getParam("n");

                if (retScreen != null && !retScreen.equals("")) {
                    gameCanvas.setScreenId(Integer.parseInt(retScreen));
                }

                // "1" starts the round; any other value tells the user the opponent declined. The
                // game's screen id is updated first when "n" is present.
                if (result.equals("1")) {
                    gameCanvas.startRound();
                } else {
                    showAlertOn("通告", "对方拒绝开始", null, AlertType.INFO, 2000, gameCanvas);
                }
                break;
            case 2007:
                if (gameCanvas.isStopped()) {
                    return;
                }
                showAlertWithTimer("确认","对方已经断线，是否继续等待？","是","否","askforleave", false, 10);
                break;
            case 2009:
                String uidBack = payload.getParam("u");
                if (GameClient.tables != null) {
                    Vector users = GameClient.tables.getPlayers(Integer.parseInt(GameClient.tableId));
                    for (int i = 0; i < users.size(); ++i) {
                        String user = (String) users.elementAt(i);
                        if (user != null && user.equals(uidBack)) {
                            String[] userInfo = (String[]) GameClient.playerTable.get(user);
                            if (userInfo != null) {
                                // Marks the returning player at the current table with status "4"
                                // in playerTable before the game resumes.
                                userInfo[7] = 4 + "";
                            }
                        }
                    }
                }

                gameCanvas.onResume();
                showAlertOn("错误", uidBack + "已经重新进入", null, AlertType.INFO, 2000, gameCanvas);
                break;
            case 2012:
                String[] pendingEvent = {"", ""};
                pendingEvent[0] = payload.getParam("f");
                pendingEvent[1] = payload.getParam("m");
                // This local isWhisper holds the "q" parameter and hides the static field; the
                // field is not changed here.
                String isWhisper = payload.getParam("q");
                String senderName = payload.getParam("n");

                if (senderName == null || senderName.equals("")) {
                    senderName = pendingEvent[0];
                }

                if (pendingEvent[0].equals("admin")) {
                    senderName = "系统消息";
                }

                // Normal messages wait in unreadMessages for the message screen. Flash messages
                // ("q" = "1") go straight to the message bar as ":" plus the text, or just the
                // text when there is no sender name.
                if (isWhisper == null || !isWhisper.equals("1")) {
                    GameClient.unreadMessages.addElement(pendingEvent);
                } else {
                    if (senderName == null) {
                        senderName = "";
                    }

                    queueMessage(senderName, (senderName.equals("") ? "" : ":") + pendingEvent[1]);
                }

                if (roomCanvas != null) {
                    roomCanvas.repaint();
                }

                if (gameCanvas != null) {
                    gameCanvas.repaint();
                }
                break;
            case 2013:
                // Leaves the message screens first. The result alert is then deferred through
                // event 12, with its text in pendingParams under "m". Unknown result codes give an
                // empty alert.
                handleBack();
                String resultCode = payload.getParam("r");
                String message2013 = "";
                if (resultCode.equals("1")) {
                    message2013 = "消息发送成功！";
                } else if (resultCode.equals("0")) {
                    message2013 = "对方已下线，消息发送失败！";
                } else if (resultCode.equals("3")) {
                    message2013 = "留言发送成功！";
                }

                pendingParams.clear();
                pendingParams.put("m", message2013);
                scheduleMessage(12);
                break;
            case 5025:
                String roomId = payload.getParam("r");
                String tableId = payload.getParam("t");
                String seat = payload.getParam("p");
                String invitor = payload.getParam("u");
                String invitorPoints = payload.getParam("s");
                String invitorLevel = payload.getParam("l");

                // The invitation's room, table and seat, plus "n" = "0", are stored as the sitDown
                // parameters that handleConfirm uses if the user accepts.
                pendingParams.clear();

                pendingParams.put("r", roomId);
                pendingParams.put("t", tableId);
                pendingParams.put("p", seat);
                pendingParams.put("n", "0");

                // Only for gameState 3 or lower does the invitation open a 10-second prompt
                // defaulting to refusal; otherwise it is dropped.
                if (GameClient.gameState <= 3) {
                    showAlertWithTimer("确认", "在" + tableId + "桌的用户"
                            + invitor + "邀请你游戏！\n等级："
                            + invitorLevel + "\n分数："
                            + invitorPoints + "\n", "接受",
                            "拒绝", "invite", false, 10);
                }
                break;
            case 9016:
                String message9016 = payload.getParam("m");
                showAlert("错误", message9016, null, AlertType.INFO, 3000);
                break;
            case 9027:
                clearRoomCanvas();
                loadGameImages();
                gameCanvas.onStart();
                gameCanvas.invalidate();
                gameCanvas.startLoop();
                currentPage = "game";
                progressCanvas.showText("..下载游戏数据..");
                break;
            case 9028:
                session.closeConnection();
                showLoginForm();
                showAlertOn("错误", "重启游戏失败，请重新登陆", null, AlertType.INFO, 3000, loginForm);
                break;
            case 9029:
                String newUser = payload.getParam("u");
                String nickname = payload.getParam("n");
                String avatar = payload.getParam("h");

                addRoomUser(newUser);
                // The text ends with "_" and the avatar, matching the two trailing characters that
                // paintMessageBar strips.
                queueMessage(nickname, "上线了_" + avatar);
                break;
            case 9030:
                String leaveName = payload.getParam("u");
                removeRoomUser(leaveName);
                break;
            case 9031:
                // Rebuilds the open detail form and the sorted room list, so relation marks and
                // commands reflect the server's update.
                if (selectedUser != null && !selectedUser.equals("")) {
                    closeUserInfoForm();
                    showUserDetail(selectedUser);
                    sortRoomUsers();
                    refreshRoomUserList();
                }
                break;
            case 9033:
                showAlertOn("状态", "成功保存", null, AlertType.INFO, 3000, roomCanvas);
                break;
            case 9034:
                lastSettingsString = payload.getQuery();
                break;
            case 9035:
                String nameOther = payload.getParam("u");
                showAlert("错误", nameOther + "请你离开这个桌子", null,
                        AlertType.INFO, 3000);
                break;
            case 9036:
                showRoomHall();
                break;
            case 9080:
                showAlertOn("通告", "修改成功！", null, AlertType.INFO, 2000, roomCanvas);
                currentPage = "roomhall";
                break;
            case 9083:
                // Splits the ranking payload into six-field rows; showRankingList expects the
                // own-rank row last.
                currentList = payload.parseQuoted(6);
                showRankingList();
                break;
        }

        if (messageId >= 2000 && messageId < 3000) {
            gameCanvas.handleResponse(messageId, payload);

        }
    }

    public void pauseApp() {
    }

    /**
     * Closes the connection and marks the client stopped and disabled before dropping both
     * canvases; exit paths call notifyDestroyed right after.
     */
    public void destroyApp(boolean unconditional) {
        session.closeConnection();

        GameClient.stopped = true;
        GameClient.enabled = false;

        roomCanvas = null;
        gameCanvas = null;

        System.gc();
    }

    /**
     * With no next screen the alert shows over the current one, and the display returns there when
     * it closes.
     */
    public void showAlert(String title, String text, Image icon, AlertType type, int time) {
        showAlertOn(title, text, icon, type, time, null);
    }

    /**
     * Every alert also schedules event 16, which redraws the game canvas half a second later.
     */
    public void showAlertOn(String title, String text, Image icon, AlertType type, int time, Displayable next) {
        Alert alert = new Alert(title, text, icon, type);
        alert.setTimeout(time);

        if (next == null) {
            display.setCurrent(alert);

        } else {
            // queued after any screen change asked for before, so that change can't hide the alert
            display.setCurrent(next);
            display.setCurrent(alert);
        }

        scheduleMessage(16, 500);
    }


    /**
     * Accessors used by the item listener to open the matching value box.
     */
    public static TextBox getDropRateBox() {


        return dropRateTextBox;
    }

    public static TextBox getNetSpeedBox() {
        return netSpeedTextBox;
    }

    public static TextBox getPointsBox() {
        return pointsTextBox;
    }

    public static TextBox getPointsDiffBox() {
        return pointsDiffTextBox;
    }

    /**
     * True only while the game canvas itself is the current displayable.
     */
    public boolean isGameShowing() {
        Displayable current = display.getCurrent();
        if (current != null && gameCanvas != null) {
            return gameCanvas == current;
        } else {
            return false;
        }
    }

    /**
     * Closes the message screens first, which also restores the game image set. The canvas then
     * re-enters and restarts its loop before it is shown.
     */
    public void showGameScreen() {
        closeMessageBox();

        gameCanvas.onEnter();
        gameCanvas.startLoop();

        Display.getDisplay(this).setCurrent(gameCanvas);
        currentPage = "game";
    }

    /**
     * Moves the client into the room: the game loop stops, gameState becomes 1, room info is
     * requested, and table and seat are cleared. Room screens are built if play had torn them
     * down. Seat-detail mode is reset. A non-empty server message is shown as an alert that
     * returns to the room canvas.
     */
    public void enterRoom(String msg) {
        if (gameCanvas != null) {
            gameCanvas.stopLoop();
        }

        GameClient.gameState = 1;
        session.sendRoomInfo(GameClient.roomId);
        GameClient.tableId = "";
        GameClient.seatNumber = "";
        if (roomCanvas == null) {
            prepareRoomScreens();
        }

        SeatCanvas.detailMode = false;
        currentPage = "roomhall";

        if (msg != null && !msg.equals("")) {
            showAlertOn("", msg, null, AlertType.INFO, 2000, roomCanvas);
        }
    }

    /**
     * Opens the value box for option 2 to 5 when the user checks it, and records settingIndex so
     * settingsOkCommand updates that label. Unchecking opens nothing. The snapshot is refreshed
     * after every change, so only the transition from unchecked to checked triggers a box.
     */
    public ItemStateListener itemStateListener = new ItemStateListener() {
        public void itemStateChanged(Item item) {
            if (item == opponentSettingsGroup) {
                boolean[] selected = new boolean[opponentSettingsGroup.size()];
                opponentSettingsGroup.getSelectedFlags(selected);
                if (settingFlags[2] != selected[2] && selected[2]) {
                    display.setCurrent(getDropRateBox());
                    settingIndex = 2;
                }

                if (settingFlags[3] != selected[3] && selected[3]) {
                    display.setCurrent(getNetSpeedBox());
                    settingIndex = 3;
                }

                if (settingFlags[4] != selected[4] && selected[4]) {
                    display.setCurrent(getPointsBox());
                    settingIndex = 4;
                }

                if (settingFlags[5] != selected[5] && selected[5]) {
                    display.setCurrent(getPointsDiffBox());
                    settingIndex = 5;
                }

                opponentSettingsGroup.getSelectedFlags(settingFlags);
            }
        }
    };
}
