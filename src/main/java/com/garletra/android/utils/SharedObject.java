package com.garletra.android.utils;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds an object value, a result code and an activity reference, and keeps a registry of lock objects by id
 */
public class SharedObject {
    public static final int INVALID_ID  = 0;
    public static final String LOCK_ID  = "LOCK";
    private static final String TAG     = SharedObject.class.getSimpleName();
    public Object               tmpObject;
    private static AtomicInteger lockIdCounter  = new AtomicInteger(INVALID_ID);
    private static Map<Integer, Object> lockMap = Collections.synchronizedMap(new HashMap<Integer, Object>(4));

    private Activity    activityRef = null;
    private boolean     locking     = true;
    private String      objectValue = null;
    private Integer     resultValue = null;

    /**
     * Constructs object with default values
     * @param objectValue general object value
     */
    public SharedObject(String objectValue) {
        this.objectValue = objectValue;
    }

    /**
     * Constructs object with default values
     * @param objectValue general object value
     * @param resultValue result code value
     */
    public SharedObject(String objectValue, Integer resultValue) {
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    public static int acquireLockId(Object lock) {
        int lockId = lockIdCounter.incrementAndGet();
        Logger.i(TAG, "acquireLockId - " + lockId);
        lockMap.put(lockId, lock);
        return lockId;
    }

    public static Object getLock(int lockId) {
        return lockMap.get(lockId);
    }

    public static void releaseLockId(int lockId) {
        lockMap.remove(lockId);
    }

    /**
     * Getter for activity reference
     * @return activity reference
     */
    public Activity activity() {
        return activityRef;
    }

    /**
     * Method that returns TRUE or FALSE depending of default locking property
     * @return locking value
     */
    public boolean isLocking() {
        return locking;
    }

    /**
     * Getter for general object storage
     * @return object reference
     */
    public String object() {
        return objectValue;
    }

    /**
     * Getter for result value
     * @return result id
     */
    public Integer result() {
        return resultValue;
    }

    /**
     * Setter for activity reference
     * @param activity reference
     */
    public void setActivity(Activity activity) {
        activityRef = activity;
    }

    /**
     * Method that defines if this object is to be locking or not
     * @param value locking value
     */
    public void setLocking(boolean value) {
        locking = value;
    }

    /**
     * Setter for general object storage
     * @param value object value
     */
    public void setObject(String value) {
        objectValue = value;
    }

    /**
     * Setter for result value
     * @param value result id
     */
    public void setResult(Integer value) {
        resultValue = value;
    }
}
