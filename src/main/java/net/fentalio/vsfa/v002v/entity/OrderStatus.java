package net.fentalio.vsfa.v002v.entity;

/**
 * 订单状态(C051/S244)的名称;与 {@link C051} 是同一回事,静态方法都继承自它.
 */
public class OrderStatus extends C051 {
}
