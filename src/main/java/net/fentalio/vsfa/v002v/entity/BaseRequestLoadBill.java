package net.fentalio.vsfa.v002v.entity;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

/**
 * Carries the identity and locale fields of RequestBaseParams, without the Parameters payload.
 */
public class BaseRequestLoadBill extends AsyncGetInterface.RequestBaseParams {
}
