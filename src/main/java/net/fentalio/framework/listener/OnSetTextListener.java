package net.fentalio.framework.listener;

/**
 * 设置文本前的回调，返回实际要显示的文本
 */
public interface OnSetTextListener {
    CharSequence WhenOnSetText(CharSequence text);
}
