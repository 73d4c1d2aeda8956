package unnamed;

public final class ScriptHandlerPair implements ApiListener {

	/**
	 * Holds two script contexts and ignores every command sent to it.
	 */
	public ApiArgs primaryContext;
	public ApiArgs secondaryContext;

	@Override
	public final void callApi(ApiArgs context, String command) {
	}
}
