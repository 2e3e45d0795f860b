// Stand-in for the LitePal ORM (not served by any registry): the Application base class that
// keeps the application Context, so DataSupport can reach the app's SQLite database.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /** The running application, or null before onCreate. */
    public static Context getContext() {
        // LitePal's own getContext throws when no context is set, while this stub returns null.
        return sContext;
    }
}
