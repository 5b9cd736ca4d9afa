/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.pdf.text.DocumentException;

public class PdfStamper
{
    private final com.lowagie.text.pdf.PdfStamper stamper;

    private PdfStamper(com.lowagie.text.pdf.PdfStamper stamper)
    {
        this.stamper = stamper;
    }

    /**
     * A stamper that writes reader's PDF with a signature field to out.
     * @param pdfVersion '\0' keeps the file's version
     * @param tempFile null: keeps the document in memory
     * @param append true: the signature is an incremental update, earlier ones stay valid
     */
    public static PdfStamper createSignature(PdfReader reader, OutputStream out, char pdfVersion, File tempFile, boolean append)
            throws DocumentException, IOException
    {
        try
        {
            return new PdfStamper(com.lowagie.text.pdf.PdfStamper.createSignature(reader.reader, out, pdfVersion, tempFile, append));
        }
        catch (com.lowagie.text.DocumentException e)
        {
            throw new DocumentException(e);
        }
    }

    public PdfSignatureAppearance getSignatureAppearance()
    {
        return new PdfSignatureAppearance(stamper.getSignatureAppearance());
    }
}
