/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text;

import java.io.IOException;

import com.lowagie.text.Image;

public class PdfStreamUtil
{
    /** An image (JPEG, PNG, GIF...) from its file bytes. */
    public static Image fromBytes(byte[] data) throws IOException
    {
        return Image.getInstance(data);
    }
}
