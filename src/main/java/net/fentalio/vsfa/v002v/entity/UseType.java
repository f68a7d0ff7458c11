package net.fentalio.vsfa.v002v.entity;

/**
 * 使用类型(C042)的代码、名称、价格规则和标签样式;与 {@link C042} 是同一回事,静态方法都继承自它.
 */
public class UseType extends C042 {
}
