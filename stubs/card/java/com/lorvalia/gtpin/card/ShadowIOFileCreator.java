/*
 * Stands in for the FIDO microSD card and its native library gtpinNativeLib (a device, not
 * rebuilt): the natives that IOFileCreator declares, which make a new card in the smart IO file.
 */
package com.lorvalia.gtpin.card;

import com.lorvalia.gtpin.IOFileCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(IOFileCreator.class)
public class ShadowIOFileCreator {
    /** Percent done + 1 of the card being made, 0 when none is. */
    private static final AtomicInteger progress = new AtomicInteger();

    /**
     * Makes a new card in the IO file at smartIoPath: serial number,
     * attestation key pair, PUK, factory PIN and tries. 0 when done; SDCRYPT_DEV_NO_SPACE_ERROR
     * (IO file in process) while another one is being made.
     */
    @Implementation
    protected static int createIoFile(String smartIoPath, byte[] pubKeyBytes) {
        if (!progress.compareAndSet(0, 1))
            return Card.SDCRYPT_DEV_NO_SPACE_ERROR;
        try {
            Card.setPath(smartIoPath);
            return Card.create(new File(smartIoPath), progress);
        } catch (GeneralSecurityException e) {
            return Card.SDCRYPT_OPERATION_FAILED;
        } finally {
            progress.set(0);
        }
    }

    /** progressOut[0] gets percent done + 1: 101 once the IO file at smartIoPath is complete. */
    @Implementation
    protected static int getCreateIoFileProgress(String smartIoPath, byte[] progressOut) {
        int value = progress.get();
        if (value == 0) {
            synchronized (Card.LOCK) {
                value = Card.read(new File(smartIoPath)) != null ? 101 : 1;
            }
        }
        progressOut[0] = (byte) value;
        return Card.OK;
    }
}
