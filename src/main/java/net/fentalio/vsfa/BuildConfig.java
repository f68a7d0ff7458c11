package net.fentalio.vsfa;

/**
 * Automatic generated class. Do not modify!
 */
public final class BuildConfig {
  /**
   * Debug build?
   */
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  /**
   * Application id
   */
  public static final String APPLICATION_ID = "com.hisightsoft.haixiaotong";
  /**
   * Build type name
   */
  public static final String BUILD_TYPE = "release";
  /**
   * Flavor name
   */
  public static final String FLAVOR = "JLBCheXiaoAiBaiDuNoAiSR";
  /**
   * Version code
   */
  public static final int VERSION_CODE = 20063;
  /**
   * Version name
   */
  public static final String VERSION_NAME = "4.1.20063(JLB)";
  /**
   * Flavor product name
   */
  public static final String FLAVOR_default = "JLB";
  /**
   * Flavor product name
   */
  public static final String FLAVOR_ai = "AiBaiDu";
  /**
   * Flavor product name
   */
  public static final String FLAVOR_aisr = "NoAiSR";
  /**
   * Flavor product name
   */
  public static final String FLAVOR_server = "CheXiao";

  public static final Boolean IS_DEV_FOR_BX = Boolean.parseBoolean("false");
  public static final Boolean IS_DEV_FOR_BX_SFA = IS_DEV_FOR_BX;
  public static final Boolean IS_DEV_FOR_BX_TGB = IS_DEV_FOR_BX_SFA;
  public static final Boolean IS_DEV_FOR_DSMC = IS_DEV_FOR_BX_TGB;
  public static final Boolean IS_DEV_FOR_JLB = Boolean.parseBoolean("true");
  public static final Boolean IS_DEV_FOR_JML = IS_DEV_FOR_DSMC;
  public static final Boolean IS_DEV_FOR_JMLJXS = IS_DEV_FOR_JML;
  public static final Boolean IS_DEV_FOR_JMLM = IS_DEV_FOR_JMLJXS;
  public static final Boolean IS_DEV_FOR_JMLMF = IS_DEV_FOR_JMLJXS;
  public static final Boolean IS_DEV_FOR_JMLMP = IS_DEV_FOR_JMLMF;
  public static final Boolean IS_DEV_FOR_JMLMP_JXS = IS_DEV_FOR_JMLMP;
  public static final Boolean IS_DEV_FOR_JML_AI2 = IS_DEV_FOR_JMLMP_JXS;
  public static final Boolean IS_DEV_FOR_LH = IS_DEV_FOR_JML_AI2;
  public static final Boolean IS_DEV_FOR_Server90 = IS_DEV_FOR_LH;
  public static final Boolean IS_DEV_FOR_Server_SFA_FangXiao = IS_DEV_FOR_Server90;
  public static final Boolean IS_DEV_FOR_WeiLongCx = IS_DEV_FOR_Server_SFA_FangXiao;
}
