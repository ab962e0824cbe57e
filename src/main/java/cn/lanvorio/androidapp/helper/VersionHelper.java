package cn.lanvorio.androidapp.helper;

public class VersionHelper {
    private static final String TAG = VersionHelper.class.getSimpleName();

    /**
     * Compares dot-separated numeric parts from left to right. For example, local 1.2.9 against
     * remote 1.3 returns true at the second part. 1.2 against 1.2.0 returns true because the
     * remote has more parts. A non-numeric part, such as "0-beta", gives false (no update).
     */
    public static boolean isToUpdate(String localVersion, String remoteVersion) {
        WeLog.d(TAG, remoteVersion + "  " + localVersion);
        if (TextHelper.isEmpty(remoteVersion) || TextHelper.isEmpty(localVersion)) {
            return false;
        }

        String[] localVersionSplit = localVersion.split("\\.");
        String[] remoteVersionSplit = remoteVersion.split("\\.");

        try {
            for (int i = 0; i < Math.min(localVersionSplit.length, remoteVersionSplit.length); i++) {
                if (Integer.parseInt(localVersionSplit[i]) < Integer.parseInt(remoteVersionSplit[i])) {
                    return true;
                }
                if (Integer.parseInt(localVersionSplit[i]) > Integer.parseInt(remoteVersionSplit[i])) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }

        WeLog.d(TAG, "length =  " + remoteVersionSplit.length + "  " + localVersionSplit.length);
        return remoteVersionSplit.length > localVersionSplit.length;
    }
}
