/*
 * Thin public static wrappers over two native methods. One creates an I/O file at the given path
 * from public key bytes and returns an int status. The other reports creation progress for that
 * path into the caller's byte array.
 */
package com.lorvalia.gtpin;

public class IOFileCreator {
    public static final int SDCRYPT_IO_FILE_FRAGMENTED_ERROR = 0x0f000014;
    public static final int SDCRYPT_IO_FILE_INCOMPLETE_ERROR = 0x0f000015;
    public static final int SDCRYPT_DEV_NOT_EXIST_ERROR = 0x0f00000e;
    public static final int SDCRYPT_DEV_NO_SPACE_ERROR = 0x0f00002a;

    private static native int createIoFile(String smartIoPath, byte[] pubKeyBytes);

    private static native int getCreateIoFileProgress(String smartIoPath, byte[] progress);

    public static int MSD_createIoFile(String smartIoPath, byte[] pubKeyBytes) {
        return createIoFile(smartIoPath, pubKeyBytes);
    }

    public static int MSD_getCreateIoFileProgress(String smartIoPath,
                                                  byte[] progress) {
        return getCreateIoFileProgress(smartIoPath, progress);
    }
}
