/*
 * Response type for calls without a meaningful payload; its Data field is typed as the class
 * itself.
 */
package net.fentalio.vsfa.v001v.common;

public class AsyncEmptyEntity extends AsyncBaseEntity<AsyncEmptyEntity>
{
}
