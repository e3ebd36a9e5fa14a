/*
 * Wraps one EF file on the secure element, identified by the constructor's id, through native
 * calls from gtpinNativeLib. checkExistAndInit must run first: it is the only method here that
 * sets fileExists and fileSize, and it caches contentSize. getContent, writeContent and
 * getContentSizeFresh throw IOException unless that cached state shows an existing file with
 * fileSize above zero. deleteFile and eraseContent require only fileExists. Native calls return 0
 * on success. checkExistAndInit, createFile and eraseContent map 0x0f00002c to
 * FileNotFoundException, and every other non-zero status becomes IOException.
 */
package com.lorvalia.gtpin;

import com.garletra.android.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Access to an EF file on the secure element through native calls
 */

public class SEFileAccess {
    // native SE file access library
    static {
        // Loaded once at class initialisation, before any native method here can run.
        System.loadLibrary("gtpinNativeLib");
    }

    private static final String tag = SEFileAccess.class.getSimpleName();

    private int fileId = 0;
    /**
     * -1 while unknown or absent. It is taken from the existence check's size slot only when the
     * file exists.
     */
    private int fileSize = -1;
    // content size from the last fresh read
    private int contentSize = -1;

    /**
     * Package-private. Within this class only checkExistAndInit assigns it, so it reflects the
     * last existence check, not later createFile or deleteFile calls.
     */
    boolean fileExists = false;

    private native int SEFileInit(int fileId, int flag);

    private native int SEFileCheckExist(int fileID, int[] intReturns);
    // int[0] - 1 if the EF file exists
    // int[1] - return SIZE, size of the EF file

    private native int SEFileDelete(int fileID);

    /**
     * intParams[0] carries the buffer length in and, as logged after the call, the read size out.
     */
    private native int SEFileRead(int fileID, byte[] buffer, int[] intParams);

    private native int SEFileReadSize(int fileID, int[] intReturns);

    /**
     * intParams[0] carries the number of bytes to write.
     */
    private native int SEFileWrite(int fileID, byte[] buffer, int[] intParams);

    public SEFileAccess(int pFileId) {
        fileId = pFileId;
    }

    //do an analyse whether this file Exists and do an init, throws exception otherwise ...
    public void checkExistAndInit() throws IOException {
        int[] existAndSize = new int[2];

        int returned = SEFileCheckExist(fileId, existAndSize);

        // This code is tested before the general non-zero case, so a caller can tell a missing
        // file, via FileNotFoundException, from other native failures.
        if(returned == 0x0f00002c) {
            //if the file not exist, throw the exception to trigger firstrun
            if (GTCore.DEBUG_MODE)
                Logger.w(tag, "file not exist for: " + fileId + ", it's FIRSTRUN !");

            throw new FileNotFoundException("EF file not exist for id: " + fileId);
        } else if (returned != 0) {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "calling SEFileCheckExist() err, returned = " + returned);

            throw new IOException("SEFileCheckExist has problem !");
        }
        //else, OK
        if (GTCore.DEBUG_MODE)
            Logger.i(tag, "calling SEFileCheckExist() OK" +
                    ", file exist, returned = " + returned);

        if (GTCore.DEBUG_MODE)
            Logger.d(tag, "calling SEFileCheckExist() returned : " + returned +
                    " (!0, and !0x0f00002c should be OK)");
        if (GTCore.DEBUG_MODE)
            Logger.d(tag, "fileExist ==" + existAndSize[0] + ", file size == " +
                    existAndSize[1]);

        // The file counts as existing only when slot 0 is exactly 1, and only then is the size in
        // slot 1 kept.
        fileExists = (existAndSize[0] == 1);

        if (fileExists) {
            fileSize = existAndSize[1];
        } else {
            //no need to get real size, cause there is no file exist
            fileSize = -1;
        }

        // A zero status with slot 0 not equal to 1 still ends in IOException, so a normal return
        // implies fileExists is true.
        if(!fileExists)
        {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "after SEFileInit" +
                        ", getContentSizeFresh still got fileExist==false err !");

