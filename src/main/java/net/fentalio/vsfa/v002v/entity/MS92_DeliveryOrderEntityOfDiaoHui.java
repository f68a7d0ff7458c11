/*
 * Adds nothing to MS92_DeliveryOrderEntity and inherits every column accessor and constructor
 * default.
 */
package net.fentalio.vsfa.v002v.entity;

public class MS92_DeliveryOrderEntityOfDiaoHui extends MS92_DeliveryOrderEntity
{


}
