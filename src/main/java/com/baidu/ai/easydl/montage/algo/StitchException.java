package com.baidu.ai.easydl.montage.algo;

/**
 * 拼接算法（对比、拼接、合并结果）失败
 */
public class StitchException extends Exception {
    public StitchException(String message) {
        super(message);
    }
}
