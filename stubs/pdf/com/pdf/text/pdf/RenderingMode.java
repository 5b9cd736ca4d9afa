/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

/**
 * Only DESCRIPTION, unlike iText 5's RenderingMode, which also has NAME_AND_DESCRIPTION,
 * GRAPHIC_AND_DESCRIPTION and GRAPHIC.
 */
public enum RenderingMode
{
    /** Only the description text (layer 2). */
    DESCRIPTION(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderDescription);

    final int render;

    RenderingMode(int render)
    {
        this.render = render;
    }
}
