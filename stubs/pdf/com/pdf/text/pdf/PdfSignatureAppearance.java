/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.Image;
import com.pdf.text.DocumentException;
import com.pdf.text.Font;
import com.pdf.text.Rectangle;

public class PdfSignatureAppearance
{
    private final com.lowagie.text.pdf.PdfSignatureAppearance appearance;

    PdfSignatureAppearance(com.lowagie.text.pdf.PdfSignatureAppearance appearance)
    {
        this.appearance = appearance;
    }

    public void setSignDate(Calendar signDate)
    {
        appearance.setSignDate(signDate);
    }

    public Calendar getSignDate()
    {
        return appearance.getSignDate();
    }

    public void setReason(String reason)
    {
        appearance.setReason(reason);
    }

    public String getReason()
    {
        return appearance.getReason();
    }

    public void setLocation(String location)
    {
        appearance.setLocation(location);
    }

    public String getLocation()
    {
        return appearance.getLocation();
    }

    public void setContact(String contact)
    {
        appearance.setContact(contact);
    }

    /** iText's levels: 0 not certified (OpenPDF's NOT_CERTIFIED is -1), 1 to 3 as OpenPDF's. */
    public void setCertificationLevel(int certificationLevel)
    {
        appearance.setCertificationLevel(certificationLevel == 0
                ? com.lowagie.text.pdf.PdfSignatureAppearance.NOT_CERTIFIED : certificationLevel);
    }

    public void setVisibleSignature(Rectangle pageRect, int page, String fieldName)
    {
        appearance.setVisibleSignature(pageRect, page, fieldName);
    }

    public void setAcro6Layers(boolean acro6Layers)
    {
        appearance.setAcro6Layers(acro6Layers);
    }

    public void setLayer2Font(Font font)
    {
        appearance.setLayer2Font(font);
    }

    public void setRenderingMode(RenderingMode mode)
    {
        appearance.setRender(mode.render);
    }

    /** The background image of the visible signature. */
    public void setImage(Image image)
    {
        appearance.setImage(image);
    }

    public void setCryptoDictionary(PdfDictionary dictionary)
    {
        appearance.setCryptoDictionary(dictionary.dictionary);
    }

    /**
     * Writes the document but the values of exclusionSizes' keys (PdfName to the Integer byte
     * size reserved for each) and fixes the /ByteRange. The layer-2 text is iText's default:
     * the date, then reason and location when set (there is no certificate to name a signer).
     */
    public void preClose(HashMap exclusionSizes) throws IOException, DocumentException
    {
        StringBuilder text = new StringBuilder("Date: ");
        text.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(appearance.getSignDate().getTime()));
        if (appearance.getReason() != null)
            text.append("\nReason: ").append(appearance.getReason());
        if (appearance.getLocation() != null)
            text.append("\nLocation: ").append(appearance.getLocation());
        appearance.setLayer2Text(text.toString());

        Map<com.lowagie.text.pdf.PdfName, Integer> sizes = new HashMap<>();
        for (Object entry : exclusionSizes.entrySet())
        {
            Map.Entry e = (Map.Entry) entry;
            sizes.put(((PdfName) e.getKey()).name, (Integer) e.getValue());
        }
        try
        {
            appearance.preClose(sizes);
        }
        catch (com.lowagie.text.DocumentException e)
        {
            throw new DocumentException(e);
        }
    }

    /** The bytes the /ByteRange covers: what the signature signs. */
    public InputStream getRawStream()
    {
        return appearance.getRangeStream();
    }

    /** Writes update's values into the reserved places and finishes the document. */
    public void close(PdfDictionary update) throws IOException, DocumentException
    {
        try
        {
            appearance.close(update.dictionary);
        }
        catch (com.lowagie.text.DocumentException e)
        {
            throw new DocumentException(e);
        }
    }
}
