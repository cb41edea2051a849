/*
 * Wraps Android runtime-permission checks and requests behind one shared instance. getInstance
 * stores the given Context in a static field that every later call uses, so it must run first, and
 * the request methods cast that Context to Activity. checkAllPermission fills mPermissionList with
 * the entries of permissions that are not granted, and getAllPermission then requests exactly that
 * list, so they must be called in that order. The single-permission check methods cache their
 * answers in boolean fields, which the isXxxOK getters return and the setters overwrite.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * Replaced on each getInstance call, so the singleton acts on whichever Context was passed
     * most recently.
     */
    private static Context mContext;

    private String MYTAG="XHLIVE";
    private boolean mWritePermission=false;
    private boolean mReadPermission =false;
    private boolean mPhoneStatePermission=false;
    private boolean mRecordAudioPermission=false;

    /**
     * Request codes handed to requestPermissions so that the result callback can tell which
     * request is answering. getAllPermission reuses code 1 for its whole batch.
     */
    public static final int
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1,
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE =2,
            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 3,
            MY_PERMISSIONS_RECORD_AUDIO=4;

    /**
     * Scanned in full by checkAllPermission. Install-time permissions such as INTERNET report as
     * granted once they are declared in the manifest, so they are not added to mPermissionList.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_LOGS,
            Manifest.permission.SET_DEBUG_APP,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_APN_SETTINGS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK
    };


    /**
     * Holds the permissions found not granted by the last checkAllPermission run. It stays empty
     * until that method runs.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * The JVM builds INSTANCE when SingletonHolder is first touched, which is the first
     * getInstance call. Class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        public static PermissionManager INSTANCE = new PermissionManager();
    }

    private PermissionManager() {

    }

    /**
     * Returns the same instance on every call. The context argument only replaces mContext.
     */
    public static PermissionManager getInstance(Context context) {
        Log.d("quanxianshenqing","1100-----------------01");
        mContext = context;
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stops at the first permission that is not granted and returns false, and returns true only
     * when all five entries are granted. The loop bound 5 equals arr's length, so adding an entry
     * means changing both.
     */
    public boolean checkADPermission() {

        String[] arr =  {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };
        for(int i =0;i<5;i++) {
            if(ContextCompat.checkSelfPermission(mContext, arr[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.d(">>>>>>>>>>>>>>>", arr[i]);
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the list first, so a repeat call reflects the current grants instead of piling up
     * duplicates. For example, if only the two location permissions are missing, the list holds
     * ACCESS_FINE_LOCATION and then ACCESS_COARSE_LOCATION, in array order.
     */
    public void checkAllPermission() {
        Log.d("quanxianshenqing","1100-----------------02");
        mPermissionList.clear();
        for(int i=0;i<permissions.length;i++) {
            if(ContextCompat.checkSelfPermission(mContext, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
    }

    /**
     * Does nothing when the list is empty, which includes when checkAllPermission was never
     * called. Otherwise it asks for every listed permission in one request under code 1. The list
     * is not cleared here.
     */
    public void getAllPermission() {
        if(!mPermissionList.isEmpty()) {
            Log.d("quanxianshenqing","1100000-----------------");
            String[] permissions =mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions((Activity)mContext,permissions, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Queries the system on every call and caches the answer in mWritePermission, which
     * isWritePermissionOK then returns without querying again. checkReadPermission and
     * checkPhoneStatePermission work the same way.
     */
    public boolean checkWritePermission() {
        Log.d("quanxianshenqing","1100-----------------03");
        int write_per = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d("quanxianshenqing","555555555-----------------");
        if (write_per != PackageManager.PERMISSION_GRANTED) {
            Log.e(MYTAG,"No, we do not have WRITE permission");
            mWritePermission = false;
        }
        else {
            Log.e(MYTAG,"Yes, we have WRITE permission");
            mWritePermission = true;
        }
        return mWritePermission;
    }

    public boolean checkReadPermission() {
        Log.d("quanxianshenqing","1100-----------------04");
        int read_per= ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.d("quanxianshenqing","777777777777777777-----------------");
        if (read_per != PackageManager.PERMISSION_GRANTED) {
            Log.e(MYTAG,"No, we do not have READ permission");
            mReadPermission = false;
        }
        else {
            Log.e(MYTAG,"Yes, we have READ permission");
            mReadPermission = true;
        }
        return mReadPermission;
    }

    /**
     * Checks READ_PHONE_STATE and stores the answer in mPhoneStatePermission.
     */
    public boolean checkPhoneStatePermission() {

        int phone_state_per= ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        Log.d("quanxianshenqing","88888888-----------------");
        if (phone_state_per != PackageManager.PERMISSION_GRANTED) {
            Log.e(MYTAG,"No, we do not have READ_PHONE_STATE permission");
            mPhoneStatePermission = false;
        }
        else {
            Log.e(MYTAG,"Yes, we have READ_PHONE_STATE permission");
            mPhoneStatePermission=true;
        }
        return mPhoneStatePermission;
    }


    /**
     * Returns the value cached by the last check or setter, and false before either has run.
     */
    public boolean isWritePermissionOK() {
        return mWritePermission;
    }

    public boolean isReadPermissionOK() {
        return mReadPermission;
    }

    public boolean isPhoneStatePermissionOK() {
        return mPhoneStatePermission;
    }


    /**
     * Sends the request only when the system says no rationale should be shown. When a rationale
     * is due, this method returns without asking or showing anything. The user's answer arrives
     * later through the Activity, so the cached flag is not changed here. getReadPermission and
     * getPhoneStatePermission follow the same rule.
     */
    public void getWritePermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions((Activity)mContext,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            Log.d("quanxianshenqing","失败");
        }
    }

    public void getReadPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions((Activity)mContext,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            Log.d("quanxianshenqing","失败");

        }
    }

    public void getPhoneStatePermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
                Manifest.permission.READ_PHONE_STATE)) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions((Activity)mContext,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }


    /**
     * Overwrites the cached write flag so that code outside the class can record a grant result
     * without querying again. The two setters below do the same for phone state and read.
     */
    public void setWritPermissionStatus(boolean isPermissionOK) {
        mWritePermission =isPermissionOK;
    }

    public void setPhoneStatePermissionStatus(boolean isPermissionOK) {
        mPhoneStatePermission = isPermissionOK;
    }

    public void setReadPermissionStatus(boolean isPermissionOK) {
        mReadPermission =isPermissionOK;
    }

}
