package net.fentalio.vsfa.v002v.entity;

/**
 * Carries the same identity and locale fields as RequestParams, without the Parameters payload.
 */
public class BaseRequestLoadBill{
    public String DomainID;
    public String AccountID;
    public String PersonID;
    public String Locale;
    public String Token;
}
