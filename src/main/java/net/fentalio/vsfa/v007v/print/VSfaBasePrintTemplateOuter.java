/*
 * Finishes a receipt's footer by adding a stamp image and then a server-provided QR code after the
 * base footer. The stamp is either a configured image file, scaled to a configured maximum size,
 * or a bitmap drawn on the fly. The drawn bitmap is used only when no file is configured and
 * auto-stamping is enabled. Exceptions raised while stamping are caught and logged, so a stamp
 * problem never stops the QR code from printing.
 */
package net.fentalio.vsfa.v007v.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.File;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;

public abstract class VSfaBasePrintTemplateOuter extends VSfaBasePrintTemplate{

    /**
     * Chooses the stamp source by whether a stamp image path is configured; each failure path only
     * logs, so the printer receives at most one image here.
     */
    public static void printStamp(String tag, IPrinter printer)
    {
        //打印图章作为发票尾
        try {
            // An empty or whitespace-only path means no stamp file is configured; the auto-stamp
            // flag is read from server settings, defaulting to true only when either of the two
            // build flags is set.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getPrintStamp())){
                //没有配置印章图片时，如果启用了自动印章，就尝试自动生成印章
                if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnablePrintAutoStamp", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))
                {
                    // The generated bitmap is scaled to the same configured maximum size as a
                    // file-based stamp before it is sent to the printer.
                    Bitmap image = ImageUtils.getResizedImage(printStamp_getAutoStamp4JMLMP(), CM01_LesseeCM.getPrintStampMaxSize(), false);
                    printer.printImage(image);
                    LogEx.i(tag, "在小票底部打印自动生成的销售凭证印章");
                }
                else {
                    LogEx.i(tag, "不会打印小票底部印章", "CM01.没有配置印章图片");
                }
            }
            else{
                File stampFile = VSfaConfig.getImageSDFile(CM01_LesseeCM.getPrintStamp());

                // A configured but missing file only logs a warning and prints nothing.
                if(!stampFile.exists())
                {
                    LogEx.w(tag, "打印小票底部印章失败!", "印章图片不存在!", "CM01.C380=", CM01_LesseeCM.getPrintStamp());
                }
                else
                {
                    Bitmap image = ImageUtils.getResizedImage(stampFile.getAbsolutePath(), CM01_LesseeCM.getPrintStampMaxSize());
                    // A null result from resizing is treated as an unreadable image and logged
                    // rather than printed.
                    if(image != null)
                    {
                        printer.printImage(image);
                    }
                    else
                    {
                        LogEx.w(tag, "打印小票底部印章失败!", "印章图片读取失败!", "CM01.C380=", CM01_LesseeCM.getPrintStamp());
                    }
                }
            }
        } catch (Exception e)
        {
            // Catching here keeps printFootInfo going so the QR code still prints after any stamp
            // failure.
            LogEx.e(tag, "打印图章时出现未知异常", "CM01.C380=", CM01_LesseeCM.getPrintStamp(), e);
        }
    }

    /**
     * 用于自动生成一个销售凭证字样的印章
     */
    public static Bitmap printStamp_getAutoStamp4JMLMP(){
        // Colour, text size, border line width and padding come from main-server settings, falling
        // back to a dark blue, 24, 8 and 8.
        int color = ColorUtils.getTextColor(CM01_LesseeCM.getValueOnlyFromMainServer("AutoStamp.TextColor"), Color.parseColor("#1f4e79"));
        int textSize = CM01_LesseeCM.getIntOnlyFromMainServer("AutoStamp.TextSize", 24);
        int lineWidth = CM01_LesseeCM.getIntOnlyFromMainServer("AutoStamp.LineWidth", 8);
        int padding = CM01_LesseeCM.getIntOnlyFromMainServer("AutoStamp.Padding", 8);

        Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(color); // 设置文本颜色
        textPaint.setTextSize(textSize); // 设置文本大小
        textPaint.setFakeBoldText(true);
        textPaint.setTypeface(Typeface.MONOSPACE); // 设置等宽字体

        float textAscent = textPaint.ascent(); // 获取文本顶部坐标
        float textDescent = textPaint.descent(); // 获取文本底部坐标
        float textHeight = textDescent - textAscent; // 计算文本高度

        String accountName = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(MS320_BlockEntity.DAO.getCurrentAccountBindingDealer账套名称4JMLMP(),"!经销商账套名称居然为空!");
        float xiaoTextWidth = textPaint.measureText("销");
        float accountNameTextWidth = textPaint.measureText(accountName);
        // Layout runs left to right: outer border, a padded left column one character wide, a
        // divider line, then the padded account name and the right border. With padding and
        // lineWidth of 8 and a character 24 wide, dividerX = 16+24+8+8 = 56 and the name starts at
        // 64; a 100-wide name gives width 180.
        float outerPadding = padding + lineWidth;
        float dividerX = outerPadding + xiaoTextWidth + padding + lineWidth;
        float accountNameTextX = dividerX + padding;
        float width = (float) Math.ceil(accountNameTextX + accountNameTextWidth + padding +lineWidth);
        // The height fits four stacked characters, e.g. textHeight 28 gives 16+112+8+8 = 144.
        float height = (float) Math.ceil(outerPadding + 4 * textHeight + padding + lineWidth); // 印章高度
        // RGB_565 has no alpha channel, so the white fill below provides the background.
        final Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
        @SuppressWarnings("ConstantConditions")
        Canvas canvas = new Canvas(bitmap);
        float top = 0;
        float bottom = height;
        float left = 0;
        float right = width;
        canvas.drawColor(Color.WHITE);
        // 绘制上边框
        canvas.drawRect(left, top, right, lineWidth, textPaint);
        // 绘制下边框
        canvas.drawRect(left, bottom - lineWidth, right, bottom, textPaint);
        // 绘制左边框
        canvas.drawRect(left, top, lineWidth, bottom, textPaint);
        // 绘制左右框分隔线
        canvas.drawRect(dividerX-lineWidth, top, dividerX, bottom, textPaint);
        // 绘制右边框
        canvas.drawRect(width - lineWidth, top, right, bottom, textPaint);
        // Ascent is negative, so this baseline puts the top of the first glyph at outerPadding;
        // each later glyph is one text height lower.
        float xiaoRecordTextXY = outerPadding - textAscent;
        canvas.drawText("销", outerPadding, xiaoRecordTextXY, textPaint);
        canvas.drawText("售", outerPadding, xiaoRecordTextXY + textHeight, textPaint);
        canvas.drawText("凭", outerPadding, xiaoRecordTextXY + textHeight * 2, textPaint);
        canvas.drawText("证", outerPadding, xiaoRecordTextXY + textHeight * 3, textPaint);

        // Adding half of |ascent+descent| to the middle of the bitmap centres the name's glyph box
        // vertically.
        canvas.drawText(accountName, accountNameTextX, height/ 2f + Math.abs(textAscent+ textDescent) / 2,  textPaint);

        return bitmap;
    }

    /**
     * Order matters: base footer first, then the stamp, then the QR code at the very end.
     */
    @Override
    public void printFootInfo(IPrinter printer) throws Exception {
        super.printFootInfo(printer);

        printStamp(this.getClass().getSimpleName(), printer);

        printQRCodeFromServer(printer);
    }
}
