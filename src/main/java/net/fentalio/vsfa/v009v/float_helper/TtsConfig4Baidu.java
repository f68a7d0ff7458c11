/*
 * Text-only speech payload, told apart from its siblings only by its class.
 */
package net.fentalio.vsfa.v009v.float_helper;

public class TtsConfig4Baidu extends TtsConfig {
    public TtsConfig4Baidu(String text) {
        super(text);
    }
}
