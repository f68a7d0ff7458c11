package net.fentalio.vsfa.v001v.common;

/**目前无意义*/
public interface INeedSaveData {
}
