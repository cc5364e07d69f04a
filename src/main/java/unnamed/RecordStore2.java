package unnamed;

import java.io.IOException;

public interface RecordStore2{
    public void setCallback(final MessageListener listener);
    public int readRecord(String buffer, String record, String id) throws IOException;
    public int writeRecord(String buffer, String record, String id) throws IOException;
    public void reset();
    public int addRecord(String selectStatus, long unreadHeaderArray, String itemStatusCode);
    public int write(byte[] record);
    public int read(byte[] msgbuf);
    int size();
}
