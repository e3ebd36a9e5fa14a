/*
 * Checks that the PUK screen, reached from a drawer row, keeps the card's PUK hidden until its OK
 * button is tapped and then shows it.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PukDisplayActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheCardsPukAfterOk() throws Exception {
        AppHost host = AppHost.setUpCard(folder.newFolder("card"), AppHost.PIN);
        PukDisplayActivity screen = (PukDisplayActivity) host.tapDrawerRow(3);
        // 12345678 is the PUK a new card is made with, so it must not be shown yet.
        assertFalse(host.texts().contains("12345678"));
        host.tap(screen.findViewById(R.id.puk_display_ok_btn));
        assertTrue(host.texts().contains("12345678"));
    }
}
