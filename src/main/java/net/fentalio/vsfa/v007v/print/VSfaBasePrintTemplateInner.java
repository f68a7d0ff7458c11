/*
 * Abstract subclass of VSfaBasePrintTemplate that adds no members.
 */
package net.fentalio.vsfa.v007v.print;

public abstract class VSfaBasePrintTemplateInner extends VSfaBasePrintTemplate{

}