            throw new IOException("fileExist still false after SEFileInit err !");
        } else {
            // The fresh read throws when fileSize is 0 or less. For example, slot values {1, 0}
            // pass the existence check but end in the NOT EXIST IOException from
            // getContentSizeFresh.
            int returnVal = getContentSizeFresh();
            if (GTCore.DEBUG_MODE)
                Logger.d(tag, "fileExist == true, calling getContentSiz() got returned: " + returnVal);
            // getContentSizeFresh either throws or returns the native size, so -1 arrives here
            // only when the native call itself reported -1 as the size.
            if (returnVal == -1) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "getContentSizeFresh returned size -1 !");

                throw new IOException("getContentSizeFresh returned size -1 !");
            } else {
                contentSize = returnVal;
            }
        }
    }


    public synchronized void createFile() throws IOException {

        if (GTCore.DEBUG_MODE)
            Logger.w(tag, "createFile() on file: " + fileId + ", will create one."
            );

        int returned;
        // Uses the create flag. On success the cached existence and size fields are not updated,
        // so checkExistAndInit must run before reading or writing.
        returned = SEFileInit(fileId, SE_O_CREAT);
        if (GTCore.DEBUG_MODE)
            Logger.d(tag, "createFile() SE FileID: " + fileId + " - SEFileInit returned = " +
                    Integer.toHexString(returned)
            );

        if (returned == 0x0f00002c) {
            //if the file not exist, throw the exception to trigger firstrun
            if (GTCore.DEBUG_MODE)
                Logger.w(tag, "got 0x0f00002c, file not exist for: " + fileId + ", it's FIRSTRUN !");

            throw new FileNotFoundException("EF file not exist for id: " + fileId);
        } else if (returned != 0) {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "createFile() calling SEFileInit() err, returned = " + returned);

            throw new IOException("createFile() SEFileInit has problem !");
        } else {
            if (GTCore.DEBUG_MODE)
                Logger.d(tag, "createFile() SEFileInit OK for file: " + fileId);

        }

    }


    // throws error if not exist
    //delete file
    public synchronized void deleteFile() throws IOException {

        if (GTCore.DEBUG_MODE)
            Logger.w(tag, "deleteFile() on file: " + fileId + " called, will delete the file !"
            );

        int returned;

        // Uses the cached flag from checkExistAndInit instead of asking the secure element. After
        // a successful delete the cached fields keep their previous values.
        if (fileExists) {
            returned = SEFileDelete(fileId);

            if (GTCore.DEBUG_MODE)
                Logger.d(tag, "SE FileID: " + fileId + " - deleteFile returned = " + returned
                );

            if (returned != 0) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "calling SEFileDelete() err, returned = " + returned);

                throw new IOException("in deleteFile() calling SEFileDelete() has problem !");
            } else {
                if (GTCore.DEBUG_MODE)
                    Logger.d(tag, "calling SEFileDelete() returned OK ! "
                    );
            }

        } else {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "in deleteFile(), SE fileID: " + fileId + " NOT EXIST !");

            throw new IOException("in deleteFile(), SE fileID: " + fileId + " NOT EXIST !");
        }

    }

    // erases the content by initialising the existing file again with SEFileInit
    public synchronized void eraseContent() throws IOException {

        if (GTCore.DEBUG_MODE)
            Logger.w(tag, "eraseContent on file: " + fileId + " called, will delete and recreate the file !"
            );

        int returned;

        if (fileExists) {
            // Erasing reuses SEFileInit with the create flag on the existing file. contentSize
            // keeps its cached value until getContentSizeFresh or writeContent changes it.
            returned = SEFileInit(fileId, SE_O_CREAT);

            if (returned == 0x0f00002c) {
                //if the file not exist, throw the exception to trigger firstrun
                if (GTCore.DEBUG_MODE)
                    Logger.w(tag, "file not exist for: " + fileId + ", it's FIRSTRUN !");

                throw new FileNotFoundException("EF file not exist for id: " + fileId);
            } else if (returned != 0) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "calling SEFileInit() err, returned = " + returned);

                throw new IOException("SEFileInit has problem !");
            } else {
                if (GTCore.DEBUG_MODE)
                    Logger.w(tag, "SE FileID: " + fileId + " - calling SEFileInit() OK, got returned: " + returned
                    );
            }

        } else {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "in eraseContent(), SE fileID: " + fileId + " NOT EXIST !");

            throw new IOException("in eraseContent(), SE fileID: " + fileId + " NOT EXIST !");
        }

    }

    //get content of file, null if the content size is 0
    public synchronized byte[] getContent() throws IOException {
        byte[] returnedContent = null;

        int returned;
        long longContentSize = 0;
        int[] intParams = new int[2]; //for file size

        //check if the fileExists, and is not 0 length
        if (fileExists && (fileSize > 0)) {

            // Only logged. The read below uses the cached contentSize from the last
            // checkExistAndInit, getContentSizeFresh or writeContent.
            longContentSize = getmFileContentSize();
            if (GTCore.DEBUG_MODE)
                Logger.d(tag, "calling getmFileContentSize(), got aContentSize == " + longContentSize +
                        ", and mFileContentSize == " + contentSize);
            //set fileSize into buffer

            if (contentSize > 0) {
                // The buffer is sized to the cached contentSize, and that length goes in slot 0.
                // For example, contentSize 120 allocates 120 bytes and requests 120.
                intParams[0] = contentSize;
                returnedContent = new byte[contentSize];

                returned = SEFileRead(fileId, returnedContent, intParams);

                //check returned
                if (returned != 0) {
                    if (GTCore.DEBUG_MODE)
                        Logger.e(tag, "calling SEFileRead() err, returned = " + returned + ", but possible first time use ...");

                    throw new IOException("calling SEFileRead() has problem !");
                } else {
                    if (GTCore.DEBUG_MODE)
                        Logger.d(tag, "calling SEFileRead() returned OK" +
                                ", readSize == " + intParams[0]);
                }
            } else if (contentSize == 0) {
                // Zero content is not an error here; the method returns null.
                if (GTCore.DEBUG_MODE)
                    Logger.w(tag, "in getContent(), SE fileID: " + fileId + " exist, but getContentSize() == 0" +
                            ", the xmlDB file exist but content size 0, probably OK for now ...");
            } else {
                //THIS IS NOT EXPECTED !
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "in getContent(), SE fileID: " + fileId + " exist, but getContentSize() has problem set the mFileContentSize !");

                // A negative contentSize, such as -1 left by a failed fresh read, ends here.
                throw new IOException("in getContent(), SE fileID: " + fileId +
                        " exist, but getContentSize() has problem set the mFileContentSize !");
            }
        } else {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "in getContent(), SE fileID: " + fileId + " NOT EXIST !");

            throw new IOException("in getContent(), SE fileID: " + fileId + " NOT EXIST !");
        }
        return returnedContent;
    }

    // reads the content size from the SE again
    public int getContentSizeFresh() throws IOException {
        if (GTCore.DEBUG_MODE)
            Logger.w(tag, "in getContentSizeFresh(), SE fileID: " + fileId + " doing a fresh read !"
            );

        // contentSize is reset to -1 before any check, so every failure path, including the NOT
        // EXIST branch, leaves it at -1.
        int returned;
        int[] intParams = new int[2]; //for file size
        //initialize
        contentSize = -1;

        //check if the fileExists
        if (fileExists && (fileSize > 0)) {

            returned = SEFileReadSize(fileId, intParams);

            if (returned != 0) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "calling SEFileReadSize() err, returned = " + returned + ", possible not exist ?? ...");

                contentSize = -1;
                throw new IOException("calling SEFileReadSize() has problem !");
            } else {

                if (GTCore.DEBUG_MODE)
                    Logger.d(tag, "calling SEFileReadSize() returned OK" +
                            ", contentSize== " + intParams[0]);

                // After a zero status, slot 0 holds the size. For example, 120 makes both
                // contentSize and the return value 120.
                contentSize = intParams[0];
            }

        } else {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "in getContentSize(), SE fileID: " + fileId + " NOT EXIST !");

            throw new IOException("in getContentSize(), SE fileID: " + fileId + " NOT EXIST !");
        }
        return contentSize;
    }

    /**
     * Returns the cached value without a native call. It is -1 when no fresh read or write has
     * succeeded since the last reset.
     */
    public int getmFileContentSize() {
        if (GTCore.DEBUG_MODE)
            Logger.d(tag, "in getmFileContentSize(), just a get, SE fileID: " + fileId + " ,mFileContentSize = " + contentSize);

        return contentSize;
    }

    // write content to the file passed to the constructor
    public synchronized int writeContent(byte[] content) throws IOException {

        int returned = 0;
        int[] intParams = new int[2]; //for file size

        // Read before the existence check, so a null content throws NullPointerException even for
        // a missing file. An empty array is passed with length 0.
        intParams[0] = content.length;
        //check if the fileExists, and is not 0 length
        if (fileExists && (fileSize > 0)) {

            returned = SEFileWrite(fileId, content, intParams);

            //check
            if (returned != 0) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(tag, "calling SEFileWrite() err, returned = " + returned + ", check LogCat output !"
                    );

                throw new IOException("calling SEFileWrite() has problem !");
            } else {
                if (GTCore.DEBUG_MODE)
                    Logger.d(tag, "calling SEFileWrite() returned OK" +
                            "! ");
            }
        } else {
            if (GTCore.DEBUG_MODE)
                Logger.e(tag, "in writeContent(), SE fileID: " + fileId + " NOT EXIST !");

            throw new IOException("in writeContent(), SE fileID: " + fileId + " NOT EXIST !");
        }
        // the mFileContentSize should be kept up to date
        contentSize = content.length;
        // Always 0 here, because every non-zero status threw above. contentSize was set to the
        // written length only on this success path.
        return returned;
    }


    // SEFileInit flag
    private static final int SE_O_CREAT = 0x1;

}
