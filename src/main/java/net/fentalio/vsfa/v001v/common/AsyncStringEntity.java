/*
 * Response entity whose Data field is parsed as a plain string.
 */
package net.fentalio.vsfa.v001v.common;

public class AsyncStringEntity extends AsyncBaseEntity<String>{
}
