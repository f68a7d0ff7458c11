/*
 * Three CPR collection modes; the constants carry no data or behaviour.
 */
package net.fentalio.vsfa.v104v.work.cpr;

public enum CprCollectMode {
    MODE_01_对象整体, MODE_02_对象可选_必填, MODE_03_对象可选
}
