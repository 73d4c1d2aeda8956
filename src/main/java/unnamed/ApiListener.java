package unnamed;

public interface ApiListener {
    /**
     * Receives entered text together with its ApiArgs.
     */
    void onTextEntered(ApiArgs ID, String text);
}
