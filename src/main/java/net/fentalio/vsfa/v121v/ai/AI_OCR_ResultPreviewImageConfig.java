/*
 * Holds stroke width and font size for drawing result previews; the getters return defaults 1 and
 * 10 when fields fall below 1 or 4.
 */
package net.fentalio.vsfa.v121v.ai;

public class AI_OCR_ResultPreviewImageConfig{
    private static final int DEFAULT_STROKE_WIDTH = 1;
    private static final int DEFAULT_FONT_SIZE = 10;
    public int getStrokeWidth(){
        if(StrokeWidth <1){
            return DEFAULT_STROKE_WIDTH;
        }
        return StrokeWidth;
    }
    public int getFontSize(){
        if(FontSize < 4){
            return DEFAULT_FONT_SIZE;
        }
        return FontSize;
    }
    public int StrokeWidth = DEFAULT_STROKE_WIDTH;
    public int FontSize = DEFAULT_FONT_SIZE;
}
