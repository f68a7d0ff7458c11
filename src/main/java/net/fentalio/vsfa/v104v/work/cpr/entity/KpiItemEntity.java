package net.fentalio.vsfa.v104v.work.cpr.entity;

//得分规则表
public class KpiItemEntity extends net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity {
}
