package ru.vellefen.and_client;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
