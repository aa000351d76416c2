/*
 * Holds application-wide state reachable through the static getInstance: the current user session,
 * a replaceable socket factory that starts as the platform default, and a lookup of the installed
 * version name. The instance is stored when the platform calls onCreate, so getInstance returns
 * null before that point.
 */
package cn.jalnevo;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.jalnevo.api.entity.UserSession;

import javax.net.SocketFactory;

public class ThetaApplication extends Application {

    private static ThetaApplication app;
    private UserSession userSession;
    private SocketFactory socketFactory = SocketFactory.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static ThetaApplication getInstance() {
        return app;
    }

    /**
     * Gets user session.
     * 
     * @return UserSession entity.
     */
    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Sets user session.
     * 
     * @param session UserSession entity.
     */
    public void setUserSession(UserSession session) {
        this.userSession = session;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Get the version name
     * It is defined with app version name
     */
    public String getVersionName() {
        PackageManager pm = getPackageManager();
        String versionName = "";

        try {
            // Reads this package's own PackageInfo. If the package cannot be found, the error is
            // logged and a localized fallback string from resources is returned in place of the
            // version name.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ThetaApplication", "VersionName was not found.", e);
            versionName = getString(R.string.version_name_not_found);
        }

        return versionName;
    }
}
