package net.fentalio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.fentalio.framework.utils.DebounceHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseAdapterEx3Test {

    /** 列表搜索:关键字过滤后,追加数据并refresh仍按关键字显示;行视图复用同一个ViewHolder */
    @Test
    public void filterIsReappliedOnRefreshAndRowsReuseHolder() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> data = new ArrayList<>(Arrays.asList("可乐", "雪碧", "可乐零度"));
        BaseAdapterEx3<String> adapter = new BaseAdapterEx3<String>(app, android.R.layout.simple_list_item_1, data) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull String item) {
                holder.getTextView(android.R.id.text1).setText(item);
            }

            @Override
            protected List<String> performFiltering(@NonNull List<String> originalValues, CharSequence constraint, Object... args) {
                List<String> result = new ArrayList<>();
                for (String s : originalValues) if (s.contains(constraint)) result.add(s);
                return result;
            }
        };
        adapter.filter("可乐");
        for (int i = 0; i < 50 && adapter.getCount() != 2; i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("可乐", "可乐零度"), adapter.getItems());

        data.add("可乐瓶装");
        adapter.refresh();
        assertEquals(3, adapter.getCount());
        assertEquals(4, adapter.getOriginaItems().size());

        View row = adapter.getView(0, null, new FrameLayout(app));
        View reused = adapter.getView(1, row, new FrameLayout(app));
        assertSame(row, reused);
        assertEquals("可乐零度", ((TextView) reused).getText().toString());
        assertEquals(1, ((BaseAdapterEx3.ViewHolder) reused.getTag()).position);
    }

    /** 搜索框防抖:连续输入只在停顿后搜一次;与上次搜索相同的文本不再搜索 */
    @Test
    public void debounceRunsOnceAfterBurst() {
        final List<String> searched = new ArrayList<>();
        DebounceHelper.TextWatcherEx watcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(android.text.Editable s) {
                searched.add(s.toString());
            }
        };
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String s : new String[]{"k", "ke", "kel"}) {
            text.replace(0, text.length(), s);
            watcher.afterTextChanged(text);
        }
        ShadowLooper.idleMainLooper(DebounceHelper.TextWatcherEx.DEFAULT_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        watcher.afterTextChanged(text);
        ShadowLooper.idleMainLooper(DebounceHelper.TextWatcherEx.DEFAULT_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("kel"), searched);
        watcher.clearLastInvokedString();
        watcher.afterTextChanged(text);
        ShadowLooper.idleMainLooper(DebounceHelper.TextWatcherEx.DEFAULT_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, searched.size());
    }
}
