package unnamed;

// Callback interface for network events.
public interface MessageListener {
	void onMessage(String from);
	void onPacket(byte[] data);
	void onConfirm(byte[] data);
}
