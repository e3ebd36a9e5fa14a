package com.garletra.android.framework.tm.core;

public final class R {}
