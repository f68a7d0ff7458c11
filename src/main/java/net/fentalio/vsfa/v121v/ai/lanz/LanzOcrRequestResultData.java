/*
 * Carries the responseId from an OCR submit; start passes it as JSON to the background service.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

public class LanzOcrRequestResultData
{
    public String responseId;

    public LanzOcrRequestResultData()
    {
    }

    public LanzOcrRequestResultData(String responseId)
    {
        this.responseId = responseId;
    }
}
