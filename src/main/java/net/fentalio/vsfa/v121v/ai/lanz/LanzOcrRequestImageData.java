/*
 * Holds one image for an OCR submit request: an id derived from the image's web identity, and its
 * base64 content.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

public class LanzOcrRequestImageData
{
    public String id;
    public String base64code;

    public LanzOcrRequestImageData()
    {
    }

    public LanzOcrRequestImageData(String webUrlIdentity, String base64code)
    {
        this.id = String.valueOf(webUrlIdentity.hashCode());//图片ID
        this.base64code = base64code;//图片转base64编码
    }
}
