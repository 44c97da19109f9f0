package com.elronix.softphonelib;

import android.util.Log;

/**
 * The call appearances of the phone: one slot per call the PBX holds for this device. Index -1
 * means no appearance (or any, in the searches), and -2 is the slot of a number being dialled
 * before the PBX gives the call an appearance.
 */
public class AppStates {
    private static final String TAG = "AppStates";
    public static final int MAX_APPS = 6;

    private static class App {
        int state = 0;
        String name = null, number = null, photo = null, photoThumb = null;
        boolean confer, transferred, alerted, queued, displayUpdate, verify;
    }

    private final App[] apps = new App[MAX_APPS];
    private final App dialling = new App();

    public AppStates() {
        for (int i = 0; i < MAX_APPS; i++) apps[i] = new App();
    }

    private synchronized App get(int app) {
        if (app == -2) return dialling;
        return (app >= 0 && app < MAX_APPS) ? apps[app] : null;
    }

    public synchronized int GetState(int app) {
        App a = get(app);
        return a == null ? 0 : a.state;
    }

    public synchronized void SetState(int app, int state) {
        App a = get(app);
        if (a == null) return;
        a.state = state;
        if (state == 0) {
            a.confer = a.transferred = a.alerted = a.queued = false;
        }
    }

    /** True when every appearance other than exceptApp is in the given state. */
    public synchronized boolean GetAllStates(int exceptApp, int state) {
        for (int i = 0; i < MAX_APPS; i++)
            if (i != exceptApp && apps[i].state != state) return false;
        return true;
    }

    /** True when an appearance other than exceptApp is in the state, with the given queued flag. */
    public synchronized boolean GetAnyStates(int exceptApp, int state, boolean queued) {
        return GetAppInState(exceptApp, state, queued) != -1;
    }

    public synchronized int GetAppInState(int exceptApp, int state, boolean queued) {
        for (int i = 0; i < MAX_APPS; i++)
            if (i != exceptApp && apps[i].state == state && apps[i].queued == queued) return i;
        return -1;
    }

    public synchronized int GetAppearance(int state) {
        for (int i = 0; i < MAX_APPS; i++)
            if (apps[i].state == state) return i;
        return -1;
    }

    /** The number of appearances that hold a call. */
    public synchronized int GetCount() {
        int n = 0;
        for (App a : apps) if (a.state != 0) n++;
        return n;
    }

    public synchronized String GetName(int app) {
        App a = get(app);
        return a == null ? null : a.name;
    }

    public synchronized String GetNumber(int app) {
        App a = get(app);
        return a == null ? null : a.number;
    }

    public synchronized void SetNameAndNumber(int app, String number, String name) {
        App a = get(app);
        if (a == null) return;
        a.number = number;
        a.name = name;
    }

    public synchronized void SetPhoto(int app, String uri) {
        App a = get(app);
        if (a != null) a.photo = uri;
    }

    public synchronized void SetPhotoThumb(int app, String uri) {
        App a = get(app);
        if (a != null) a.photoThumb = uri;
    }

    public synchronized String GetPhotoThumbURI(int app) {
        App a = get(app);
        return a == null ? null : a.photoThumb;
    }

    public synchronized boolean GetConfer(int app) {
        App a = get(app);
        return a != null && a.confer;
    }

    public synchronized void SetConfer(int app, boolean confer) {
        App a = get(app);
        if (a != null) a.confer = confer;
    }

    public synchronized boolean GetTransferred(int app) {
        App a = get(app);
        return a != null && a.transferred;
    }

    public synchronized void SetTransferred(int app, boolean transferred) {
        App a = get(app);
        if (a != null) a.transferred = transferred;
    }

    /** With -1: the index of an alerted appearance, or -1. Otherwise app when it is alerted, else -1. */
    public synchronized int GetAlerted(int app) {
        if (app == -1) {
            for (int i = 0; i < MAX_APPS; i++) if (apps[i].alerted) return i;
            return -1;
        }
        App a = get(app);
        return a != null && a.alerted ? app : -1;
    }

    public synchronized void SetAlerted(int app, boolean alerted) {
        App a = get(app);
        if (a != null) a.alerted = alerted;
    }

    public synchronized void SetQueued(int app, boolean queued) {
        App a = get(app);
        if (a != null) a.queued = queued;
    }

    public synchronized boolean GetDisplayUpdate(int app) {
        App a = get(app);
        return a != null && a.displayUpdate;
    }

    public synchronized void SetDisplayUpdate(int app, boolean update) {
        App a = get(app);
        if (a != null) a.displayUpdate = update;
    }

    /** Marks an appearance whose call the PBX no longer confirms. */
    public synchronized void SetVerify(int app) {
        App a = get(app);
        if (a != null) a.verify = true;
    }

    /** The next appearance marked by SetVerify, with its mark cleared, or -1. */
    public synchronized int CheckVerify() {
        for (int i = 0; i < MAX_APPS; i++) {
            if (apps[i].verify) {
                apps[i].verify = false;
                return i;
            }
        }
        return -1;
    }

    public synchronized void PrintStates(boolean all) {
        for (int i = -2; i < MAX_APPS; i++) {
            App a = get(i);
            if (a != null && (all || a.state != 0))
                Log.e(TAG, "app " + i + " state " + a.state + " number " + a.number + " name " + a.name
                        + " confer " + a.confer + " queued " + a.queued + " alerted " + a.alerted);
        }
    }
}
