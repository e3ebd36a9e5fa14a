/*
 * Stands in for the FIDO microSD card and its native library gtpinNativeLib (a device, not
 * rebuilt): the EF file natives that SEFileAccess declares, on the card kept in the smart IO file
 * (the last path the app gave, else GTFIDOApp.getIoConnectString()).
 */
package com.lorvalia.gtpin.card;

import com.lorvalia.gtpin.SEFileAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SEFileAccess.class)
public class ShadowSEFileAccess {
    private static final int SE_O_CREAT = 0x1;

    /** With SE_O_CREAT: an empty file of the fixed capacity, in place of any file there. */
    @Implementation
    protected int SEFileInit(int fileId, int flag) {
        return Card.with(card -> {
            if ((flag & SE_O_CREAT) == 0)
                return card.getFile(fileId) == null ? Card.SDCRYPT_FILE_NOT_EXIST : Card.OK;
            card.initFile(fileId);
            return Card.OK;
        });
    }

    /** intReturns[0] gets 1 for an existing file, intReturns[1] its capacity. */
    @Implementation
    protected int SEFileCheckExist(int fileID, int[] intReturns) {
        return Card.with(card -> {
            if (card.getFile(fileID) == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            intReturns[0] = 1;
            intReturns[1] = card.capacity(fileID);
            return Card.OK;
        });
    }

    @Implementation
    protected int SEFileDelete(int fileID) {
        return Card.with(card -> {
            if (card.getFile(fileID) == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            card.deleteFile(fileID);
            return Card.OK;
        });
    }

    /** Reads up to intParams[0] bytes of content into buffer; intParams[0] gets the count read. */
    @Implementation
    protected int SEFileRead(int fileID, byte[] buffer, int[] intParams) {
        return Card.with(card -> {
            byte[] content = card.getFile(fileID);
            if (content == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            int count = Math.min(Math.min(intParams[0], content.length), buffer.length);
            System.arraycopy(content, 0, buffer, 0, count);
            intParams[0] = count;
            return Card.OK;
        });
    }

    /** intReturns[0] gets the content size. */
    @Implementation
    protected int SEFileReadSize(int fileID, int[] intReturns) {
        return Card.with(card -> {
            byte[] content = card.getFile(fileID);
            if (content == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            intReturns[0] = content.length;
            return Card.OK;
        });
    }

    /** The first intParams[0] bytes of buffer become the whole content. */
    @Implementation
    protected int SEFileWrite(int fileID, byte[] buffer, int[] intParams) {
        return Card.with(card -> {
            if (card.getFile(fileID) == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            if (intParams[0] > card.capacity(fileID))
                return Card.SDCRYPT_DEV_NO_SPACE_ERROR;
            byte[] content = new byte[intParams[0]];
            System.arraycopy(buffer, 0, content, 0, content.length);
            card.setFile(fileID, content);
            return Card.OK;
        });
    }
}
