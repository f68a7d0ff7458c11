/*
 * Renders a print template into one tall PNG and offers it through the system share chooser, as an
 * alternative to a real printer when the lessee setting for image mode is on.
 * showSelectPrintOrShareDialog sets the template's image-mode flag from the user's choice, and
 * print2ImageAndShare then runs the template against ImagePrinter in a background task.
 * ImagePrinter implements the printer interface by drawing each printed text line or image into
 * its own full-width strip bitmap and stacking the strips vertically in mTotalBitmap, so calls
 * must arrive in print order and getImageBytes must come last. The PNG is saved to the gallery and
 * its Uri is shared with an ACTION_SEND intent.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;

public class Print2ImageHelper {
    private static final String TAG="Print2Image";

    /**
     * Button label cached in a static field after the first lookup; nothing shown here resets it,
     * so later calls reuse the first text.
     */
    private static String mText;

    public static void autoSetPrintButtonText(TextView view) {
        // When image mode is off the view keeps whatever text it already has.
        if(!CM01_LesseeCM.isEnablePrint2ImageMode()){
            return;
        }

        if (mText == null) {
            mText = VSfaI18N.getResText("AppPrintButtonTextWhenEnableShare",TextUtils.getString(R.string.h1285));
        }
        view.setText(mText);
    }

    /**
     * Lets the user pick normal printing or image sharing, stores the choice on the template, then
     * runs action. With image mode disabled there is no dialog: the flag is forced to false and
     * action runs at once.
     */
    public static void showSelectPrintOrShareDialog(Context activityContext, VSfaBasePrintTemplate template, final Runnable action) {
        if(!CM01_LesseeCM.isEnablePrint2ImageMode()){
            template.setPrint2ImageMode(false);
            action.run();
            return;
        }
        final String normalPrint = TextUtils.getString(R.string.info_print_normal);
        final String print2Image = TextUtils.getString(R.string.info_print2image);

        MessageUtils.showSelectDialog(activityContext,TextUtils.getString(R.string.info_choose),Arrays.asList(normalPrint, print2Image),(value) ->{
            // A null value means the dialog closed without a choice, so action does not run and
            // the template flag is left as it was.
            if (value == null){
                return;
            }
            // The choice is matched by label text, so any value other than the image label counts
            // as normal printing.
            template.setPrint2ImageMode(print2Image.equals(value));
            action.run();

        });
    }

    /**
     * Any failure while rendering or saving is logged and shown as a toast, and the share chooser
     * is then never shown. The task always returns null, whatever the outcome.
     */
    public static void print2ImageAndShare(Context activityContext, VSfaBasePrintTemplate template) {
        new ParallelAsyncTask4CpuWithDialog(activityContext, TextUtils.getString(R.string.h1319)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // Whether the template saves a log of the image run comes from a main-server
                    // setting, defaulting to true only on the two development build flags.
                    template.setEnableSavePrint2ImageLog(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSavePrint2ImageLog",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS));
                    ImagePrinter printer = new ImagePrinter();
                    // The template drives all drawing through the IPrinter calls; once this
                    // returns, the whole image sits in the printer's stacked bitmap.
                    template.print(printer);
                    // Stores the PNG in the gallery under the app name with the invoice number in
                    // the title; the returned Uri is what the share intent streams.
                    final Uri uri = Utils.insertImageToDCIM(mContext, mContext.getString(R.string.app_name), "打印单据"+template.getInvoiceNumber(), printer.getImageBytes());
                    // Starting the chooser and showing the toasts are handed to publishProgress
                    // rather than done directly in this background method.
                    publishProgress(() -> {
                        try {
                            // 构造分享Intent
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);

                            mContext.startActivity(Intent.createChooser(intent, "分享图片"));
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1570));

                        } catch (Exception e) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1110) + e.getMessage());
                            LogEx.w("关于分享", e);
                        }
                    });

                } catch (Exception ex) {
                    LogEx.e(TAG, mActionName, ex);
                    publishProgress(() -> ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1110) + ex.getMessage()));
                }
                return null;
            }
        }.execute();
    }


    /**
     * Printer that turns each call into a full-width strip bitmap. Text size, colors and padding
     * are read from main-server settings once per instance, with defaults of 20, black on white,
     * and 16 and 8 pixels of padding, so a changed setting only takes effect in a new
     * ImagePrinter.
     */
    private static class ImagePrinter implements IPrinter {
        private PrintAlign mPrintAlign = PrintAlign.LEFT;
        private final int mBgColor = ColorUtils.getTextColor(CM01_LesseeCM.getValueOnlyFromMainServer("Print2Image.BgColor"), Color.WHITE);
        private final int mTextColor = ColorUtils.getTextColor(CM01_LesseeCM.getValueOnlyFromMainServer("Print2Image.TextColor"),Color.BLACK);
        private final int mTextSize = CM01_LesseeCM.getIntOnlyFromMainServer("Print2Image.TextSize", 20);
        private final TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG|TextPaint.DEV_KERN_TEXT_FLAG);
        private final int mPaddingLeftRight ;
        private final int mPaddingTopBottom;
        private final int mWidth;
        private final int mHeight;
        private final float mBaseLineX;
        private final float mBaseLineY;
        /**
         * RGB_565 has no alpha channel, so every strip is filled with mBgColor before anything is
         * drawn on it.
         */
        private final Bitmap.Config mBitmapConfig = Bitmap.Config.RGB_565;
        private PrintFontHeight mPrintFontHeight;
        private PrintFontEnlarge mPrintFontEnlarge;
        private boolean  mTextBold;
        private Bitmap mTotalBitmap;

        public ImagePrinter(){
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTypeface(Typeface.MONOSPACE);
            mPaddingLeftRight= CM01_LesseeCM.getIntOnlyFromMainServer("Print2Image.PaddingLeftRight", 16);
            mPaddingTopBottom= CM01_LesseeCM.getIntOnlyFromMainServer("Print2Image.PaddingTopBottom", 8);
            // The content width is the measured width of 24 monospace CJK characters at the
            // configured size; the image width adds the left and right padding, and every strip
            // uses that width.
            float eachLineWidth = mTextPaint.measureText("一二三四五六七八九十一二三四五六七八九十一二三四");
            mWidth = (int) Math.ceil(eachLineWidth + mPaddingLeftRight*2);
            float eachLineHeight = mTextPaint.ascent();
            // ascent is negative, so descent minus ascent is the text height; one line strip is
            // that height rounded up plus top and bottom padding.
            mHeight = (int) Math.ceil(mTextPaint.descent()-eachLineHeight)+mPaddingTopBottom*2;
            mBaseLineX = mPaddingLeftRight;
            // The baseline sits one ascent below the top padding, so glyph tops meet the padding
            // edge; with an ascent of -18 and padding 8 the baseline would be at y = 26.
            mBaseLineY = -eachLineHeight+mPaddingTopBottom;
        }

        /**
         * Stacks bitmap under the image built so far. The result is as wide as the wider of the
         * two and as tall as both together, and the background fill covers any width gap. Both
         * inputs are recycled, so a strip must not be touched after it is passed here.
         */
        private void addBitmap(Bitmap bitmap) {
            if (mTotalBitmap == null) {
                mTotalBitmap = bitmap;
                return;
            }
            Bitmap result = Bitmap.createBitmap(Math.max(mTotalBitmap.getWidth(), bitmap.getWidth()), mTotalBitmap.getHeight() + bitmap.getHeight(), mBitmapConfig);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(mBgColor);
            canvas.drawBitmap(mTotalBitmap, 0, 0, null);
            canvas.drawBitmap(bitmap, 0, mTotalBitmap.getHeight(), null/* paint */);
            bitmap.recycle();
            mTotalBitmap.recycle();
            mTotalBitmap = result;
        }

        /**
         * Adds blank space nCount lines tall, e.g. 3 lines of height 40 give a 120-pixel strip;
         * nCount must be at least 1 because Bitmap.createBitmap rejects a zero height.
         */
        public void feedLines(int nCount) {
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight*nCount,mBitmapConfig);
            {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(mBgColor);
            }
            addBitmap(bitmap);
        }

        /**
         * Encodes the stacked image as lossless PNG; at least one strip must have been added
         * first, since mTotalBitmap starts out null.
         */
        public byte[] getImageBytes() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mTotalBitmap.compress(Bitmap.CompressFormat.PNG,100,bos);
            return bos.toByteArray();
        }

        public void print(IPrintTemplate template) throws Exception {
        }

        public void printBarcode(String text, int type) {

        }

        @Override
        public void printImage(Bitmap bitmap) throws Exception{
            // Images wider than the content area are shrunk to fit it; narrower ones keep their
            // size and are centred.
            float maxLineWidth = mWidth-mPaddingLeftRight*2f;
            // Example: a content width of 480 and a 960-pixel-wide image give a ratio of 0.5, so a
            // 300-pixel-tall image becomes a strip 150 pixels tall plus twice the top padding.
            float zoomRatio = maxLineWidth/bitmap.getWidth();
            if(zoomRatio<1f) {
                int height = (int) Math.ceil(bitmap.getHeight() * zoomRatio + mPaddingTopBottom * 2f);
                Bitmap bitmap2 = Bitmap.createBitmap(mWidth, height, mBitmapConfig);
                {
                    Canvas canvas = new Canvas(bitmap2);
                    canvas.drawColor(mBgColor);

                    Matrix matrix = new Matrix();
                    matrix.preScale(zoomRatio, zoomRatio);
                    // The scale is applied first and the padding offset after it, so the offset
                    // stays in unscaled pixels.
                    matrix.postTranslate(mPaddingLeftRight, mPaddingTopBottom);
                    canvas.drawBitmap(bitmap, matrix, mTextPaint);
                }
                addBitmap(bitmap2);
            }else {
                int height = (int) Math.ceil(bitmap.getHeight() + mPaddingTopBottom * 2f);
                Bitmap bitmap2 = Bitmap.createBitmap(mWidth, height, mBitmapConfig);
                {
                    Canvas canvas = new Canvas(bitmap2);
                    canvas.drawColor(mBgColor);

                    // The left edge is the padding plus half the free width, e.g. content 480 and
                    // image 200 put it at padding + 140.
                    canvas.drawBitmap(bitmap, mPaddingLeftRight + (maxLineWidth/2f - bitmap.getWidth()/2f), mPaddingTopBottom, mTextPaint);
                }
                addBitmap(bitmap2);
            }

        }

        @Override
        public void printQRCode(String text, String title) {

        }

        @Override
        public void printQRCode(String text, String tittle, String content, String fourthLine) {

        }
        @Override
        public void setLineSpace(int nLineSpace) throws Exception{
        }

        @Override
        public void setAlign(PrintAlign align) throws Exception {
            // The alignment holds for every following printText call until it is changed.
            mPrintAlign = align;
        }

        @Override
        public void setFontHeight(PrintFontHeight height){
            // Font height and enlargement only take effect together, in printText.
            mPrintFontHeight = height;
        }

        @Override
        public void setTextBold(boolean newVal) {
            mTextBold = newVal;
            // mTextBold remembers the requested boldness so printText can restore it after a
            // temporary bold.
            mTextPaint.setFakeBoldText(newVal);
        }

        @Override
        public void setTextEnlarge(PrintFontEnlarge enlarge){
            mPrintFontEnlarge = enlarge;
        }

        @Override
        public void printText(String text) throws Exception {
            // Blank text adds no strip at all, so it produces no vertical space either.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                return;
            }
            // Small height combined with double width and height is drawn 1.3 times larger and
            // bold, e.g. size 20 becomes 26, while the strip height stays mHeight, which was
            // computed at the base size.
            if(mPrintFontHeight == PrintFontHeight.Small&& mPrintFontEnlarge == PrintFontEnlarge.WidthAndHeightDouble){
                mTextPaint.setTextSize(mTextSize*1.3f);
                mTextPaint.setFakeBoldText(true);
            }
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, mBitmapConfig);
            {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(mBgColor);
                switch (mPrintAlign) {
                    case LEFT:
                        // In left alignment, runs of four or more spaces split a line into
                        // columns: two parts go left and right, and three go left, centre and
                        // right, as in "Item    2    9.50".
                        String[] strings = text.split(" {4,}");
                        if (strings.length == 2) {
                            printText_Left(canvas, strings[0]);
                            printText_Right(canvas, strings[1]);
                        } else if (strings.length == 3) {
                            printText_Left(canvas, strings[0]);
                            printText_Center(canvas, strings[1]);
                            printText_Right(canvas, strings[2]);
                        } else if (text.startsWith("---")) {
                            String line = "------------------------------------------------";
                            printText_Left(canvas, line);
                            mTextPaint.setColor(mBgColor);
                            canvas.drawRect(mWidth-mPaddingLeftRight, 0, mWidth, mHeight, mTextPaint);
                            mTextPaint.setColor(mTextColor);

                            // Any text left after the dashes are removed, such as a title inside
                            // the rule, is drawn centred over a background box 4 pixels wider on
                            // each side, so it breaks the rule.
                            text = text.replace("-","");
                            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(text)){
                                float textWidth = mTextPaint.measureText(text);
                                float textX = mWidth / 2f - textWidth / 2f;
                                mTextPaint.setColor(mBgColor);
                                canvas.drawRect(textX-4,0,textX+textWidth+4,mHeight,mTextPaint);
                                mTextPaint.setColor(mTextColor);
                                canvas.drawText(text,textX,mBaseLineY,mTextPaint);
                            }
                        } else if (text.startsWith("===")) {
                            // Lines of equals signs are drawn as given and then cut at the content
                            // width in the same way as the dash rule.
                            printText_Left(canvas, text);

                            mTextPaint.setColor(mBgColor);
                            canvas.drawRect(mWidth-mPaddingLeftRight, 0, mWidth, mHeight, mTextPaint);
                            mTextPaint.setColor(mTextColor);
                        } else {
                            // Other text is laid out wrapped to the content width, with the top
                            // and bottom padding added as extra line spacing, to learn whether it
                            // needs more than one line.
                            StaticLayout staticLayout =new StaticLayout(text, mTextPaint, mWidth-mPaddingLeftRight*2, Layout.Alignment.ALIGN_NORMAL, 1.0F, mPaddingTopBottom, false);
                            if(staticLayout.getLineCount()>1){
                                //超过1行的，需要换行处理
                                bitmap.recycle();
                                // The single-line strip is swapped for one tall enough for the
                                // whole layout plus padding, and the same canvas is pointed at it.
                                bitmap = Bitmap.createBitmap(mWidth,staticLayout.getHeight()+mPaddingTopBottom*2, mBitmapConfig);
                                canvas.setBitmap(bitmap);
                                canvas.drawColor(mBgColor);
                                canvas.translate(mPaddingLeftRight, mPaddingTopBottom);
                                staticLayout.draw(canvas);
                            }else {
                                printText_Left(canvas, text);
                            }
                        }
                        break;
                    case CENTER:
                        printText_Center(canvas, text);
                        break;
                    case RIGHT:
                        printText_Right(canvas, text);
                        break;
                }
            }
            addBitmap(bitmap);
            // After the strip is stored, the temporary size and bold are undone, with boldness
            // restored from mTextBold rather than simply turned off.
            if(mPrintFontHeight == PrintFontHeight.Small&& mPrintFontEnlarge == PrintFontEnlarge.WidthAndHeightDouble){
                mTextPaint.setTextSize(mTextSize);
                mTextPaint.setFakeBoldText(mTextBold);
            }
        }

        private void printText_Center(Canvas canvas, String text) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                return;
            }
            // The centre is taken over the whole image width, padding included.
            float x = mWidth / 2f - mTextPaint.measureText(text)/2f;
            canvas.drawText(text,x,mBaseLineY,mTextPaint);
        }

        private void printText_Left(Canvas canvas, String text) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                return;
            }
            canvas.drawText(text,mBaseLineX,mBaseLineY,mTextPaint);
        }

        private void printText_Right(Canvas canvas, String text) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                return;
            }
            // The right end of the text lines up with the start of the right padding.
            float x = (mWidth - mPaddingLeftRight) - mTextPaint.measureText(text);
            canvas.drawText(text,x,mBaseLineY,mTextPaint);
        }
    }
}
