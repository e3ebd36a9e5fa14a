package com.lorvalia.gtpin;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;

/** What a user does on a new card: its first run, patterns drawn, drawer rows tapped. */
final class UserSteps {
    /** The PIN pattern that the first run sets. */
    static final String PIN = "03678";

    /** Makes a new card in cardDir and starts the app: its first run asks to change the factory pattern. */
    static AppHost newCard(File cardDir) {
        AppHost host = new AppHost(cardDir);
        GTFIDOApp.initSdDirs();
        IOFileCreator.MSD_createIoFile(GTFIDOApp.getIoConnectString(), new byte[4]);
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        host.launch();
        return host;
    }

    /** A new card through its first run: the factory pattern changed to PIN, which is then entered. */
    static AppHost firstRunDone(File cardDir) {
        AppHost host = newCard(cardDir);
        changePattern(host, "01258", PIN);
        return host;
    }

    /** On the change-pattern screen: the current pattern, then the new one twice. */
    static Activity changePattern(AppHost host, String current, String next) {
        draw(host, current);
        draw(host, next);
        host.tap(host.top().findViewById(com.haibison.android.lockpattern.R.id.alp_confirm));
        draw(host, next);
        return host.tap(host.top().findViewById(com.haibison.android.lockpattern.R.id.alp_confirm));
    }

    /** Draws a pattern on the lock-pattern screen in front. */
    static Activity draw(AppHost host, String cells) {
        return host.draw(host.top().findViewById(com.haibison.android.lockpattern.R.id.alp_view_lock_pattern), cells);
    }

    /** Taps a row of the device screen's drawer. */
    static Activity drawerRow(AppHost host, int position) {
        return host.tapRow((ListView) host.top().findViewById(R.id.left_drawer), position);
    }
}
