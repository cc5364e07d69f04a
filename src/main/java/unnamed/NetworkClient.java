/*
 * Talks to a game server over HTTP POST in a tagged-chunk binary format. Each request is built as
 * chunks in the shared outbox, posted in one connection by handleConnection, and every reply chunk
 * is dispatched to the listener, the message queue or static state. Login runs in the caller's
 * thread, and a session id in its reply starts a polling thread that posts the outbox about once a
 * second and sends keep-alives when idle. The volatile ready and waiting flags keep foreground
 * sends and the poller from posting together.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class NetworkClient implements GameConnection, Runnable {
    /**
     * True while a user-started request is in flight; only then are progress and error boxes
     * shown. It is cleared in handleConnection's finally block.
     */
    public static boolean sending = false;
    /**
     * When set, the next handleConnection discards the outbox and returns 16 without posting.
     */
    public static boolean flushRequested = false;
    /**
     * Lets only the first online notice show a popup.
     */
    public static boolean firstOnline = true;
    public static boolean online = false;
    public static boolean movesFirst = false;
    public static long sessionId = 0L;
    public static String lastError = "";
    public static String lastMessage = "";
    /**
     * Number of queued messages; the queue vector holds three elements per message.
     */
    public static int queueSize = 0;
    public static PacketWriter outbox;
    /**
     * 1 before a session and after reset, 2 once the server has returned a session id. Every send
     * except login and register requires 2.
     */
    public static int state;
    public static String url;
    public static String playerName;
    public static String opponentName = "";
    public GameMIDlet midlet;
    private Thread thread = null;
    public HttpConnection connection = null;
    public OutputStream outputStream = null;
    /**
     * Foreground senders set this to false while they build or post a request. The polling thread
     * posts only while it is true.
     */
    private static volatile boolean ready = false;
    /**
     * True while the polling thread is inside a poll cycle; foreground senders spin until it
     * clears.
     */
    private static volatile boolean waiting = false;
    private static Vector queue = null;
    private MessageListener listener;

    /**
     * Resets the shared static state, since most fields that requests use are static.
     */
    public NetworkClient(GameMIDlet midlet) {
        this.midlet = midlet;
        state = 1;
        url = null;
        playerName = null;
        this.listener = null;
        queue = new Vector();
        outbox = new PacketWriter();
        this.thread = null;
        this.connection = null;
        this.outputStream = null;
        sending = false;
        movesFirst = false;
        ready = false;
        waiting = false;
    }

    public final void setCallback(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Command 6 opens a session by login; register below uses 7 with the same chunk layout.
     */
    public final int login(String url, String name, String password) {
        return this.startSession(6, url, name, password);
    }

    public final int register(String url, String name, String password) {
        return this.startSession(7, url, name, password);
    }

    /**
     * Writes the version string (tag 2), the action as a tag 4 command, then the name (tag 8) and
     * password (tag 9), and posts them at once in this thread. The stored playerName is
     * upper-cased, but the name is sent as typed. Any nonzero handleConnection result, including a
     * server code from a 401 reply, becomes 15.
     */
    private int startSession(int action, String url, String name, String password) {
        NetworkClient.url = url;
        playerName = name.toUpperCase();
        state = 1;
        // Type 6 chunks carry Strings, 4 Integers, 5 Longs and 7 byte arrays, matching the values
        // passed here and the casts on the reading side. One chunk object is reused through set
        // and written after each change.
        DataChunk chunk = new DataChunk(2, 6, "0.1".length(), "0.1");
        outbox.write(chunk);
        chunk.set(4, 4, 4, new Integer(action));
        outbox.write(chunk);
        chunk.set(8, 6, name.length(), name);
        outbox.write(chunk);
        chunk.set(9, 6, password.length(), password);
        outbox.write(chunk);
        sending = true;
        this.midlet.showConnecting(ResourceStrings.get("connect"));
        int result;
        if ((result = this.handleConnection()) == 0) {
            ready = true;
            return result;
        } else {
            return 15;
        }
    }

    /**
     * Builds command 804 behind the session id (tag 3) and posts it from the calling thread. ready
     * is cleared first so the polling thread starts no new post.
     */
    private int sendConnect() {
        ready = false;
        // Used by request(4): after sending 804 the reply is 5, after 806 it is 6.
        movesFirst = true;
        synchronized(outbox) {
            DataChunk chunk = new DataChunk(3, 5, 8, new Long(sessionId));
            outbox.write(chunk);
            chunk.set(4, 4, 4, new Integer(804));
            outbox.write(chunk);
            chunk.set(800, 4, 4, new Integer(1));
            outbox.write(chunk);
            String version = this.midlet.getAppProperty("MIDlet-Version");
            chunk.set(801, 6, version.length(), version);
            outbox.write(chunk);
            byte[] typeBytes;
            (typeBytes = new byte[1])[0] = (byte)GameSetupForm.gameType;
            chunk.set(802, 7, typeBytes.length, typeBytes);
            outbox.write(chunk);
            String opponent = GameSetupForm.getOpponent();
            // Tag 805 tells whether an opponent was named (1) or not (0). The name itself, tag
            // 803, is sent only in the first case.
            chunk.set(805, 4, 4, opponent.equals("")?new Integer(0):new Integer(1));
            outbox.write(chunk);
            if(!opponent.equals("")) {
                chunk.set(803, 6, opponent.length(), opponent);
                outbox.write(chunk);
            }
        }

        sending = true;
        this.midlet.showConnecting(ResourceStrings.get("connect"));

        // Spins on the volatile flag until a poll cycle already under way ends. Clearing ready on
        // each pass keeps the poller from starting another post meanwhile.
        while(waiting) {
            ready = false;
        }

        int result = this.handleConnection();
        ready = true;
        return result;
    }

    private int sendSelection() {
        ready = false;
        movesFirst = false;
        synchronized(outbox) {
            DataChunk chunk = new DataChunk(3, 5, 8, new Long(sessionId));
            outbox.write(chunk);
            chunk.set(4, 4, 4, new Integer(806));
            outbox.write(chunk);
            chunk.set(800, 4, 4, new Integer(1));
            outbox.write(chunk);
            String version = this.midlet.getAppProperty("MIDlet-Version");
            chunk.set(801, 6, version.length(), version);
            outbox.write(chunk);
            // Choice index 0 maps to request 809, 1 to 810, 2 to 808 and anything else to 809. The
            // opponent name (tag 803) is added for every index but 0.
            int selected = GameSetupForm.typeChoice.getSelectedIndex();
            short requestType;
            switch(selected) {
                case 0:
                    requestType = 809;
                    break;
                case 1:
                    requestType = 810;
                    break;
                case 2:
                    requestType = 808;
                    break;
                default:
                    requestType = 809;
            }

            chunk.set(807, 4, 4, new Integer(requestType));
            outbox.write(chunk);
            if(selected != 0) {
                chunk.set(803, 6, GameSetupForm.opponentField.getString().length(), GameSetupForm.opponentField.getString());
                outbox.write(chunk);
            }
        }

        sending = true;
        this.midlet.showConnecting(ResourceStrings.get("connect"));

        while(waiting) {
            ready = false;
        }

        int result = this.handleConnection();
        ready = true;
        return result;
    }

    /**
     * Only queues command 811 with the packet as tag 802; the polling thread posts it on its next
     * cycle.
     */
    private static int sendRaw(byte[] data) {
        synchronized(outbox) {
            DataChunk chunk = new DataChunk(3, 5, 8, new Long(sessionId));
            outbox.write(chunk);
            chunk.set(4, 4, 4, new Integer(811));
            outbox.write(chunk);
            chunk.set(802, 7, data.length, data);
            outbox.write(chunk);
            return 0;
        }
    }

    /**
     * Opens the POST connection on its own thread, so handleConnection can give up after its timed
     * wait if Connector.open blocks. The result comes back through the connection and outputStream
     * fields, and a failure leaves connection null.
     */
    private void openConnection() {
        (new Thread() {
            public final void run() {
                try {
                    NetworkClient.this.connection = (HttpConnection)Connector.open(NetworkClient.url);
                    NetworkClient.this.connection.setRequestMethod("POST");
                    NetworkClient.this.connection.setRequestProperty("Connection", "close");
                    NetworkClient.this.connection.setRequestProperty("Accept", "application/octet-stream");
                    NetworkClient.this.outputStream = NetworkClient.this.connection.openOutputStream();
                } catch (Exception e) {
                    GameMIDlet.statusText += "\nopenConnector(): " + e.toString();
                    NetworkClient.this.connection = null;
                }

            }
        }).start();
    }

    /**
     * Posts the whole outbox in one request and reads the reply. It returns 15 when no connection
     * came up or on other exceptions, 16 on a flush, and 9 on a non-200 status or a failure while
     * reading chunks. Otherwise it returns 0, or the code from a 401 error reply. The finally
     * block closes and clears the streams and connection on every path, so each call opens a fresh
     * connection.
     */
    private int handleConnection() {
        int result = 0;
        InputStream input = null;

        int code;
        try {
            int attempt = 0;
            this.openConnection();

            // wait up to 30 seconds for the connection thread
            while(attempt++ < 30) {
                if(this.connection != null && this.outputStream != null) {
                    break;
                }

                try {
                    synchronized(this) {
                        this.wait(1000L);
                    }
                } catch (InterruptedException e) {
                    break;
                }

                if(sending) {
                    // attempt doubles as the progress value, counting up to 30.
                    this.midlet.setProgress(attempt);
                }
            }

            if(this.connection == null) {
                lastError = ResourceStrings.get("connErr");
                if(sending) {
                    new MessageBox(GameMIDlet.display, ResourceStrings.get("error"), "1: " + lastError);
                }

                code = 15;
                return code;
            }

            // The flush check comes after connecting, so the connection just opened is closed
            // unused by the finally block.
            if(flushRequested) {
                flushRequested = false;
                outbox.reset();
                code = 16;
                return code;
            }

            // Locking outbox keeps shoot, sendRaw and the keep-alive from appending while it is
            // written out.
            synchronized(outbox) {
                outbox.writeTo(this.outputStream);
            }

            // Closing the output stream ends the request body; getResponseCode then waits for the
            // server's reply.
            this.outputStream.close();
            this.outputStream = null;
            if(this.connection.getResponseCode() != 200) {
                String responseMessage = this.connection.getResponseMessage();
                this.connection.close();
                this.connection = null;
                GameMIDlet.statusText += "\n!= HTTP_OK: " + responseMessage;
                return 9;
            }

            input = this.connection.openInputStream();

            DataChunk chunk;
            try {
                // readChunk returning null marks the end of the reply.
                for(chunk = MessageCodec.readChunk(input); chunk != null; chunk = MessageCodec.readChunk(input)) {
                    lastMessage = "name = " + chunk.tag + "  type = " + chunk.type + "  size = " + chunk.length + "  content = " + chunk.data.toString();
                    // only command chunks are handled; their arguments follow as separate chunks
                    if(chunk.tag == 4) {
                        switch(((Integer)chunk.data).intValue()) {
                            case 300:
                                // Incoming message: sender, time and text follow as three chunks.
                                // The time is formatted before queuing, and the listener gets only
                                // the sender.
                                DataChunk senderChunk = MessageCodec.readChunk(input);
                                String sender = (String)senderChunk.data;
                                DataChunk timeChunk = MessageCodec.readChunk(input);
                                this.enqueue(sender, DataUtil.formatDate(((Long)timeChunk.data).longValue()), (String)MessageCodec.readChunk(input).data);
                                this.listener.onMessage(sender);
                                break;
                            case 401:
                                // Server error: a code and then a text follow. result keeps the
                                // code, so handleConnection returns it unless a later read failure
                                // replaces it.
                                chunk = MessageCodec.readChunk(input);
                                result = ((Integer)chunk.data).intValue();
                                chunk = MessageCodec.readChunk(input);
                                lastError = (String)chunk.data;
                                new MessageBox(GameMIDlet.display, ResourceStrings.get("error"), result + ": " + lastError);
                                break;
                            case 811:
                                chunk = MessageCodec.readChunk(input);
                                byte[] payload;
                                byte[] bytes;
                                // Game packet: the first byte selects the handling. For 13 the
                                // next six bytes are copied out for onPacket, so the payload needs
                                // at least 7 bytes. For 2 and 14 the whole payload goes to
                                // onConfirm, and other values are ignored.
                                switch((payload = (byte[])chunk.data)[0]) {
                                    case 13:
                                        bytes = new byte[6];

                                        for(int index = 0; index < bytes.length; ++index) {
                                            bytes[index] = payload[index + 1];
                                        }

                                        this.listener.onPacket(bytes);
                                        break;
                                    case 2:
                                    case 14:
                                        this.listener.onConfirm(payload);
                                }
                                break;
                            case 14:
                                // Session start: the session id that follows is sent with every
                                // later request. state 2 is set before the polling thread starts
                                // so that run does not exit at once.
                                state = 2;
                                DataChunk sessionChunk = MessageCodec.readChunk(input);
                                sessionId = ((Long)sessionChunk.data).longValue();
                                this.thread = new Thread(this);
                                this.thread.start();
                                break;
                            case 16:
                                // Opponent online: the name is upper-cased, and the listener gets
                                // a one-byte 11.
                                DataChunk onlineChunk = MessageCodec.readChunk(input);
                                opponentName = ((String)onlineChunk.data).toUpperCase();
                                online = true;
                                if(firstOnline) {
                                    firstOnline = false;
                                    if(GameMIDlet.session != null) {
                                        GameMIDlet.session.dialog = new PopupBox(opponentName + " " + ResourceStrings.get("online"), true);
                                    }
                                }

                                bytes = new byte[]{(byte)11};
                                if(this.listener != null) {
                                    this.listener.onConfirm(bytes);
                                }
                                break;
                            case 15:
                                DataChunk offlineChunk = MessageCodec.readChunk(input);
                                opponentName = ((String)offlineChunk.data).toUpperCase();
                                online = false;
                                bytes = new byte[]{(byte)12};
                                if(this.listener != null) {
                                    this.listener.onConfirm(bytes);
                                }
                                break;
                            case 17:
                                chunk = MessageCodec.readChunk(input);
                                // The first byte of the following chunk becomes
                                // GameSetupForm.gameType.
                                GameSetupForm.gameType = (int)((byte[])chunk.data)[0];
                                break;
                            case 18:
                                chunk = MessageCodec.readChunk(input);
                                byte[] received = (byte[])chunk.data;
                                this.listener.onConfirm(received);
                        }
                    }
                }
            } catch (Exception e) {
                // Keeps the description of the last chunk read in statusText, showing where
                // parsing stopped.
                result = 9;
                GameMIDlet.statusText += lastMessage;
                GameMIDlet.statusText += "\n reading chunk: " + e.toString();
                return result;
            }
        } catch (Exception e) {
            lastError = e.toString() + ": " + e.getMessage();
            GameMIDlet.statusText += "\nhandleConnection(): " + lastError;
            if(sending) {
                new MessageBox(GameMIDlet.display, ResourceStrings.get("error"), "15: " + lastError);
                result = 15;
            } else {
                result = 15;
            }

            return result;
        } finally {
            sending = false;

            try {
                if(input != null) {
                    input.close();
                }

                if(this.outputStream != null) {
                    this.outputStream.close();
                }

                if(this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
                ;
            }

            this.connection = null;
            this.outputStream = null;
        }

        return result;
    }

    /**
     * Stops the polling thread. state 1 makes run return at its next check, notify cuts its
     * one-second wait short, and join waits for it to end before the session id is cleared. Does
     * nothing when no session was started.
     */
    public final void reset() {
        if(this.thread != null) {
            state = 1;

            try {
                synchronized(this.thread) {
                    this.thread.notify();
                }

                this.thread.join();
            } catch (Exception e) {
                ;
            } finally {
                this.thread = null;
                sessionId = 0L;
            }

        }
    }

    /**
     * Queues command 13 with the session id; run calls it after more than five idle ticks.
     */
    private static int sendKeepAlive() {
        synchronized(outbox) {
            DataChunk chunk = new DataChunk(3, 5, 8, new Long(sessionId));
            outbox.write(chunk);
            chunk.set(4, 4, 4, new Integer(13));
            outbox.write(chunk);
            return 0;
        }
    }

    /**
     * Queues a chat message (302 recipient, 303 time, 304 text) for the polling thread to post.
     * Without an open session it returns 15 and queues nothing.
     */
    public final int sendMessage(String to, long time, String text) {
        ready = false;
        if(state != 2) {
            return 15;
        } else {
            synchronized(outbox) {
                DataChunk chunk = new DataChunk(3, 5, 8, new Long(sessionId));
                outbox.write(chunk);
                chunk.set(4, 4, 4, new Integer(300));
                outbox.write(chunk);
                chunk.set(302, 6, to.length(), to);
                outbox.write(chunk);
                chunk.set(303, 5, 8, new Long(time));
                outbox.write(chunk);
                chunk.set(304, 6, text.length(), text);
                outbox.write(chunk);
            }

            ready = true;
            return 0;
        }
    }

    /**
     * Queues a command 811 game packet from a new thread, so the caller never waits on the outbox
     * lock. It returns 0 at once, and nothing is queued if state is not 2 when the thread runs.
     */
    public final int shoot(final byte[] data) {
        (new Thread() {
            public final void run() {
                if(NetworkClient.state == 2) {
                    synchronized(NetworkClient.outbox) {
                        DataChunk chunk = new DataChunk(3, 5, 8, new Long(NetworkClient.sessionId));
                        NetworkClient.outbox.write(chunk);
                        chunk.set(4, 4, 4, new Integer(811));
                        NetworkClient.outbox.write(chunk);
                        chunk.set(802, 7, data.length, data);
                        NetworkClient.outbox.write(chunk);
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * Dispatches on the packet's first byte. 1 and 14 queue the packet, 4 answers locally through
     * the listener, and 9 and 10 post a connect or selection request at once. Other values do
     * nothing and return 0; outside a session the result is 15.
     */
    public final int request(byte[] packet) {
        if(state != 2) {
            return 15;
        } else {
            int result = 0;
            switch(packet[0]) {
                case 1:
                    result = sendRaw(packet);
                    break;
                case 4:
                    byte[] reply;
                    (reply = new byte[1])[0] = movesFirst?(byte)5:6;
                    this.listener.onConfirm(reply);
                    break;
                case 9:
                    result = this.sendConnect();
                    break;
                case 10:
                    result = this.sendSelection();
                    break;
                case 14:
                    result = sendRaw(packet);
            }

            return result;
        }
    }

    /**
     * Creates the icon only once; later calls while it exists do nothing.
     */
    public static void showMessageIcon() {
        if(GameScreen.messageIcon == null) {
            GameScreen.messageIcon = ResourceLoader.getSprite(0);
            GameScreen.messageIcon.setState(0);
            GameScreen.messageIcon.setFrame(3);
        }

    }

    /**
     * Drops the icon and asks for garbage collection to free it.
     */
    private static void hideMessageIcon() {
        GameScreen.messageIcon = null;
        System.gc();
    }

    /**
     * Appends one message as three consecutive elements: sender, formatted time, text.
     */
    private static void enqueue(String name, String value, String extra) {
        queue.addElement(name);
        queue.addElement(value);
        queue.addElement(extra);
        ++queueSize;
    }

    /**
     * Each removal shifts later elements down, so removing at index*3 three times takes the whole
     * message; index 1 removes elements 3, 4 and 5. The icon is hidden when the last message goes.
     */
    public static void dequeue(int index) {
        for(int i = 0; i < 3; ++i) {
            queue.removeElementAt(index * 3);
        }

        --queueSize;
        if(queueSize == 0) {
            hideMessageIcon();
        }

    }

    /**
     * Message index maps to element index*3; the value and extra getters add 1 and 2.
     */
    public static String getQueuedName(int index) {
        return (String)queue.elementAt(index * 3);
    }

    public static String getQueuedValue(int index) {
        return (String)queue.elementAt(index * 3 + 1);
    }

    public static String getQueuedExtra(int index) {
        return (String)queue.elementAt(index * 3 + 2);
    }

    /**
     * Read opens the message list with this form to return to; Cancel goes back to the multiplayer
     * menu and the game.
     */
    public final void showMessagePrompt() {
        final Form form = new Form(ResourceStrings.get("msg"));
        form.append(ResourceStrings.get("have_msgs"));
        final Command readCommand = new Command(ResourceStrings.get("read"), 1, 1);
        final Command cancelCommand = new Command(ResourceStrings.get("cancel"), 3, 2);
        form.addCommand(readCommand);
        form.addCommand(cancelCommand);
        GameMIDlet.display.setCurrent(form);
        form.setCommandListener(new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                if(command == readCommand) {
                    NetworkClient.this.midlet.showMessageList(form);
                } else if(command == cancelCommand) {
                    NetworkClient.this.midlet.mainMenu.showMultiMenu();
                    NetworkClient.this.midlet.showGame();
                }

            }
        });
    }

    /**
     * Polling loop of the session thread, ending when state leaves 2 or on an exception, which is
     * shown in a message box. While ready, it waits up to a second per tick, counts idle ticks and
     * posts the outbox when it holds data. While not ready, it yields and retries.
     */
    public final void run() {
        int idleTicks = 0;

        try {
        	do {
            	if(this.state != 2) {
                    return;
            	}
            	
                if(ready) {
                    synchronized(this.thread) {
                        this.thread.wait(1000L);
                    }
                    waiting = true;
                    ++idleTicks;
                    // After more than five ticks without a post, a keep-alive is queued on each
                    // tick. With no traffic, the sixth tick queues one and it is posted in the
                    // same tick, which restarts the count.
                    if(idleTicks > 5) {
                        sendKeepAlive();
                    }

                    // ready is checked again because a foreground sender may have cleared it
                    // during the wait.
                    if(this.outbox.size > 0 && ready) {
                        int result;
                        if((result = this.handleConnection()) != 0) {
                            GameMIDlet.statusText += "handleConnection() failed";
                        }

                        idleTicks = 0;
                    }

                    waiting = false;
                    continue;
                }

                Thread.yield();
            } while(true);
        } catch (Exception e) {
            String message = "HTTPConnection.run(): " + e.toString();
            GameMIDlet.statusText += "\n" + message;
            new MessageBox(GameMIDlet.display, "Error", message);
        }
    }

    public final int mode() {
        return 1;
    }
}
