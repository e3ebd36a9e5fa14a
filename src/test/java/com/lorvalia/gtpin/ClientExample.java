package com.lorvalia.gtpin;

import static com.garletra.android.framework.tm.TMServiceImpl.IN_PARAM;
import static com.garletra.android.framework.tm.TMServiceImpl.OUT_PARAM;

import android.os.Bundle;

import com.garletra.android.framework.tm.ITMService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A FIDO client's part, in the app's host: on a card that has been through its first run, binds
 * GTService with the FIDO intent as the system does, calls tokens(), then processTM GetInfo and
 * processToken GetInfo for the token, and prints each answer. Not run by the test command:
 * mvn -B -q test -Dtest=ClientExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        ITMService tm = new FidoClient(card.getRoot(), true).bind();
        List<String> tokens = new ArrayList<>();
        System.out.println("tokens() = " + tm.tokens(tokens) + ", token ids: " + tokens);

        Bundle params = new Bundle();
        params.putString(IN_PARAM, "{\"Op\":\"GetInfo\"}");
        System.out.println("processTM GetInfo = " + tm.processTM(params) + ", " + params.getString(OUT_PARAM));

        params = new Bundle();
        params.putString(IN_PARAM, "{\"Op\":\"GetInfo\"}");
        System.out.println("processToken " + tokens.get(0) + " GetInfo = " + tm.processToken(tokens.get(0), params)
                + ", " + params.getString(OUT_PARAM));
    }
}
