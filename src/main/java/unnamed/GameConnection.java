/*
 * Declares a game client's connection: a message listener, login or registration at a URL, a
 * reset, and sending messages, shots and requests, most answered with an int.
 */
package unnamed;

import java.io.IOException;

public interface GameConnection{
    public void setCallback(final MessageListener listener);
    public int login(String url, String name, String password) throws IOException;
    public int register(String url, String name, String password) throws IOException;
    public void reset();
    public int sendMessage(String to, long time, String text);
    public int shoot(byte[] shot);
    public int request(byte[] request);
    int mode();
}
