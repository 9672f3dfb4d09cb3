// Stand-in for the CleverTap SDK.
package pushsdk;

import pushcallbacks.CallbackRegistry;

public final class CoreState {
    public final CallbackRegistry callbackRegistry = new CallbackRegistry();
    public final PushHandler pushHandler = new PushHandler();
    public final PushProviders pushProviders = new PushProviders();
    public final ProfileManager profileManager = new ProfileManager();
}
