package emp.hbu.daka;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
