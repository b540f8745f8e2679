package com.ralterel.sdk;

/**
* Result of the background advertising lookup; carries no data.
* */
public final class EmptyHolder {
}
