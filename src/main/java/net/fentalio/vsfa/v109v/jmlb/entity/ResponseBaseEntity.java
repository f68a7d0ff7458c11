/*
 * Closes the AsyncBaseEntity generic over itself, giving a concrete envelope without a separate
 * payload class.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class ResponseBaseEntity extends AsyncBaseEntity<ResponseBaseEntity> {
}
