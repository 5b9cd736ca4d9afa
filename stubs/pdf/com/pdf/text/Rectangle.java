/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text;

public class Rectangle extends com.lowagie.text.Rectangle
{
    public Rectangle(float llx, float lly, float urx, float ury)
    {
        super(llx, lly, urx, ury);
    }
}
