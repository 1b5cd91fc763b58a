package uts.sdk.modules.secureLocalServer;

public final class R {
    private R() {}
}
