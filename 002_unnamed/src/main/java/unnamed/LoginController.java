/*
 * Runs a login session through a ChatTextItem and reports its outcome to the listener as event
 * codes. startLogin creates the session once, stores the two strings in AppInfo's static fields
 * and submits them to the session. onStop then reports 0 and resets the session when given 64;
 * otherwise it stores the session's sender under errorMessageKey and reports 1. pause flushes the
 * request cache and makes onStop return early until startLogin runs again.
 */
package unnamed;

public final class LoginController extends SettingsStore {
    private ChatTextItem session;
    private boolean paused;
    public final static Object errorMessageKey = "KEY_LOGIN_ERROR_MESSAGE";

    public LoginController(NavHandler navHandlerIn) {
        super(navHandlerIn);
    }

    public final void startLogin(String errorMessage,
        String errorDetail) {
        if (session == null)
            session = new ChatTextItem(this, AppInfo.getInstance());
        AppInfo.cachedDeviceId = errorMessage;
        AppInfo.cachedSubscriberId = errorDetail;
        paused = false;
        session.addEntry(errorMessage, errorDetail);
    }

    public final void pause() {
        if (session != null) ServerRequest.flushCache();
        paused = true;
    }

    public final void onStart(int newScreenId) {
        // Only screen id 3 produces an event, and that event is -6.
        if (newScreenId == 3) listener.onEvent(this, -6);
    }

    public final void onStop(int i) {
        if (paused)
            return;
        ((BaseScreen) ScreenStack.peekScreen()).setMessageVisible(false);
        if (i == 64) {
            listener.onEvent(this, 0);
            session.reset();
        } else {
            put(errorMessageKey, session.sender);
            listener.onEvent(this, 1);
        }
    }

    public final long onError(TxNode failureNode, int errCode) {
        String retryGuid = SettingsStore.getRetryMessage();
        // Any failure stores the retry message in place of a session result and reports 1, just as
        // a failed onStop does.
        put(errorMessageKey, retryGuid);
        listener.onEvent(this, 1);
        return -1L;
    }
}
