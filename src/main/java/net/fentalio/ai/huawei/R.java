package net.fentalio.ai.huawei;

public final class R {
    private R(){}
}
