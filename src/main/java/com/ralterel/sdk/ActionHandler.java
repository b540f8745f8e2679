package com.ralterel.sdk;

import android.content.Intent;

/**
 * Handles one broadcast action; the intent carries that action's extras.
 */
public interface ActionHandler {
    void handle(Intent intent);
}
