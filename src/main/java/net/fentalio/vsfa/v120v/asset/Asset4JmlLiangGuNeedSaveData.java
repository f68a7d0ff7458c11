/*
 * Empty marker type implementing INeedSaveData, used as the saved-data type of
 * Asset4JmlLiangGuManager.
 */
package net.fentalio.vsfa.v120v.asset;

import net.fentalio.vsfa.v001v.common.INeedSaveData;

class Asset4JmlLiangGuNeedSaveData implements INeedSaveData{

}
