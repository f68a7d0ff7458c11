/*
 * Holds the data handed to ShowBigPicWithBoxDrawingActivity: a list of photos, each with a
 * relative path, a URL MD5 and box data (title, size, rectangles, text content), plus a shared set
 * of visit and customer ids. isEmpty reports whether there is any photo to show.
 */
package net.fentalio.vsfa.v121v.ai;

import android.graphics.Rect;

import java.util.List;

public class ShowBigPicWithBoxDrawingConfig {
    
    public List<PhotoObj> PhotoList;
    public PhotoUrlMd5Config PhotoUrlMd5Config;

    public static class PhotoObj{
        public String PhotoRelativePath;
        public String PhotoUrlMd5;
        public BoxObj BoxList;

    }
    public static class BoxObj{
        public String Title;
        public int Size;
        public List<Rect> RectList;
        public ContentObj Content;
    }
    public static class ContentObj{
        public String Text;
        public String Align;// 对齐方式
    }
    public static class PhotoUrlMd5Config {
        public String AiOcrType;
        public String CustomerID;
        public String VisitId;
        public String ImageGroupID;
        public String WorkTemplateID;
    }



    /**
     * True when PhotoList is null or has no entries. The activity then shows its error box instead
     * of the pager.
     */
    public boolean isEmpty() {
        return null == PhotoList || PhotoList.isEmpty();
    }
}
