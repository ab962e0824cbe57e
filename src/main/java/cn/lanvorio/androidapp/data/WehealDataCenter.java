/*
 * Keeps process-wide session state, the current User and a starting flag, in a singleton created
 * on the first getInstance call. onDestroy clears only the static reference, so the next
 * getInstance returns a fresh instance with no user and the flag false, while references already
 * held keep their old values.
 */
package cn.lanvorio.androidapp.data;

import cn.lanvorio.androidapp.data.model.User;

public class WehealDataCenter {

    private static WehealDataCenter instance;

    private User currentUser;

    private boolean mIsStarting;

    private WehealDataCenter() {}

    public static WehealDataCenter getInstance() {
        if (instance == null) {
            instance = new WehealDataCenter();
        }

        return instance;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public boolean isStarting() {
        return mIsStarting;
    }

    public void setStarting(boolean starting) {
        this.mIsStarting = starting;
    }

    public void onDestroy() {
        instance = null;
    }
}
