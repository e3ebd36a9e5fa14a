package com.garletra.android.framework.api;

/**
 * Out of the token manager's GetInfo; it carries nothing, so it is sent as {}.
 */
public class DsmGetInfoOut {
}
