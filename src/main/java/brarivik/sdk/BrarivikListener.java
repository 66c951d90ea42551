/*
 * Callback interface a caller passes to BrarivikClient.createSession, which hands it to the new
 * BrarivikSession. It receives message, close and error events, each as a BrarivikEvent.
 */
package brarivik.sdk;

import brarivik.sdk.core.common.BrarivikEvent;

public interface BrarivikListener {
    public void onSessionMessage(BrarivikEvent content);

    public void onSessionClose(BrarivikEvent content);

    public void onSessionError(BrarivikEvent content);
}
