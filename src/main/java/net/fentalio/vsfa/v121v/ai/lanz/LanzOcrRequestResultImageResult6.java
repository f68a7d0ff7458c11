/*
 * Pairs a public ItemValue string with a CPRItemName string.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

public class LanzOcrRequestResultImageResult6 {
    public String ItemValue;
    public String CPRItemName;
}
