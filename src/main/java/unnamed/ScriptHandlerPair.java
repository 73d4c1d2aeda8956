/*
 * Holds a caller and a callee script context; its callApi ignores every call.
 */
package unnamed;

public final class ScriptHandlerPair implements ApiListener {

	public ApiArgs callerContext;
	public ApiArgs calleeContext;

	@Override
	public final void callApi(ApiArgs context, String command) {
	}
}
