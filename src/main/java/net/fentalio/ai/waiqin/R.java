package net.fentalio.ai.waiqin;

public final class R {
    private R(){}


}
