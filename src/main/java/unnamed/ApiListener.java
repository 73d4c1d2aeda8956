package unnamed;

public interface ApiListener {
    /**
     * Receives a script's API call: the calling instance and the API name.
     */
    void callApi(ApiArgs callerArgs, String text);
}
