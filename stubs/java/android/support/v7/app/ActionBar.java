// Stand-in for appcompat-v7's android.support.v7.app.ActionBar (appcompat-v7 is not served): the
// shortened members PodcastPreferences calls, mapped onto the platform ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show(). */
    public void a() {
        bar.show();
    }

    /** isShowing(). */
    public boolean b() {
        return bar.isShowing();
    }

    /** setDisplayHomeAsUpEnabled(boolean). */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled(boolean). */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled(boolean). */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setTitle(int). */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
