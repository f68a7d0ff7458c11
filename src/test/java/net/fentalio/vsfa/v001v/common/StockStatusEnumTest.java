package net.fentalio.vsfa.v001v.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockStatusEnumTest {
    @Before
    public void initResourceReaders() {
        // 正常启动时由 BaseApplication 初始化
        TextUtils.init(RuntimeEnvironment.getApplication());
        ResourceUtils.init(RuntimeEnvironment.getApplication());
    }

    /** 选择商品时按 SKU + 每个状态Key 清除已选项,Key 必须是全部四个两位码 */
    @Test
    public void keysAreTheFourStatusCodes() {
        assertArrayEquals(new String[]{"01", "02", "03", "04"}, StockStatusEnum.getKeys());
    }

    @Test
    public void displayNameByKeyAndUnknownKeyShownAsIs() {
        assertEquals("正常", StockStatusEnum.getStockStatusDisplayName("01"));
        assertEquals("残损", StockStatusEnum.getStockStatusDisplayName("02"));
        assertEquals("临期", StockStatusEnum.getStockStatusDisplayName("03"));
        assertEquals("过期", StockStatusEnum.getStockStatusDisplayName("04"));
        assertEquals("09", StockStatusEnum.getStockStatusDisplayName("09"));
        assertEquals("", StockStatusEnum.getStockStatusDisplayName(null));
    }

    @Test
    public void initTextViewShowsNameInStatusColor() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        StockStatusEnum.initTextView(textView, "03");
        assertEquals("临期", textView.getText().toString());
        assertEquals(ResourceUtils.getColor(R.color.status_color_light_advent), textView.getCurrentTextColor());
    }
}
