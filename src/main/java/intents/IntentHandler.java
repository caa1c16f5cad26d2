package intents;

import android.content.Intent;

/**
 * Handed in by the caller of the intent task; handles the intent.
 */
public interface IntentHandler {
    /**
     * Receives the intent that the intent task hands on.
     */
    void handleIntent(Intent intent);
}
