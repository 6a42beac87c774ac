package com.ixrovel.cutpaper.util;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Draws the logo in the top margin and "Page n" with the powered-by line in the bottom margin of
 * every page. A null logo leaves the header empty.
 */
public class PdfHeaderFooter extends PdfPageEventHelper {
	private Image headerImage;

	public PdfHeaderFooter(Image headerImage) {
		this.headerImage = headerImage;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		if (headerImage != null) {
			try {
				// The logo is fitted into the top margin, 5 points from its edges.
				Image logo = Image.getInstance(headerImage);
				logo.scaleToFit(200, document.topMargin() - 10);
				logo.setAbsolutePosition(document.left(),
						document.top() + 5);
				cb.addImage(logo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
				new Phrase("Page " + writer.getPageNumber()),
				(document.left() + document.right()) / 2, document.bottom() - 20, 0);
		ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
				new Phrase("Powered by www.vendor-app.example"),
				document.right(), document.bottom() - 20, 0);
	}
}
