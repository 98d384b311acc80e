package mobile.pfccfdsam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
