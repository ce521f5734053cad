package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
