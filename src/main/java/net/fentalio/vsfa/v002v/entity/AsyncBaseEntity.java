/*
 * Generic envelope pairing a result code and message with a typed Data payload.
 */
package net.fentalio.vsfa.v002v.entity;

public class AsyncBaseEntity<T>
{
    public int ResultCode;
    public String Message;
    public T Data;
}
